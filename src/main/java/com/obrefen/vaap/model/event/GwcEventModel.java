/*
 * Describes one event with text, dates, images, a category, the malls it belongs to, a venue and a
 * registration link. Every field is a String or a String array. Each is read through a getter and
 * never set by this class's own code. It implements Serializable so instances can be passed around
 * whole.
 */
package com.obrefen.vaap.model.event;

import java.io.Serializable;

public class GwcEventModel implements Serializable {

    private String name;
    private String short_description;
    /**
     * Dates are kept as raw strings; no parsing or format check happens here.
     */
    private String start_date;
    private String end_date;
    private String long_description;
    private String large_image;
    private String thumbnail;

    private String[] malls;
    private String category;

    // Venue
    private String name_of_venue;
    private String address;
    private String postal_code;

    // External link
    private String registration_url;


    public GwcEventModel() {
    }

    public String getAddress() {
        return address;
    }

    /**
     * Returns the stored array, not a copy, so edits by the caller change this event.
     */
    public String[] getMalls() {
        return malls;
    }

    public String getCategory() {
        return category;
    }

    public String getEnd_date() {
        return end_date;
    }

    public String getLarge_image() {
        return large_image;
    }

    public String getLong_description() {
        return long_description;
    }

    public String getName() {
        return name;
    }

    public String getName_of_venue() {
        return name_of_venue;
    }

    public String getPostal_code() {
        return postal_code;
    }

    public String getRegistration_url() {
        return registration_url;
    }

    public String getShort_description() {
        return short_description;
    }

    public String getStart_date() {
        return start_date;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
