/*
 * Describes one mall: text details, contact data, coordinates, images, opening hours, a code and
 * an id. It also holds its shop list and a separate list of search-result shops. Only searchShops
 * has a setter, so it is the list other code can replace, while shops keeps whatever it was given.
 * It extends BaseModel and is Serializable, so the MallShopModel entries in both lists must be
 * Serializable too, and they are.
 */
package com.obrefen.vaap.model.mall;

import com.obrefen.vaap.model.BaseModel;

import java.io.Serializable;
import java.util.ArrayList;

public class GwcMallModel extends BaseModel implements Serializable {

    /**
     * Mall name
     */
    private String title;

    /**
     * Mall country
     */
    private String country;

    /**
     * Mall postal code
     */
    private String postal_code;

    /**
     * Mall country code
     */
    private String country_code;

    /**
     * Mall long description
     */
    private String long_description;

    /**
     * Mall address
     */
    private String address;

    /**
     * Mall contact_number
     */
    private String contact_number;

    /**
     * Mall short_description
     */
    private String short_description;

    /**
     * Mall website
     */
    private String website;

    /**
     * Coordinates are floats. For example, a longitude near 103.8 has a float step of about
     * 0.0000076 degrees, which is under one metre on the ground.
     */
    private float latitude;

    private float longitude;
    private String logo;

    private String large_image;

    private String mall_code;

    private String opening_hours;

    private int id;

    public String getAddress() {
        return address;
    }

    public String getCountry() {
        return country;
    }

    public String getCountry_code() {
        return country_code;
    }

    public float getLatitude() {
        return latitude;
    }

    public String getLong_description() {
        return long_description;
    }

    public float getLongitude() {
        return longitude;
    }

    public String getMall_code() {
        return mall_code;
    }

    public String getOpening_hours() {
        return opening_hours;
    }

    public String getPostal_code() {
        return postal_code;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in this mall.
     */
    public ArrayList<MallShopModel> getShops() {
        return shops;
    }

    public String getShort_description() {
        return short_description;
    }

    /**
     * Returns the logo field, so a mall's thumbnail and logo are always the same value.
     */
    public String getThumbnail() {
        return logo;
    }

    public String getLarge_image() {
        return large_image;
    }

    public String getContact_number() {
        return contact_number;
    }

    public String getTitle() {
        return title;
    }

    public String getWebsite() {
        return website;
    }

    public int getId() {
        return id;
    }

    /**
     * Mall shop list
     */
    private ArrayList<MallShopModel> shops;

    /**
     * Mall search shops
     */
    private ArrayList<MallShopModel> searchShops;

    public ArrayList<MallShopModel> getSearchShops() {
        return searchShops;
    }

    /**
     * Stores the given reference without copying; passing null makes getSearchShops return null.
     */
    public void setSearchShops(ArrayList<MallShopModel> searchShops) {
        this.searchShops = searchShops;
    }
}
