/*
 * Describes one shop inside a mall: descriptions, products and services, contact number, terms,
 * name, unit number, opening hours, a logo, a thumbnail and a mall id. It extends BaseModel and is
 * Serializable, so it can be carried inside GwcMallModel's lists. Every field is read-only here.
 */
package com.obrefen.vaap.model.mall;

import com.obrefen.vaap.model.BaseModel;

import java.io.Serializable;

public class MallShopModel extends BaseModel implements Serializable {

    private String long_description;

    private String products_and_services;

    private String short_description;

    private String logo;

    private String contact_number;

    private String terms_and_conditions;

    private String name;

    private String unit_number;

    private String opening_hours;

    /**
     * Stores a mall id as a plain int rather than a reference to a GwcMallModel.
     */
    private int mall_id;

    /**
     * Unlike GwcMallModel, which returns its logo as the thumbnail, shops keep logo and thumbnail
     * as separate fields.
     */
    private String thumbnail;

    public String getContact_number() {
        return contact_number;
    }

    public String getLogo() {
        return logo;
    }

    public String getLong_description() {
        return long_description;
    }

    public int getMall_id() {
        return mall_id;
    }

    public String getName() {
        return name;
    }

    public String getOpening_hours() {
        return opening_hours;
    }

    public String getProducts_and_services() {
        return products_and_services;
    }

    public String getShort_description() {
        return short_description;
    }

    public String getTerms_and_conditions() {
        return terms_and_conditions;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getUnit_number() {
        return unit_number;
    }
}
