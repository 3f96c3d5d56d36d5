/*
 * Binds one merchant's cash vouchers as cards with a price and a chosen quantity, and stores the
 * quantities in the voucher models. The list belongs to the caller, so setQuantity and
 * resetQuantities write into objects that the caller reads back. A row tap sends the row's current
 * quantity and position to the number picker. The activity's result comes back through
 * setQuantity, which redraws just that row.
 */
package com.obrefen.vaap.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obrefen.vaap.AppConstants;
import com.obrefen.vaap.activity.NumberPickerActivity;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.model.discover.DiscoverUniqueVoucherModel;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

/**
 * Cash vouchers of one merchant with the quantity chosen for each. Tapping a row opens
 * NumberPickerActivity for that row's quantity (request code 0). The activity passes the result
 * back through setQuantity.
 */
public class DiscoverCashVoucherAdapter extends RecyclerView.Adapter<DiscoverCashVoucherAdapter.CashVoucherViewHolder> {
    private ArrayList<DiscoverUniqueVoucherModel> vouchers = new ArrayList<>();
    private final LayoutInflater inflater;
    /**
     * Kept as an Activity rather than a Context because rows start the picker for a result.
     */
    private Activity activity;
    private DisplayImageOptions imageOptions;

    public DiscoverCashVoucherAdapter(Activity activity) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.imageOptions = ImageLoaderManager.getInstance().buildDisplayOptions();
    }

    /**
     * Keeps the caller's list itself, so quantities set here are read back by the caller.
     */
    public void setVouchers(ArrayList<DiscoverUniqueVoucherModel> vouchers) {
        this.vouchers = vouchers;
        notifyDataSetChanged();
    }

    /**
     * Sets every quantity to zero and redraws all rows. On an empty list only the redraw happens.
     */
    public void resetQuantities() {
        for (DiscoverUniqueVoucherModel voucher : vouchers) {
            voucher.setQuantity(0);
        }
        notifyDataSetChanged();
    }

    /**
     * Rebinds only that one row. The position must still be inside the list, or get throws.
     */
    public void setQuantity(int position, int quantity) {
        vouchers.get(position).setQuantity(quantity);
        notifyItemChanged(position);
    }

    @Override
    public CashVoucherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_gwc_cash_voucher, parent, false);
        return new CashVoucherViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CashVoucherViewHolder holder, int position) {
        DiscoverUniqueVoucherModel voucher = vouchers.get(position);

        ImageLoaderManager.getImageLoader().displayImage(voucher.getLogoUrl(), holder.logo, imageOptions);
        // A colour string that cannot be parsed is logged, and the card keeps whatever colour it
        // had, possibly from a recycled row.
        try {
            holder.cardBackground.setBackgroundColor(Color.parseColor(voucher.getBackground()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every voucher here is a cash voucher, so only the cash wrap is shown, with the
        // denomination.
        holder.carparkWrap.setVisibility(View.GONE);
        holder.productWrap.setVisibility(View.GONE);
        holder.cashWrap.setVisibility(View.VISIBLE);
        holder.cashText.setText(AppConstants.priceFormat.format(voucher.getDenomination()));

        // Joins currency and charge with a space: "SGD" and 10.5 give "SGD 10.5".
        holder.priceText.setText(String.format("%s %s", voucher.getCurrency(), AppConstants.priceFormat.format(voucher.getChargeToCustomer())));
        // gwc_quantity has one slot, filled with the stored quantity, which is 0 after
        // resetQuantities.
        holder.quantityText.setText(String.format(activity.getString(R.string.gwc_quantity), voucher.getQuantity()));
    }

    @Override
    public int getItemCount() {
        return vouchers.size();
    }

    class CashVoucherViewHolder extends RecyclerView.ViewHolder {
        View cardBackground;
        ImageView logo;
        View productWrap, carparkWrap, cashWrap;
        TextView cashText, priceText, quantityText;

        public CashVoucherViewHolder(View itemView) {
            super(itemView);
            cardBackground = itemView.findViewById(R.id.card_background);
            logo = (ImageView) itemView.findViewById(R.id.card_logo);
            productWrap = itemView.findViewById(R.id.wrap_product);
            carparkWrap = itemView.findViewById(R.id.wrap_carpark);
            cashWrap = itemView.findViewById(R.id.wrap_cash);
            cashText = (TextView) itemView.findViewById(R.id.card_text_cash);
            priceText = (TextView) itemView.findViewById(R.id.tv_price);
            quantityText = (TextView) itemView.findViewById(R.id.tv_quantity);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker returns number and position; DiscoverCashVoucherActivity reads
                    // them in onActivityResult for request code 0.
                    Intent intent = new Intent(activity, NumberPickerActivity.class);
                    intent.putExtra("position", getAdapterPosition());
                    intent.putExtra("number", vouchers.get(getAdapterPosition()).getQuantity());
                    // Request code 0 is fixed, so the activity can tell this result apart only by
                    // that code.
                    activity.startActivityForResult(intent, 0);
                }
            });
        }
    }
}
