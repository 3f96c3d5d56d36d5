/*
 * One popup: id, image and action URLs, a flurry_id string, a once-daily flag and a timestamp, the
 * only field with a setter.
 */
package com.obrefen.vaap.model.popup;

public class PopupSingleModel {
    private int id;
    private String popup_action_url;
    private String popup_img_url;
    private String flurry_id;
    private boolean is_once_daily;
    private long timestamp;

    public int getId() {
        return id;
    }

    public String getPopup_action_url() {
        return popup_action_url;
    }

    public String getPopup_img_url() {
        return popup_img_url;
    }

    public String getFlurry_id() {
        return flurry_id;
    }

    public boolean is_once_daily() {
        return is_once_daily;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Overwrites the timestamp on this instance; no unit or range is checked.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
