/*
 * Lists notification messages with their body text and a send time reformatted for display. Pages
 * arrive through addNotifications, which appends, or setNotifications, which swaps in the caller's
 * list, and the caller must notify the adapter after either one. A row tap reports the adapter
 * position to the click listener, and getNotification maps that position back to the message.
 */
package com.obrefen.vaap.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrefen.vaap.listener.ItemClickListener;
import com.obrefen.vaap.model.notifications.NotificationMessageModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import sg.com.wind.vaap_gwc.R;

/**
 * Push messages of the Activity tab: the notification body and its send time. Neither setter
 * notifies; the caller refreshes the list.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
    private SimpleDateFormat isoDateFormat;
    private SimpleDateFormat displayDateFormat;

    private ArrayList<NotificationMessageModel> notifications;
    private ItemClickListener itemClickListener;

    public NotificationAdapter() {
        // Same formats as the history list next to it.
        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH);
        // A 12-hour clock with AM/PM, the day without padding and the full month name, written in
        // the device's time zone.
        displayDateFormat = new SimpleDateFormat("d MMMM yyyy hh:mm a", Locale.ENGLISH);
        // Starts empty so the first page can be appended.
        notifications = new ArrayList<>();
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public NotificationMessageModel getNotification(int position) {
        return notifications.get(position);
    }

    /**
     * Adds a further page after the entries already shown.
     */
    public void addNotifications(ArrayList<NotificationMessageModel> notifications) {
        // Appends without checking for duplicates, so a page added twice appears twice. A null
        // argument makes addAll throw.
        this.notifications.addAll(notifications);
    }

    /**
     * Replaces the list by reference.
     */
    public void setNotifications(ArrayList<NotificationMessageModel> notifications) {
        // Later addNotifications calls then append into the caller's own list.
        this.notifications = notifications;
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_list_item, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        NotificationMessageModel model = notifications.get(position);

        // A message without a GCM notification gets null text, which clears any text left on a
        // recycled row.
        holder.messageText.setText(model.getGCMNotification() != null ? model.getGCMNotification().getBody() : null);

        // A send time in another format is shown as it came.
        holder.timestampText.setText(model.getSendDateTime());
        // A null send time stays null, so the row shows no time.
        if (model.getSendDateTime() != null) {
            try {
                holder.timestampText.setText(displayDateFormat.format(isoDateFormat.parse(model.getSendDateTime())));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        public TextView messageText;
        public TextView timestampText;

        public NotificationViewHolder(View view) {
            super(view);
            messageText = (TextView) view.findViewById(R.id.tv_message);
            timestampText = (TextView) view.findViewById(R.id.tv_timestamp);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }
    }
}
