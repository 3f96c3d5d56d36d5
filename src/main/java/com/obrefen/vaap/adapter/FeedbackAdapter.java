/*
 * Shows feedback messages from an array set by setFeedbacks, each with its text and a timestamp.
 * The timestamp is stored in seconds and shown as day, full month name, year and 12-hour time with
 * AM/PM.
 */
package com.obrefen.vaap.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrefen.vaap.model.feedback.FeedbackSingleModel;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import sg.com.wind.vaap_gwc.R;

public class FeedbackAdapter extends RecyclerView.Adapter<FeedbackAdapter.FeedbackViewHolder> {
    /**
     * Starts as an empty array, so getItemCount returns 0 before setFeedbacks.
     */
    private FeedbackSingleModel[] feedbacks = new FeedbackSingleModel[0];
    private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy hh:mm a");

    /**
     * This only swaps the array and does not notify, so rows change only on a redraw that the
     * caller triggers.
     */
    public void setFeedbacks(FeedbackSingleModel[] feedbacks) {
        this.feedbacks = feedbacks;
    }

    @Override
    public FeedbackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_list_item, parent, false);

        return new FeedbackViewHolder(v);
    }

    @Override
    public void onBindViewHolder(FeedbackViewHolder holder, int position) {
        FeedbackSingleModel feedback = feedbacks[position];
        // A null entry is skipped, and that row's views are not set.
        if (feedback != null) {
            holder.messageText.setText(feedback.getText());

            Calendar d = Calendar.getInstance();
            // Seconds are turned into milliseconds in long arithmetic, so 1,500 seconds gives
            // 1,500,000 ms.
            d.setTimeInMillis(feedback.getDateUtime() * 1000L);
            holder.timestampText.setText(dateFormat.format(d.getTime()));
        }
    }

    @Override
    public int getItemCount() {
        return feedbacks.length;
    }

    public class FeedbackViewHolder extends RecyclerView.ViewHolder {
        public TextView messageText;
        public TextView timestampText;

        public FeedbackViewHolder(View v) {
            super(v);

            messageText = (TextView) v.findViewById(R.id.tv_message);
            timestampText = (TextView) v.findViewById(R.id.tv_timestamp);
        }
    }
}
