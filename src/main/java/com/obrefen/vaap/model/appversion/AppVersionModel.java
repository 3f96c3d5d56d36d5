/*
 * Read-only app-version record holding the latest version, a store URL, alert title and message,
 * and enabled and forced flags. Getter names keep the snake_case field names as they stand, and
 * the two flag getters return is_enabled and is_forced directly.
 */
package com.obrefen.vaap.model.appversion;

public class AppVersionModel {

    private String latest_version;
    private String app_store_url;
    private String alert_title;
    private String alert_message;
    private boolean is_enabled;
    private boolean is_forced;

    public String getAlert_message() {
        return alert_message;
    }

    public String getAlert_title() {
        return alert_title;
    }

    public String getApp_store_url() {
        return app_store_url;
    }

    public boolean is_enabled() {
        return is_enabled;
    }

    public boolean is_forced() {
        return is_forced;
    }

    public String getLatest_version() {
        return latest_version;
    }
}
