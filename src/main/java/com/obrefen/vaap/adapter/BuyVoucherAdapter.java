/*
 * Binds the vouchers of one wallet group as cards with a tick box, and keeps each tick in the
 * voucher model itself. The list is shared with the caller by reference, so ticks written by the
 * box handler can be seen through the caller's list and through getVoucher. Each card shows one of
 * three text areas chosen by voucher type, plus a serial number, an expiry date and the tick.
 */
package com.obrefen.vaap.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obrefen.vaap.AppConstants;
import com.obrefen.vaap.listener.CheckChangeListener;
import com.obrefen.vaap.listener.ItemClickListener;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.model.wallet.WalletUniqueVoucherModel;
import com.obrefen.vaap.util.AppUtil;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

/**
 * Check list of the vouchers of one wallet group. Tapping a row reports its position to the item
 * click listener. Ticking its box stores the tick in the voucher first and then reports it to the
 * check change listener, so the listener already sees the new state in the list.
 */
public class BuyVoucherAdapter extends RecyclerView.Adapter<BuyVoucherAdapter.BuyVoucherViewHolder> {
    /**
     * Starts empty so counting and binding work before setVouchers is called.
     */
    private ArrayList<WalletUniqueVoucherModel> vouchers = new ArrayList<>();
    private final LayoutInflater inflater;
    private Context context;
    private DisplayImageOptions imageOptions;
    private ItemClickListener itemClickListener;
    private CheckChangeListener checkChangeListener;

    public BuyVoucherAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        // One set of display options is built here and reused for every logo.
        imageOptions = ImageLoaderManager.getInstance().buildDisplayOptions();
    }

    /**
     * Keeps the caller's list itself, not a copy, so the ticks stored here are seen by the caller.
     */
    public void setVouchers(ArrayList<WalletUniqueVoucherModel> vouchers) {
        // The list must not be null, because getItemCount reads its size.
        this.vouchers = vouchers;
        notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setCheckChangeListener(CheckChangeListener checkChangeListener) {
        this.checkChangeListener = checkChangeListener;
    }

    /**
     * Takes an adapter position. A value outside the list throws IndexOutOfBoundsException.
     */
    public WalletUniqueVoucherModel getVoucher(int position) {
        return vouchers.get(position);
    }

    @Override
    public BuyVoucherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_gwc_buy_voucher, parent, false);
        return new BuyVoucherViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BuyVoucherViewHolder holder, int position) {
        WalletUniqueVoucherModel model = vouchers.get(position);

        ImageLoaderManager.getImageLoader().displayImage(model.getLogoUrl(), holder.logo, imageOptions);
        // An unreadable colour string keeps the card's previous colour.
        try {
            holder.cardBackground.setBackgroundColor(Color.parseColor(model.getBackground()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // All three wraps are hidden first, so a recycled card shows only the one chosen here.
        holder.carparkWrap.setVisibility(View.GONE);
        holder.productWrap.setVisibility(View.GONE);
        holder.cashWrap.setVisibility(View.GONE);
        // The type match ignores case, so "carpark" and "CASH" both match. Any other type falls to
        // the product wrap. getType must not be null here.
        if (model.getType().equalsIgnoreCase("CarPark")) {
            holder.carparkWrap.setVisibility(View.VISIBLE);
            ((TextView) holder.carparkWrap.findViewById(R.id.card_text_carpark)).setText(model.getVoucherName());
        } else if (model.getType().equalsIgnoreCase("Cash")) {
            // Cash cards show the denomination in the shared format with no currency sign: 50
            // gives "50" and 12.5 gives "12.5".
            holder.cashWrap.setVisibility(View.VISIBLE);
            ((TextView) holder.cashWrap.findViewById(R.id.card_text_cash)).setText(AppConstants.priceFormat.format(model.getDenomination()));
        } else {
            holder.productWrap.setVisibility(View.VISIBLE);
            ((TextView) holder.productWrap.findViewById(R.id.card_text_product)).setText(model.getVoucherName());
        }

        // wallet_series_number is a format string with one slot, filled with the serial number.
        holder.serialText.setText(String.format(context.getString(R.string.wallet_series_number), model.getSerialNumber()));
        holder.expiryText.setText(AppUtil.formatDate(model.getExpiryDate()));
        // Restores the stored tick on every bind, so a recycled box never keeps another row's
        // state. This call does not reach the box's click listener below.
        holder.checkBox.setChecked(model.isChecked());
    }

    @Override
    public int getItemCount() {
        return vouchers.size();
    }

    class BuyVoucherViewHolder extends RecyclerView.ViewHolder {
        View cardBackground;
        ImageView logo;
        View productWrap, carparkWrap, cashWrap;
        TextView serialText, expiryText;
        CheckBox checkBox;

        public BuyVoucherViewHolder(View itemView) {
            super(itemView);
            cardBackground = itemView.findViewById(R.id.card_background);
            logo = (ImageView) itemView.findViewById(R.id.card_logo);
            productWrap = itemView.findViewById(R.id.wrap_product);
            carparkWrap = itemView.findViewById(R.id.wrap_carpark);
            cashWrap = itemView.findViewById(R.id.wrap_cash);
            serialText = (TextView) itemView.findViewById(R.id.tv_serial);
            expiryText = (TextView) itemView.findViewById(R.id.tv_expiry);
            checkBox = (CheckBox) itemView.findViewById(R.id.cb_select);

            // The position is read at click time, so a row that has moved since binding reports
            // its current index.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(getAdapterPosition());
                    }
                }
            });

            // A click listener rather than a change listener, so binding a recycled row with
            // setChecked reports nothing; only the user's own taps are reported, once each.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isChecked already holds the new state here, because a CompoundButton toggles
                    // itself before it calls its click listener.
                    vouchers.get(getAdapterPosition()).setIsChecked(checkBox.isChecked());
                    if (checkChangeListener != null) {
                        checkChangeListener.onCheckChanged(getAdapterPosition(), checkBox.isChecked());
                    }
                }
            });
        }
    }
}
