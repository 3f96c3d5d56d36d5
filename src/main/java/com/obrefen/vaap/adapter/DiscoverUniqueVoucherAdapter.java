package com.obrefen.vaap.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obrefen.vaap.AppConstants;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.model.discover.DiscoverUniqueVoucherModel;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

/**
 * No filtering here, so positions index items directly.
 */
public class DiscoverUniqueVoucherAdapter extends RecyclerView.Adapter {

    private final LayoutInflater inflater;
    private DisplayImageOptions imageOptions;
    private Context context;

    ArrayList<DiscoverUniqueVoucherModel> items = new ArrayList<>();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindUniqueVoucherViewHolder((UniqueVoucherViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createUniqueVoucherViewHolder(parent, viewType);
    }

    /**
     * Initialization of the unique voucher adapter
     *
     * @param context The context that will be bound to this adapter
     */
    public DiscoverUniqueVoucherAdapter(Context context) {
        super();

        // Built once from the constructor's context and reused for every holder.
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.imageOptions = ImageLoaderManager.getInstance().buildDisplayOptions();
    }

    /**
     * Setting the unique voucher items (the main source data) for
     * this particular adapter
     *
     * @param items Items for this particular adapter
     */
    public void setItems(ArrayList<DiscoverUniqueVoucherModel> items) {
        // Stores the caller's list without copying.
        this.items = items;

        // Unlike the other adapters' setItems, this one redraws at once.
        notifyDataSetChanged();
    }

    /**
     * When creating the view holder, it inflates the view layout,
     * the view layout is specific template to be applied to the
     * view which will be inflated and bound for the item in the adapter.
     *
     * @param parent   The parent of this view holder
     * @param viewType The specific view type that will be inflated
     * @return A view holder
     */
    public UniqueVoucherViewHolder createUniqueVoucherViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.mini_card_wallet_with_logo, parent, false);
        return new UniqueVoucherViewHolder(itemView);
    }

    /**
     * The type of view for each array item in the adapter
     *
     * @param position The array position of an item
     * @return The type of view, by checking on the voucher type from the model array list
     */
    @Override
    public int getItemViewType(int position) {
        // "Cash" maps to 0 and "CarPark" to 1, ignoring case; any other type maps to 2. Every type
        // inflates the same layout, so the type only separates recycling pools.
        return items.get(position).getType().equalsIgnoreCase("Cash") ? 0 :
                items.get(position).getType().equalsIgnoreCase("CarPark") ? 1 : 2;
    }

    /**
     * Once a user scrolls down the list, view holder are updated,
     * and the data model for each corresponding view holder is updated
     *
     * @param holder   The corresponding view holder, which has been
     *                 determined by the Android framework
     * @param position The current position of the view holder
     */
    public void bindUniqueVoucherViewHolder(UniqueVoucherViewHolder holder, int position) {
        // Position indexes items directly.
        DiscoverUniqueVoucherModel model = items.get(position);

        ImageLoaderManager.getImageLoader().displayImage(model.getLogoUrl(), holder.logoView, imageOptions);

        // A color string parseColor cannot read is caught here. The card then keeps its previous
        // background, which on a recycled holder belongs to another item.
        try {
            holder.cardBackground.setBackgroundColor(Color.parseColor(model.getBackground()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // All three wraps are hidden first, so only the one chosen below is visible on a reused
        // holder.
        holder.carparkWrap.setVisibility(View.GONE);
        holder.productWrap.setVisibility(View.GONE);
        holder.cashWrap.setVisibility(View.GONE);

        // Uses getItemViewType again, so the wrap shown always follows the same type mapping.
        if (getItemViewType(position) == 1) {
            holder.carparkWrap.setVisibility(View.VISIBLE);
            ((TextView) holder.carparkWrap.findViewById(R.id.card_text_carpark)).setText(model.getName());
        } else if (getItemViewType(position) == 0) {
            holder.cashWrap.setVisibility(View.VISIBLE);
            TextView textCash = (TextView) holder.cashWrap.findViewById(R.id.card_text_cash);
            // The cash card shows the denomination formatted by AppConstants.priceFormat instead
            // of a name.
            textCash.setText(String.format("%s", AppConstants.priceFormat.format(model.getDenomination())));
        } else {
            holder.productWrap.setVisibility(View.VISIBLE);
            ((TextView) holder.productWrap.findViewById(R.id.card_text_product)).setText(model.getName());
        }
    }

    /**
     * Number of items inside this adapter
     *
     * @return Number of items
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * This view holder is referred to a single item in adapter,
     * which will be used by recycler view to display the items
     */
    class UniqueVoucherViewHolder extends RecyclerView.ViewHolder {
        View carparkWrap;
        View productWrap;
        View cashWrap;

        View cardBackground;

        ImageView logoView;

        public UniqueVoucherViewHolder(View itemView) {
            super(itemView);

            cardBackground = itemView.findViewById(R.id.card_background);
            logoView = (ImageView) itemView.findViewById(R.id.card_logo);
            productWrap = itemView.findViewById(R.id.wrap_product);
            carparkWrap = itemView.findViewById(R.id.wrap_carpark);
            cashWrap = itemView.findViewById(R.id.wrap_cash);
        }
    }
}
