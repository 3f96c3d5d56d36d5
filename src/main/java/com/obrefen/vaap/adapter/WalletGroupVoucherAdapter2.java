/*
 * Lists voucher groups as mini cards inside a car park row layout. Each card shows the group logo
 * plus the name and background colour of the group's first voucher, and a second card appears
 * behind it when the group holds two or more vouchers. Tapping a card sets
 * MainApplication.selectedWalletGroup and opens the car park voucher overview. The intent carries
 * an empty bundle, so the group is passed only through that static field.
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
import com.obrefen.vaap.MainApplication;
import com.obrefen.vaap.activity.WalletCarparkVoucherOverviewActivity;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.model.wallet.WalletGroupVoucherModel;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

public class WalletGroupVoucherAdapter2 extends RecyclerView.Adapter<WalletGroupVoucherAdapter2.GroupVoucherHolder> {
    /**
     * Replaced, not copied, by setItems.
     */
    ArrayList<WalletGroupVoucherModel> items = new ArrayList<>();
    private final LayoutInflater inflater;
    private Context context;
    private DisplayImageOptions imageOptions;

    public WalletGroupVoucherAdapter2(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.imageOptions = ImageLoaderManager.getInstance().buildDisplayOptions();
    }

    public void setItems(ArrayList<WalletGroupVoucherModel> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public GroupVoucherHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_nearby_car_park, parent, false);
        return new GroupVoucherHolder(view);
    }

    public void onBindViewHolder(GroupVoucherHolder holder, int position) {
        WalletGroupVoucherModel voucher = items.get(position);
        ImageLoaderManager.getImageLoader().displayImage(voucher.getLogoUrl(), holder.logo, imageOptions);

        // All three wrappers are hidden first so a recycled holder shows only what this group
        // needs. Only carparkWrap is ever shown again here.
        holder.carparkWrap.setVisibility(View.GONE);
        holder.productWrap.setVisibility(View.GONE);
        holder.cashWrap.setVisibility(View.GONE);
        // Two or more vouchers also show the card stacked behind
        if(voucher.getVoucherUniqueList().size()>=2){
            holder.carparkWrap.setVisibility(View.VISIBLE);
            ((TextView) holder.carparkWrap.findViewById(R.id.card_text_carpark)).setText(voucher.getVoucherUniqueList().get(0).getVoucherName());
            try {
                // Color.parseColor takes "#RRGGBB" or "#AARRGGBB". Any other value throws
                // IllegalArgumentException, which the catch prints, and the rest of the try block
                // is skipped.
                holder.cardBackground.setBackgroundColor(Color.parseColor(voucher.getVoucherUniqueList().get(0).getBackground()));
                holder.behindCardBackground.setVisibility(View.VISIBLE);
                // The behind card uses the same first-voucher colour as the front card.
                holder.behindCardBackground.setBackgroundColor(Color.parseColor(voucher.getVoucherUniqueList().get(0).getBackground()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(voucher.getVoucherUniqueList().size()>=1){
            holder.carparkWrap.setVisibility(View.VISIBLE);
            ((TextView) holder.carparkWrap.findViewById(R.id.card_text_carpark)).setText(voucher.getVoucherUniqueList().get(0).getVoucherName());
            try {
                holder.cardBackground.setBackgroundColor(Color.parseColor(voucher.getVoucherUniqueList().get(0).getBackground()));
                holder.behindCardBackground.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class GroupVoucherHolder extends RecyclerView.ViewHolder {
        View cardBackground, behindCardBackground;
        ImageView logo;
        View productWrap, carparkWrap, cashWrap;

        public GroupVoucherHolder(View itemView) {
            super(itemView);
            View cardView = itemView.findViewById(R.id.mini_card_view);
            // Both cards use the id card_background, so each lookup is scoped to its own parent
            // card view.
            behindCardBackground = itemView.findViewById(R.id.mini_card_view_behind).findViewById(R.id.card_background);
            cardBackground = cardView.findViewById(R.id.card_background);
            logo = (ImageView) cardView.findViewById(R.id.card_logo);
            productWrap = cardView.findViewById(R.id.wrap_product);
            carparkWrap = cardView.findViewById(R.id.wrap_carpark);
            cashWrap = cardView.findViewById(R.id.wrap_cash);

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, WalletCarparkVoucherOverviewActivity.class);
                    Bundle bundle = new Bundle();
                    // Takes the group at the holder's position at tap time.
                    MainApplication.selectedWalletGroup = items.get(getAdapterPosition());
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
        }
    }


}
