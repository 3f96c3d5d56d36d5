/*
 * Groups a notification's data part, display part and send time, kept as raw text; all are
 * read-only and stay null unless populated reflectively.
 */
package com.obrefen.vaap.model.notifications;

public class NotificationMessageModel {
    private GcmDataModel GCMData;
    private GcmNotificationModel GCMNotification;
    private String SendDateTime;

    public GcmDataModel getGCMData() {
        return GCMData;
    }

    public GcmNotificationModel getGCMNotification() {
        return GCMNotification;
    }

    public String getSendDateTime() {
        return SendDateTime;
    }
}
