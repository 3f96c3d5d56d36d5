package com.obrefen.vaap.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obrefen.vaap.AppConstants;
import com.obrefen.vaap.activity.DiscoverMerchantActivity;
import com.obrefen.vaap.listener.FilterListener;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.model.discover.DiscoverGroupVoucherModel;
import com.obrefen.vaap.model.discover.DiscoverUniqueVoucherModel;
import com.obrefen.vaap.util.AppUtil;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

/**
 * Group voucher cards, filterable by name or code. Tapping a card opens DiscoverMerchantActivity
 * with that group.
 */
public class DiscoverGroupVoucherAdapter extends RecyclerView.Adapter implements Filterable {

    private Context context;

    private ArrayList<DiscoverGroupVoucherModel> sourceItems;
    private ArrayList<DiscoverGroupVoucherModel> filteredItems;

    private DisplayImageOptions imageOptions;
    private FilterListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindGroupVoucherViewHolder((GroupVoucherViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGroupVoucherViewHolder(parent, viewType);
    }

    /**
     * Initializes the data sources, which are the source items and the filtered items
     * for the current instance of adapter, which will be used when this adapter
     * needs to be filtered based on certain criteria
     *
     * @param context The context which will be bind to this adapter
     */
    public DiscoverGroupVoucherAdapter(Context context) {
        super();

        this.context = context;

        this.sourceItems = new ArrayList<>();
        this.filteredItems = new ArrayList<>();

        // Built once and reused for every logo this adapter loads.
        this.imageOptions = ImageLoaderManager.getInstance().buildDisplayOptions();
    }

    /**
     * Sets the list of items for both source and filtered items
     *
     * @param sourceItems The list of items for this adapter
     */
    public void setItems(ArrayList<DiscoverGroupVoucherModel> sourceItems) {
        // The filteredItems object stays the same and only its contents are replaced, so every
        // group shows until a filter runs. Nothing is notified here.
        this.sourceItems = sourceItems;
        filteredItems.clear();

        for (int i = 0; i < sourceItems.size(); i++) {
            filteredItems.add(sourceItems.get(i));
        }
    }

    /**
     * Attaches the filter listener to the current adapter,
     * which will be notified whenever a filtering operation
     * on this adapter has published its results.
     *
     * @param listener Listener to this adapter
     */
    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    /**
     * Creates an implementation of the filterable interface, which is needed
     * whenever a user invokes a filtering on this adapter.
     *
     * @return A filter over the group voucher data items
     */
    @Override
    public Filter getFilter() {
        // The filter keeps the sourceItems list that is current at this call. A later setItems
        // replaces the field, so an earlier filter still searches the old list.
        return new GroupVoucherFilter(this, sourceItems);
    }

    /**
     * Creates an instance of group voucher view holder, and returning it
     * for the recycler list view.
     *
     * @param parent   The parent view to be inflated
     * @param viewType The type of view
     * @return Group voucher view holder
     */
    public GroupVoucherViewHolder createGroupVoucherViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_discover, parent, false);
        return new GroupVoucherViewHolder(view);
    }

    /**
     * Binds a group voucher data item into the holder, which has been
     * determined by the Android framework.
     *
     * @param holder   Holder which will be used to bind the group voucher data
     * @param position The current position
     */
    public void bindGroupVoucherViewHolder(GroupVoucherViewHolder holder, int position) {
        // Position indexes filteredItems.
        DiscoverGroupVoucherModel model = filteredItems.get(position);

        ImageLoaderManager.getImageLoader().displayImage(model.getLogoUrl(), holder.logoView, imageOptions);

        // Set the gradient layout color by assigning the background color
        try {
            holder.gradientLayout.setBackgroundColor(Color.parseColor(model.getBackground()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 1 voucher fills only the centre slot, and 2 fill the two outer slots. 3 or more fill all
        // slots, so with 5 vouchers only the first three are shown.
        if (!model.getVoucherUniqueList().isEmpty()) {
            if (model.getVoucherUniqueList().size() <= 1) {
                // INVISIBLE rather than GONE keeps each slot's space, so the fanned cards do not
                // shift.
                holder.voucherGroup1.setVisibility(View.INVISIBLE);
                holder.voucherGroup2.setVisibility(View.VISIBLE);
                holder.voucherGroup3.setVisibility(View.INVISIBLE);

                bindUniqueVoucher(model.getVoucherUniqueList().get(0), holder.voucherGroup2);
            } else if (model.getVoucherUniqueList().size() <= 2) {
                holder.voucherGroup1.setVisibility(View.VISIBLE);
                holder.voucherGroup2.setVisibility(View.INVISIBLE);
                holder.voucherGroup3.setVisibility(View.VISIBLE);

                bindUniqueVoucher(model.getVoucherUniqueList().get(0), holder.voucherGroup1);
                bindUniqueVoucher(model.getVoucherUniqueList().get(1), holder.voucherGroup3);
            } else {
                holder.voucherGroup1.setVisibility(View.VISIBLE);
                holder.voucherGroup2.setVisibility(View.VISIBLE);
                holder.voucherGroup3.setVisibility(View.VISIBLE);

                bindUniqueVoucher(model.getVoucherUniqueList().get(0), holder.voucherGroup1);
                bindUniqueVoucher(model.getVoucherUniqueList().get(1), holder.voucherGroup2);
                bindUniqueVoucher(model.getVoucherUniqueList().get(2), holder.voucherGroup3);
            }
        } else {
            holder.voucherGroup1.setVisibility(View.INVISIBLE);
            holder.voucherGroup2.setVisibility(View.INVISIBLE);
            holder.voucherGroup3.setVisibility(View.INVISIBLE);
        }

        /**
         * Updating the background color of the button based on
         * the specified background color.
         */
        if (model.getBackground() != null) {
            Drawable buyButtonDrawable = ContextCompat.getDrawable(context, R.drawable.round_corner_orange);
            // mutate() gives this drawable its own state, so tinting it does not recolour other
            // drawables loaded from the same resource.
            buyButtonDrawable.mutate();
            // An unreadable colour string leaves the button untinted.
            try {
                AppUtil.tintDrawable(buyButtonDrawable, Color.parseColor(model.getBackground()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.buyButton.setBackground(buyButtonDrawable);
        }
    }

    /**
     * Binding the unique voucher item into the holder
     *
     * @param voucherModel The voucher model
     * @param view         View of where the voucher item to be set
     */
    private void bindUniqueVoucher(DiscoverUniqueVoucherModel voucherModel, View view) {
        View productWrap = view.findViewById(R.id.wrap_product);
        View carparkWrap = view.findViewById(R.id.wrap_carpark);
        View cashWrap = view.findViewById(R.id.wrap_cash);
        // All three wraps are hidden first, so only the one chosen below is visible on a reused
        // view.
        carparkWrap.setVisibility(View.GONE);
        productWrap.setVisibility(View.GONE);
        cashWrap.setVisibility(View.GONE);

        try {
            view.findViewById(R.id.card_background).setBackgroundColor(Color.parseColor(voucherModel.getBackground()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The type is matched ignoring case. Any type other than "CarPark" or "Cash" is shown as a
        // product.
        if (voucherModel.getType().equalsIgnoreCase("CarPark")) {
            carparkWrap.setVisibility(View.VISIBLE);
            ((TextView) carparkWrap.findViewById(R.id.card_text_carpark)).setText(voucherModel.getName());
        } else if (voucherModel.getType().equalsIgnoreCase("Cash")) {
            cashWrap.setVisibility(View.VISIBLE);
            TextView textCash = (TextView) cashWrap.findViewById(R.id.card_text_cash);
            // The cash card shows the denomination formatted by AppConstants.priceFormat instead
            // of a name.
            textCash.setText(String.format("%s", AppConstants.priceFormat.format(voucherModel.getDenomination())));
        } else {
            productWrap.setVisibility(View.VISIBLE);
            ((TextView) productWrap.findViewById(R.id.card_text_product)).setText(voucherModel.getName());
        }
    }

    /**
     * Gets the number of items in the filtered list
     *
     * @return Number of filtered items
     */
    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    /**
     * Creating the requirement for filtering the group voucher data,
     * which it retrieves the data source based on specific criteria
     * and sets the new filtered items to the adapter
     */
    private class GroupVoucherFilter extends Filter {

        private final DiscoverGroupVoucherAdapter adapter;
        private final ArrayList<DiscoverGroupVoucherModel> sourceItems;
        private final ArrayList<DiscoverGroupVoucherModel> matchedItems;

        private GroupVoucherFilter(DiscoverGroupVoucherAdapter adapter, ArrayList<DiscoverGroupVoucherModel> sourceItems) {
            this.adapter = adapter;
            this.sourceItems = sourceItems;
            this.matchedItems = new ArrayList<>();
        }

        /**
         * When performing filtering on this adapter, first the constraint is processed,
         * then the Filter will perform the filtering and return the items that match the current constraints
         *
         * @param constraint The data on which the filter has to be executed
         * @return The filter results
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            matchedItems.clear();
            FilterResults results = new FilterResults();

            if (constraint.length() == 0) {
                matchedItems.addAll(sourceItems);
            } else {
                final String lowerConstraint = constraint.toString().toLowerCase().trim();

                /**
                 * Iterates the source items, whether it matches or doesn't match according to the constraints,
                 * then it puts the data source in the matched items/results
                 */
                for (final DiscoverGroupVoucherModel groupVoucherModel : sourceItems) {
                    if (groupVoucherModel.getName().toLowerCase().contains(lowerConstraint) || groupVoucherModel.getCode().toLowerCase().contains(lowerConstraint)) {
                        matchedItems.add(groupVoucherModel);
                    }
                }
            }

            /**
             * Assigning the filtering criteria to the results
             * regarding the values them self and the count number
             */
            results.values = matchedItems;
            results.count = matchedItems.size();

            return results;
        }

        /**
         * Once the filtering process has been done on the performFiltering,
         * the Filter will call this, which works like a callback signaling
         * the filtering process has finished
         *
         * @param constraint The data on which the filter has to be executed
         * @param results    The filtering results that have been obtained from the
         *                   performFiltering
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            /**
             * For each publish result method, it has to update the new filtered
             * items to the adapter data source and notify the events
             */
            adapter.filteredItems.clear();
            adapter.filteredItems.addAll(matchedItems);
            // The adapter is updated and redrawn before the listener is told, so the listener sees
            // the new filteredItems.
            adapter.notifyDataSetChanged();

            // Unlike the click listener in other adapters, this one only learns that a filter run
            // has finished.
            if (listener != null) {
                listener.onFiltered();
            }
        }
    }

    /**
     * ViewHolder for handling the display of the group voucher data item,
     * which is displayed on a cardView view.
     */
    class GroupVoucherViewHolder extends RecyclerView.ViewHolder {
        /**
         * Slot 1 is the left card, slot 2 the centre card and slot 3 the right card, matching the
         * rotations set below.
         */
        View voucherGroup1;
        View voucherGroup2;
        View voucherGroup3;

        View cardBackground1;
        View cardBackground2;
        View cardBackground3;

        Button buyButton;
        ImageView logoView;

        RelativeLayout gradientLayout;

        public GroupVoucherViewHolder(View itemView) {
            super(itemView);

            logoView = (ImageView) itemView.findViewById(R.id.iv_logo);
            buyButton = (Button) itemView.findViewById(R.id.btn_buy);

            voucherGroup1 = itemView.findViewById(R.id.group_card_1);
            voucherGroup2 = itemView.findViewById(R.id.group_card_2);
            voucherGroup3 = itemView.findViewById(R.id.group_card_3);

            cardBackground1 = voucherGroup1.findViewById(R.id.card_background);
            cardBackground2 = voucherGroup2.findViewById(R.id.card_background);
            cardBackground3 = voucherGroup3.findViewById(R.id.card_background);

            gradientLayout = (RelativeLayout) itemView.findViewById(R.id.background_gradient);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped group is looked up in filteredItems, the list currently shown.
                    // The context passed to the constructor starts the activity. A tap while the
                    // list is changing has no position and opens nothing.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Intent intent = new Intent(context, DiscoverMerchantActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("bundle_merchant_voucher", filteredItems.get(getAdapterPosition()));
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });

            // Rotating the first card and third card to make a bending effect
            voucherGroup1.setRotation(-25);
            voucherGroup3.setRotation(25);

            ViewCompat.setElevation(voucherGroup1, 10);
            ViewCompat.setElevation(voucherGroup2, 10);
            ViewCompat.setElevation(voucherGroup3, 10);
            ViewCompat.setElevation(gradientLayout, 10);
        }
    }
}
