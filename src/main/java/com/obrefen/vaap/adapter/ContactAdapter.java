package com.obrefen.vaap.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrefen.vaap.listener.ItemClickListener;
import com.obrefen.vaap.model.contact.ContactModel;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

/**
 * Keeps the full list in items and the visible list in filteredItems. The count, getItem and click
 * positions all use filteredItems.
 */
public class ContactAdapter extends RecyclerView.Adapter implements Filterable {

    private Context context;

    private ItemClickListener listener;

    private ArrayList<ContactModel> items;
    private ArrayList<ContactModel> filteredItems;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindContactViewHolder((ContactViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createContactViewHolder(parent, viewType);
    }

    /**
     * Initialize the adapter for the contact data,
     * creating an array list containing the data source for this particular adapter
     * and also the filtered contact data items.
     *
     * @param context The context of the adapter to be attached to
     */
    public ContactAdapter(Context context) {
        super();

        this.context = context;

        // Both lists start empty, so getItemCount() returns 0 before setItems is called.
        this.items = new ArrayList<>();
        this.filteredItems = new ArrayList<>();
    }

    /**
     * The filterable of this adapter to be applied to the list data items.
     *
     * @return A filterable which can be implemented to the current adapter
     */
    @Override
    public Filter getFilter() {
        // The filter keeps the items list that is current at this call. A later setItems replaces
        // the field, so an earlier filter still searches the old list.
        return new ContactFilter(this, items);
    }

    /**
     * Sets the item click listener that will be invoked once the user clicks
     * on one of the adapter item.
     *
     * @param listener Item click listener
     */
    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Creates an instance of contact view holder, and returning it
     * for the recycler list view.
     *
     * @param parent   The parent view to be inflated
     * @param viewType The type of view
     * @return Contact view holder
     */
    public ContactViewHolder createContactViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contacts, parent, false);
        return new ContactViewHolder(view);
    }

    /**
     * Binds a contact data item into the holder, which has been
     * determined by the Android framework.
     *
     * @param holder   Holder which will be used to bind the contact data
     * @param position The current position
     */
    public void bindContactViewHolder(ContactViewHolder holder, int position) {
        // Position indexes filteredItems.
        ContactModel contactModel = filteredItems.get(position);
        holder.nameView.setText(contactModel.getName());
        holder.phoneView.setText(contactModel.getPhone());

        // Both branches set visibility because holders are recycled. Without the GONE branch, a
        // non-member could show a previous member's icon.
        if (contactModel.isMember()) {
            holder.memberIcon.setVisibility(View.VISIBLE);
        } else {
            holder.memberIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Gets the number of all contact data items that exist in the adapter
     *
     * @return The number of contact data items
     */
    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    /**
     * Sets the contact data items, the data source of this adapter, and
     * cloning the source list into the filtered list as well.
     *
     * @param items The contact data items
     */
    public void setItems(ArrayList<ContactModel> items) {
        this.items = items;

        // The filteredItems object stays the same and only its contents are replaced with every
        // contact, so all contacts show until a filter runs. Nothing is notified here.
        filteredItems.clear();
        for (int i = 0; i < this.items.size(); i++) {
            filteredItems.add(this.items.get(i));
        }
    }

    /**
     * Gets a contact data items by position
     *
     * @param position The current position
     * @return A contact data item
     */
    public ContactModel getItem(int position) {
        // Takes a position from the filtered list, such as the one passed to the click listener.
        return filteredItems.get(position);
    }

    /**
     * Creates the implementation of the adapter' filterable, which is needed
     * for filtering the data items that have been specified based on
     * certain criteria through the constraint
     */
    private static class ContactFilter extends Filter {
        private final ContactAdapter adapter;

        private final ArrayList<ContactModel> sourceItems;
        private final ArrayList<ContactModel> matchedItems;

        private ContactFilter(ContactAdapter adapter, ArrayList<ContactModel> items) {
            this.adapter = adapter;
            this.sourceItems = items;
            this.matchedItems = new ArrayList<>();
        }

        /**
         * Performs filtering on the original data source of the contact adapter,
         * then return filtering results as the specified criteria.
         *
         * @param constraint The constraints to be applied to the data source
         * @return Filtering results
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Cleared first because the same list is refilled on every run of this filter.
            matchedItems.clear();

            final FilterResults results = new FilterResults();

            // An empty constraint matches every contact.
            if (constraint.length() == 0) {
                matchedItems.addAll(sourceItems);
            } else {
                // Only the name is lowercased before matching; the phone is compared as it is.
                // Digits are unaffected, so "98" matches the phone "9812 3456".
                final String lowerMatcher = constraint.toString().toLowerCase().trim();

                for (final ContactModel contactModel : sourceItems) {
                    // Filtering the contact based on either the name or the phone
                    if (contactModel.getName().toLowerCase().contains(lowerMatcher) ||
                            contactModel.getPhone().contains(lowerMatcher)) {
                        matchedItems.add(contactModel);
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
         * Calling this method will filter the contact adapter in according
         * to the current contact adapter.
         *
         * @param constraint The constraints that will be applied to the adapter
         * @param results    The criteria that will be applied to the adapter
         */
        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Copies from matchedItems rather than results.values into the adapter's existing
            // list, then redraws every row.
            adapter.filteredItems.clear();
            adapter.filteredItems.addAll(matchedItems);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * ViewHolder for the contact data item to be displayed in the list
     * related to the card view to be displayed
     */
    class ContactViewHolder extends RecyclerView.ViewHolder {
        private ImageView memberIcon;
        private TextView nameView;
        private TextView phoneView;

        public ContactViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            phoneView = (TextView) itemView.findViewById(R.id.tv_description);
            memberIcon = (ImageView) itemView.findViewById(R.id.iv_member);

            itemView.findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // getAdapterPosition() can be -1 while a change is pending. A valid value
                        // is a position for getItem().
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }
    }
}
