/*
 * Holds one feedback entry: its text and a timestamp stored as a long.
 */
package com.obrefen.vaap.model.feedback;

public class FeedbackSingleModel {
    private long DateUtime;
    private String Text;

    public long getDateUtime() {
        return DateUtime;
    }

    public String getText() {
        return Text;
    }
}
