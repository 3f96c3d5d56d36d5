/*
 * Serializable, read-only record of one promotion: name, short and long descriptions, terms,
 * images, venue, happening type, a mall id, and start and end dates held as unparsed strings.
 */
package com.obrefen.vaap.model.offer;

import java.io.Serializable;

public class GwcOfferModel implements Serializable {

    /**
     * Mall identifiers as strings, separate from the single int mall_id below; getMalls returns
     * the array itself, so writes by a caller change this object.
     */
    private String[] malls;
    private String end_date;
    private String happening_type;
    private String large_image;
    private String long_description;
    /**
     * Defaults to 0 when never populated.
     */
    private int mall_id;
    private String name;
    private String short_description;
    private String start_date;
    private String terms_and_conditions;
    private String thumbnail;
    private String venue_name;

    public String[] getMalls() {
        return malls;
    }

    public String getEnd_date() {
        return end_date;
    }

    public String getHappening_type() {
        return happening_type;
    }

    public String getLarge_image() {
        return large_image;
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

    public String getShort_description() {
        return short_description;
    }

    public String getStart_date() {
        return start_date;
    }

    public String getTerms_and_conditions() {
        return terms_and_conditions;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getVenue_name() {
        return venue_name;
    }
}
