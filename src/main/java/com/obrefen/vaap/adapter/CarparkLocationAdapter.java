package com.obrefen.vaap.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.obrefen.vaap.listener.ItemClickListener;
import com.obrefen.vaap.model.carparks.CarparkLocationSingleModel;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

/**
 * Keeps the full list in items and the visible list in filteredItems. Positions, the item count
 * and click positions always refer to filteredItems.
 */
public class CarparkLocationAdapter extends RecyclerView.Adapter implements Filterable {

    private ArrayList<CarparkLocationSingleModel> items = new ArrayList<>();
    private ArrayList<CarparkLocationSingleModel> filteredItems = new ArrayList<>();

    private ItemClickListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindLocationViewHolder((LocationViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLocationViewHolder(parent, viewType);
    }

    /**
     * Setting the filterable, which is convenient to filter the data source
     * in according to user specified criteria
     *
     * @return A filter over the carpark location data items
     */
    @Override
    public Filter getFilter() {
        // The filter keeps the items list that is current at this call. A later setItems replaces
        // the field, so a filter obtained earlier still searches the previous list.
        return new LocationFilter(this, items);
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the carpark data items, the data source of this adapter, and
     * cloning the source list into the filtered list as well.
     *
     * @param items The carpark data items
     */
    public void setItems(ArrayList<CarparkLocationSingleModel> items) {
        this.items = items;
        // The shallow clone gives filteredItems its own list, so filtering can clear and refill it
        // without emptying items. The element objects are shared between both lists.
        this.filteredItems = (ArrayList<CarparkLocationSingleModel>) items.clone();
    }

    /**
     * Gets the list of carpark data items that have been filtered.
     * If no filter has been applied to the carpark items, this method returns
     * the original carpark items.
     *
     * @return The list of filtered carpark data items
     */
    public ArrayList<CarparkLocationSingleModel> getFilteredItems() {
        return this.filteredItems;
    }

    /**
     * Creates an instance of carpark location view holder, and returning it
     * for the recycler list view.
     *
     * @param parent   The parent view to be inflated
     * @param viewType The type of view
     * @return Carpark location view holder
     */
    public LocationViewHolder createLocationViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_carpark_location, parent, false);
        return new LocationViewHolder(view);
    }

    /**
     * Binds a carpark location data item into the holder, which has been
     * determined by the Android framework.
     *
     * @param holder   Holder which will be used to bind the carpark location data
     * @param position The current position
     */
    public void bindLocationViewHolder(LocationViewHolder holder, int position) {
        // Position indexes filteredItems, not items. A null entry leaves the holder's text as it
        // was.
        CarparkLocationSingleModel cp = filteredItems.get(position);
        if (cp != null) {
            holder.mallNameView.setText(cp.getMall());
        }
    }

    /**
     * Gets the number of all carpark location data items that exist in the adapter
     *
     * @return The number of carpark data items
     */
    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    /**
     * ViewHolder for the list item view of a carpark location data
     */
    public class LocationViewHolder extends RecyclerView.ViewHolder {
        public TextView mallNameView;

        public LocationViewHolder(View itemView) {
            super(itemView);
            mallNameView = (TextView) itemView.findViewById(R.id.tv_location_name);

            // Register OnClickListener for clicking on the item
            itemView.findViewById(R.id.view_item_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while a change is
                    // pending, and it is passed on unchanged. A valid position indexes
                    // getFilteredItems(), not the full list.
                    if (listener != null)
                        listener.onItemClick(getAdapterPosition());
                }
            });
        }
    }

    /**
     * android.widget.Filter runs performFiltering on a worker thread and publishResults on the UI
     * thread. matchedItems is reused by every run of this instance.
     */
    private class LocationFilter extends Filter {
        private final CarparkLocationAdapter carparkAdapter;

        private final ArrayList<CarparkLocationSingleModel> sourceItems;
        private final ArrayList<CarparkLocationSingleModel> matchedItems;

        private LocationFilter(CarparkLocationAdapter carparkAdapter, ArrayList<CarparkLocationSingleModel> items) {
            this.carparkAdapter = carparkAdapter;
            this.sourceItems = items;
            this.matchedItems = new ArrayList<>();
        }

        /**
         * Performs filtering on the original data source of the carpark,
         * then return filtering results as the specified criteria as an
         * array list.
         *
         * @param constraint The constraints to be applied to the data source
         * @return Filtering results
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Cleared first because the same list is refilled on every run of this filter.
            matchedItems.clear();
            final FilterResults results = new FilterResults();

            // An empty constraint matches every item, restoring the full list.
            if (constraint.length() == 0) {
                matchedItems.addAll(sourceItems);
            } else {
                // Only the constraint is trimmed; mall and code are lowercased but not trimmed.
                // For example, " AB " becomes "ab" and matches the code "AB12" or the mall "Cab".
                final String lowerMatcher = constraint.toString().toLowerCase().trim();

                for (final CarparkLocationSingleModel pl : sourceItems) {
                    // Filter it with mall name or location code
                    if (pl.getMall().toLowerCase().contains(lowerMatcher)
                            || pl.getLocationCode().toLowerCase().contains(lowerMatcher)) {
                        matchedItems.add(pl);
                    }
                }
            }

            // Assigning the filtering criteria to the results
            // regarding the values them self and the count number
            results.values = matchedItems;
            // results.values is matchedItems itself, not a copy.
            results.count = matchedItems.size();

            return results;
        }

        /**
         * Called after the performFiltering has been invoked.
         * Calling this method will filter the carpark adapter in according
         * to the current carpark adapter.
         *
         * @param constraint The constraints that will be applied to the adapter
         * @param results    The criteria that will be applied to the adapter
         */
        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Copies from matchedItems rather than results.values into the adapter's existing
            // list, then redraws every row.
            carparkAdapter.filteredItems.clear();
            carparkAdapter.filteredItems.addAll(matchedItems);
            carparkAdapter.notifyDataSetChanged();
        }
    }

}
