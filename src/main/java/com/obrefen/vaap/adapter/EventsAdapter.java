/*
 * Shows a list of event cards, each with a thumbnail, name, short month, day of the month and a
 * comma-joined list of malls, and opens a detail screen when a card is tapped. setEvents supplies
 * the data: it keeps the given list for display and a shallow copy as the full set. The filter
 * from getFilter matches text against that full set and then rewrites the displayed list in place.
 * An optional FilterListener is told after each filter run.
 */
package com.obrefen.vaap.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obrefen.vaap.activity.EventsDetailActivity;
import com.obrefen.vaap.listener.FilterListener;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.model.event.GwcEventModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import sg.com.wind.vaap_gwc.R;

public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.EventViewHolder>
        implements Filterable {
    private Context context;
    /**
     * Displayed rows. This is the same list object passed to setEvents, so a filter run clears and
     * refills the caller's list too.
     */
    private ArrayList<GwcEventModel> events;
    /**
     * Full set copied in setEvents. Filters read from it and never change it. It stays null until
     * setEvents runs.
     */
    private ArrayList<GwcEventModel> allEvents;
    private FilterListener listener;
    private DisplayImageOptions imageOptions;

    /**
     * Reads start dates in year-month-day 'T' hour-minute-second form with no zone part, so the
     * device's default time zone applies. The same instance is reused for every bind.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public EventsAdapter(Context context) {
        this.context = context;
        events = new ArrayList<>();
        imageOptions = ImageLoaderManager.getInstance().buildDisplayOptions();
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                .list_item_event, parent, false);
        return new EventViewHolder(view);
    }


    @Override
    public void onBindViewHolder(EventViewHolder holder, int position) {
        // Thumbnail and title are set before the date parse, so they show even when parsing fails.
        // A failed parse skips the month, day and location updates and only prints the error.
        GwcEventModel ev = events.get(position);
        ImageLoaderManager.getImageLoader().displayImage(ev.getThumbnail(), holder.thumbnail, imageOptions);
        holder.titleText.setText(ev.getName());
        try {
            Date d = dateFormat.parse(ev.getStart_date());

            Calendar instance = Calendar.getInstance();
            instance.setTimeInMillis(d.getTime());
            // first three letters of the month name; some locales have shorter names
            String month = instance.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
            holder.monthText.setText(month.length() > 3 ? month.substring(0, 3) : month);
            // A start on day 5 of March shows "Mar" in an English locale and "5". The day has no
            // leading zero.
            holder.dateText.setText(String.valueOf(instance.get(Calendar.DAY_OF_MONTH)));
            // Malls are joined with ", " and the trailing separator is cut: {"A","B"} gives "A,
            // B". With no malls the location is cleared.
            if (ev.getMalls() != null && ev.getMalls().length > 0) {
                String allMalls = "";
                for (String mall : ev.getMalls()) {
                    allMalls += mall + ", ";
                }
                if (allMalls.length() > 0 && allMalls.endsWith(", ")) {
                    allMalls = allMalls.substring(0, allMalls.length() - 2);
                }
                holder.locationText.setText(allMalls);
            } else {
                holder.locationText.setText("");
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    public void setEvents(ArrayList<GwcEventModel> events) {
        this.events = events;
        // clone copies the list but not the events, so later changes inside a GwcEventModel show
        // in both lists.
        allEvents = (ArrayList<GwcEventModel>) this.events.clone();
        notifyDataSetChanged();
    }

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new filter over the full set as it stands now. A later setEvents
        // replaces allEvents, but a filter made earlier keeps reading the old copy.
        return new EventsFilter(this, allEvents);
    }

    private class EventsFilter extends Filter {
        private final EventsAdapter adapter;
        private final ArrayList<GwcEventModel> allEvents;
        private final ArrayList<GwcEventModel> filtered;

        private EventsFilter(EventsAdapter adapter, ArrayList<GwcEventModel> allEvents) {
            super();
            this.adapter = adapter;
            this.allEvents = allEvents;
            this.filtered = new ArrayList<>();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The filtered list is cleared at the start of every run. An empty constraint restores
            // the full set.
            filtered.clear();
            final FilterResults results = new FilterResults();
            if (constraint.length() == 0) {
                filtered.addAll(allEvents);
            } else {
                // Case is ignored and outer spaces are dropped, so "  Jazz " becomes "jazz" and
                // matches a name like "Jazz Night". A constraint of only spaces becomes "", which
                // every name contains, so all events are kept.
                final String filterPattern = constraint.toString().toLowerCase().trim();

                for (final GwcEventModel event : allEvents) {
                    // An event is kept when its name, category or venue name contains the pattern.
                    // The checks are joined by ||, so each event is added at most once.
                    if (event.getName().toLowerCase().contains(filterPattern) || event
                            .getCategory().toLowerCase().contains(filterPattern) || event
                            .getName_of_venue().toLowerCase().contains(filterPattern)) {
                        filtered.add(event);
                    }
                }
            }
            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Android's Filter runs performFiltering off the UI thread and calls this method on
            // the UI thread afterwards. The displayed list is refilled from this filter's own
            // filtered list, which is the same object as results.values.
            adapter.events.clear();
            adapter.events.addAll(filtered);
            adapter.notifyDataSetChanged();
            if (listener != null) {
                listener.onFiltered();
            }
        }
    }

    class EventViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView titleText;
        private TextView monthText;
        private TextView dateText;
        private TextView locationText;

        public EventViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.iv_background);
            titleText = (TextView) itemView.findViewById(R.id.tv_title);
            monthText = (TextView) itemView.findViewById(R.id.tv_month);
            dateText = (TextView) itemView.findViewById(R.id.tv_date);
            locationText = (TextView) itemView.findViewById(R.id.tv_location);

            // The event is read from the displayed list at tap time, so after a filter run the
            // tapped position maps into the filtered list.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap while the list is changing has no position and opens nothing.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Intent intent = new Intent();
                    intent.setClass(context, EventsDetailActivity.class);
                    Bundle bundle = new Bundle();
                    // The event is passed under "BUNDLE_GVAAP_EVENT".
                    bundle.putSerializable("BUNDLE_GVAAP_EVENT", events.get(getAdapterPosition()));
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
        }
    }
}
