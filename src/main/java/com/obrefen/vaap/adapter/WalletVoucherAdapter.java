/*
 * Shows wallet vouchers as small cards, each with a logo, a background color from the voucher data
 * and the voucher name. Every card is drawn in the product style, because the carpark and cash
 * sections are hidden on each bind. setVouchers replaces the list and redraws.
 */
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
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.model.wallet.WalletUniqueVoucherModel;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

public class WalletVoucherAdapter extends RecyclerView.Adapter<WalletVoucherAdapter.WalletVoucherViewHolder> {
    /**
     * The inflater is built once from the constructor's context and reused for every row.
     */
    private final LayoutInflater inflater;
    private Context context;
    private DisplayImageOptions imageOptions;

    public WalletVoucherAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        imageOptions = ImageLoaderManager.getInstance().buildDisplayOptions();
    }

    /**
     * Starts empty, so the list shows no cards before setVouchers.
     */
    ArrayList<WalletUniqueVoucherModel> vouchers = new ArrayList<WalletUniqueVoucherModel>();

    public void setVouchers(ArrayList<WalletUniqueVoucherModel> vouchers) {
        // The list is kept by reference, so later changes to the caller's list show on the next
        // redraw.
        this.vouchers = vouchers;
        notifyDataSetChanged();
    }

    @Override
    public WalletVoucherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.mini_card_wallet_with_logo, parent, false);
        return new WalletVoucherViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WalletVoucherViewHolder holder, int position) {
        WalletUniqueVoucherModel model = vouchers.get(position);

        try {
            ImageLoaderManager.getImageLoader().displayImage(model.getLogoUrl(), holder.logo, imageOptions);

            try {
                // Color.parseColor takes strings like "#RRGGBB" or "#AARRGGBB". A bad or missing
                // value throws and is printed by this inner catch. The card then keeps its
                // previous background while the rest of the bind goes on.
                holder.cardBackground.setBackgroundColor(Color.parseColor(model.getBackground()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // All three sections are hidden and then the product section is shown, so only the
            // product section is ever visible.
            holder.carparkWrap.setVisibility(View.GONE);
            holder.productWrap.setVisibility(View.GONE);
            holder.cashWrap.setVisibility(View.GONE);

            holder.productWrap.setVisibility(View.VISIBLE);
            // The product text view is looked up inside productWrap on every bind instead of being
            // kept in the holder.
            TextView cardProductText = (TextView) holder.productWrap.findViewById(R.id.card_text_product);
            cardProductText.setText(model.getVoucherName());
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return vouchers.size();
    }

    class WalletVoucherViewHolder extends RecyclerView.ViewHolder {
        View cardBackground;
        ImageView logo;

        View productWrap;
        View carparkWrap;
        View cashWrap;

        public WalletVoucherViewHolder(View itemView) {
            super(itemView);

            cardBackground = itemView.findViewById(R.id.card_background);
            logo = (ImageView) itemView.findViewById(R.id.card_logo);

            productWrap = itemView.findViewById(R.id.wrap_product);
            carparkWrap = itemView.findViewById(R.id.wrap_carpark);
            cashWrap = itemView.findViewById(R.id.wrap_cash);
        }
    }
}
