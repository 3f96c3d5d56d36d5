/*
 * Shows vouchers as grid cards with a name, a background colour, a price or info label and an
 * expiry line. Tapping a card opens DiscoverBuyVoucherActivity for that voucher. setVouchers
 * replaces the list that bindVoucher reads by position and that the card's click handler passes on
 * as a serializable extra. It does not refresh the rows itself, so they change on the next rebind.
 * The price button forwards its tap to the card, so both lead to the same screen.
 */
package com.obrefen.vaap.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obrefen.vaap.AppConfig;
import com.obrefen.vaap.activity.DiscoverBuyVoucherActivity;
import com.obrefen.vaap.model.discover.DiscoverUniqueVoucherModel;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

public class VoucherGridAdapter extends RecyclerView.Adapter<VoucherGridAdapter.VoucherViewHolder> {

    private ArrayList<DiscoverUniqueVoucherModel> vouchers = new ArrayList<>();
    /**
     * Created once from the constructor's context and reused for every card.
     */
    private final LayoutInflater inflater;
    private Context context;

    public VoucherGridAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setVouchers(ArrayList<DiscoverUniqueVoucherModel> vouchers) {
        this.vouchers = vouchers;
    }

    @Override
    public VoucherGridAdapter.VoucherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newHolder (parent, viewType);
    }

    @Override
    public void onBindViewHolder(VoucherGridAdapter.VoucherViewHolder holder, int position) {
        bindVoucher(holder, position);
    }

    public VoucherViewHolder newHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.grid_item_vouchers, parent, false);
        return new VoucherViewHolder(v);
    }

    public void bindVoucher(VoucherViewHolder holder, int position) {
        // 1. Binds the corresponding information to the item view.
        DiscoverUniqueVoucherModel voucher = vouchers.get(position);
        holder.cashText.setText(voucher.getName());

        try {
            // The voucher's colour string goes through Color.parseColor, which accepts forms such
            // as "#RRGGBB" or "#AARRGGBB" and throws on anything else. Such a failure is caught
            // and printed, and leaves both backgrounds as they were.
            holder.background.setBackgroundColor(Color.parseColor(voucher.getBackground()));
            holder.cardBackground.setBackgroundColor(Color.parseColor(voucher.getBackground()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // When isLmobile is false the button shows the info string instead of a price.
        if (!voucher.isLmobile()) {
            holder.priceButton.setText(context.getString(R.string.info));
        } else {
            // The denomination is cast to float and formatted with the pattern in
            // AppConfig.priceFormatDecimal.
            holder.priceButton.setText(String.format(AppConfig.priceFormatDecimal, (float) voucher.getDenomination()));
        }

        // Without an end date the expiry text is cleared, so a reused view shows no other
        // voucher's expiry.
        if (voucher.getEndDate() != null) {
            holder.expiryText.setText(voucher.getExpiryDate(context));
        } else {
            holder.expiryText.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return vouchers.size();
    }

    class VoucherViewHolder extends RecyclerView.ViewHolder {
        // 1. Declare all views in recycler view items here.
        TextView cashText;
        View cardBackground;
        View background;
        Button priceButton;
        TextView expiryText;

        public VoucherViewHolder(View v) {
            super(v);
            // 2. Process and assign all views here.
            cashText = (TextView) v.findViewById(R.id.card_text_cash);
            cardBackground = v.findViewById(R.id.card_bg);
            background = v.findViewById(R.id.background);
            priceButton = (Button) v.findViewById(R.id.btn_price);
            expiryText = (TextView) v.findViewById(R.id.expiry_text);

            // Declared final so that the price button's handler can reach it.
            final View card = v.findViewById(R.id.card);
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, DiscoverBuyVoucherActivity.class);
                    Bundle b = new Bundle();
                    // The voucher is passed under the key "bundle_cash_voucher".
                    b.putSerializable("bundle_cash_voucher", vouchers.get(getAdapterPosition()));
                    intent.putExtras(b);
                    context.startActivity(intent);
                }
            });

            priceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // performClick runs the card's listener, so a tap on the price button opens
                    // the same screen with the same voucher.
                    card.performClick();
                }
            });
        }
    }
}
