/*
 * Read-only title, body and icon strings; with no setters or constructor they stay null unless
 * filled reflectively.
 */
package com.obrefen.vaap.model.notifications;

public class GcmNotificationModel {
    private String body;
    private String icon;
    private String title;

    public String getBody() {
        return body;
    }

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }
}
