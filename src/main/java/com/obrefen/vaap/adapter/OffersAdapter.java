/*
 * Shows offers as RecyclerView cards with an image, title, mall names and expiry date, and opens a
 * detail screen for the card that is tapped. setItems stores the given list as the displayed list
 * and keeps a shallow copy as the unfiltered source. getFilter builds a filter over that copy, and
 * its results replace the displayed list's contents in place, after which the optional filter
 * listener is told. Filtering depends on setItems having run first, because the source copy is
 * made there.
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
import com.obrefen.vaap.activity.OffersDetailActivity;
import com.obrefen.vaap.listener.FilterListener;
import com.obrefen.vaap.listener.ItemClickListener;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.model.offer.GwcOfferModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import sg.com.wind.vaap_gwc.R;

public class OffersAdapter extends RecyclerView.Adapter<OffersAdapter.OfferHolder> implements Filterable {
    private Context context;
    /**
     * The list the RecyclerView shows. It is the very list passed to setItems, so filtering clears
     * and refills the caller's list too.
     */
    private ArrayList<GwcOfferModel> items;
    /**
     * Unfiltered copy made in setItems. Filtering reads it but never changes it.
     */
    private ArrayList<GwcOfferModel> sourceItems;
    private DisplayImageOptions imageOptions;
    private ItemClickListener itemClickListener;
    private FilterListener filterListener;

    /**
     * Reads end dates in this pattern. No locale or time zone is given, so the device defaults
     * apply.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Output is a two-digit day, a short month name and a four-digit year, put into the
     * expiry_date string resource.
     */
    private SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd MMM, yyyy");

    public OffersAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
        // Built once and reused for every row's thumbnail.
        this.imageOptions = ImageLoaderManager.getInstance().buildDisplayOptions();
    }

    @Override
    public OfferHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_offer, parent, false);
        return new OfferHolder(v);
    }

    @Override
    public void onBindViewHolder(OfferHolder holder, int position) {
        GwcOfferModel data = items.get(position);
        ImageLoaderManager.getImageLoader().displayImage(data.getThumbnail(), holder.background, imageOptions);

        holder.title.setText(data.getName());
        // Mall names are joined with ", ", e.g. ["A", "B"] becomes "A, B". With no malls the
        // location text is cleared.
        if (data.getMalls() != null && data.getMalls().length > 0) {
            String locations = "";
            for (String location : data.getMalls())
                locations += location + ", ";
            // Each mall name is followed by a separator, so when there is at least one mall the
            // last two characters are always the surplus ", ".
            if (locations.length() > 0 && locations.endsWith(", ")) {
                locations = locations.substring(0, locations.length() - 2);
            }
            holder.location.setText(locations);
        } else {
            holder.location.setText("");
        }

        // Expiry is set only when an end date exists and matches the pattern. A non-matching
        // string throws ParseException, which is only printed.
        if (data.getEnd_date() != null) {
            try {
                Date date = isoDateFormat.parse(data.getEnd_date());
                // The Calendar holds the same instant as the parsed Date, so the day shown is that
                // date in the default time zone.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(date.getTime());
                holder.expiry.setText(String.format(context.getString(R.string.expiry_date), displayDateFormat.format(calendar.getTime())));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(ArrayList<GwcOfferModel> items) {
        this.items = items;
        // The copy is shallow: the list is new, but the offer objects are shared with items.
        this.sourceItems = (ArrayList<GwcOfferModel>) this.items.clone();
        notifyDataSetChanged();
    }

    public void setFilterListener(FilterListener filterListener) {
        this.filterListener = filterListener;
    }

    @Override
    public Filter getFilter() {
        // Each call returns a new filter bound to the source copy as it is now. A later setItems
        // does not change filters that already exist.
        return new OffersFilter(this, sourceItems);
    }

    class OfferHolder extends RecyclerView.ViewHolder {
        private ImageView background;
        private TextView title;
        private TextView expiry;
        private TextView location;

        public OfferHolder(View itemView) {
            super(itemView);

            background = (ImageView) itemView.findViewById(R.id.iv_background);
            title = (TextView) itemView.findViewById(R.id.tv_title);
            expiry = (TextView) itemView.findViewById(R.id.tv_expiry);
            location = (TextView) itemView.findViewById(R.id.tv_location);
            // Only the wrap_container view inside the row reacts to taps, not the whole item view.
            itemView.findViewById(R.id.wrap_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is told first, and the detail screen opens whether or not a
                    // listener is set. A tap while the list is changing has no position and opens
                    // nothing.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(getAdapterPosition());
                    }
                    Intent intent = new Intent();
                    intent.setClass(context, OffersDetailActivity.class);
                    Bundle b = new Bundle();
                    // Uses the position at tap time, so after filtering it picks the offer at that
                    // place in the filtered list.
                    b.putSerializable("BUNDLE_GVAAP_OFFER", items.get(getAdapterPosition()));
                    intent.putExtras(b);
                    context.startActivity(intent);
                }
            });
        }
    }

    // Filters offers by name or venue name against the unfiltered copy
    private class OffersFilter extends Filter {
        private final OffersAdapter adapter;
        private final ArrayList<GwcOfferModel> source;
        private final ArrayList<GwcOfferModel> results;

        /**
         * The results list is made once per filter object and reused on every run of that filter.
         */
        private OffersFilter(OffersAdapter adapter, ArrayList<GwcOfferModel> source) {
            this.adapter = adapter;
            this.source = source;
            this.results = new ArrayList<>();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Cleared at the start of each run. publishResults reads this field, not
            // filterResults.values.
            results.clear();
            FilterResults filterResults = new FilterResults();
            // An empty constraint restores every source offer.
            if (constraint.length() == 0) {
                results.addAll(source);
            } else {
                // Only the query is lowercased and trimmed. A query of "   " trims to "", and
                // every name contains "", so all offers pass.
                String query = constraint.toString().toLowerCase().trim();
                for (GwcOfferModel g : source) {
                    // A case-insensitive substring match on either field is enough, e.g. "cafe"
                    // matches "Mall Cafe". Both getters must return non-null strings.
                    if (g.getName().toLowerCase().contains(query) || g.getVenue_name().toLowerCase().contains(query)) {
                        results.add(g);
                    }
                }
            }
            filterResults.values = results;
            filterResults.count = results.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            // Refills the existing list object instead of replacing it, so items stays the list
            // from setItems.
            adapter.items.clear();
            adapter.items.addAll(results);
            adapter.notifyDataSetChanged();

            // The listener is read when results are published, so one set after getFilter was
            // called is still told.
            if (filterListener != null) {
                filterListener.onFiltered();
            }
        }
    }


}
