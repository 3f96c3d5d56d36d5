/*
 * Shows individual wallet vouchers as mini cards. Each card is tinted with the voucher's own
 * background colour and shows a cash, car park or product label according to the voucher type.
 * Tapping a card opens the use-voucher screen with the tapped voucher in its bundle.
 * getItemViewType both picks the label in onBindViewHolder and reports a view type to
 * RecyclerView, while onCreateViewHolder inflates the same layout for every type.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obrefen.vaap.activity.WalletUseVoucherActivity;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.model.wallet.WalletUniqueVoucherModel;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

public class WalletUniqueVoucherAdapter extends RecyclerView.Adapter<WalletUniqueVoucherAdapter.VoucherHolder> {
    /**
     * Replaced, not copied, by setItems.
     */
    ArrayList<WalletUniqueVoucherModel> items = new ArrayList<>();
    private final LayoutInflater inflater;
    private Context context;
    private DisplayImageOptions imageOptions;

    public WalletUniqueVoucherAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.imageOptions = ImageLoaderManager.getInstance().buildDisplayOptions();
    }

    public void setItems(ArrayList<WalletUniqueVoucherModel> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public VoucherHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.mini_card_wallet_with_logo, parent, false);
        return new VoucherHolder(view);
    }

    public void onBindViewHolder(VoucherHolder holder, int position) {
        WalletUniqueVoucherModel voucher = items.get(position);
        ImageLoaderManager.getImageLoader().displayImage(voucher.getLogoUrl(), holder.logo, imageOptions);
        try {
            // A value Color.parseColor rejects throws; the catch prints it and the background is
            // not changed.
            holder.cardBackground.setBackgroundColor(Color.parseColor(voucher.getBackground()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // All three wrappers are hidden first, then exactly one is shown, so a recycled card never
        // shows two labels.
        holder.carparkWrap.setVisibility(View.GONE);
        holder.productWrap.setVisibility(View.GONE);
        holder.cashWrap.setVisibility(View.GONE);
        if (getItemViewType(position) == 1) {
            holder.carparkWrap.setVisibility(View.VISIBLE);
            ((TextView) holder.carparkWrap.findViewById(R.id.card_text_carpark)).setText(voucher.getVoucherName());
        } else if (getItemViewType(position) == 0) {
            holder.cashWrap.setVisibility(View.VISIBLE);
            ((TextView) holder.cashWrap.findViewById(R.id.card_text_cash)).setText(String.format("%s", (int) voucher.getDenomination()));
        } else {
            holder.productWrap.setVisibility(View.VISIBLE);
            ((TextView) holder.productWrap.findViewById(R.id.card_text_product)).setText(voucher.getVoucherName());
        }
    }

    // 0 = cash, 1 = car park, 2 = product
    @Override
    public int getItemViewType(int position) {
        // The comparison ignores case, so "cash" or "CASH" gives 0 and "carpark" gives 1. Any
        // other type, including one that is only similar, gives 2. getType must not be null.
        return items.get(position).getType().equalsIgnoreCase("Cash") ? 0 : items.get(position).getType().equalsIgnoreCase("CarPark") ? 1 : 2;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class VoucherHolder extends RecyclerView.ViewHolder {
        View cardBackground;
        ImageView logo;
        View productWrap, carparkWrap, cashWrap;

        public VoucherHolder(View itemView) {
            super(itemView);
            cardBackground = itemView.findViewById(R.id.card_background);
            logo = (ImageView) itemView.findViewById(R.id.card_logo);
            productWrap = itemView.findViewById(R.id.wrap_product);
            carparkWrap = itemView.findViewById(R.id.wrap_carpark);
            cashWrap = itemView.findViewById(R.id.wrap_cash);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, WalletUseVoucherActivity.class);
                    Bundle bundle = new Bundle();
                    // The whole voucher is passed as a Serializable under "bundle_cash_voucher"
                    // for every type, not only cash. The position is read at tap time.
                    bundle.putSerializable("bundle_cash_voucher", items.get(getAdapterPosition()));
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
        }
    }
}
