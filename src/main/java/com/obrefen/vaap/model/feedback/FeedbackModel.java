/*
 * getFeedbacks reaches into the nested data object for its array and throws NullPointerException
 * when data is null.
 */
package com.obrefen.vaap.model.feedback;

public class FeedbackModel {
    private FeedbackListModel data;

    public FeedbackSingleModel[] getFeedbacks() {
        return data.Feedbacks;
    }

    public class FeedbackListModel {
        private FeedbackSingleModel[] Feedbacks;
    }
}
