/*
 * Binds wallet voucher groups as cards showing a logo, a background colour, the group name and a
 * line with the count and value. The list is held by reference. A row tap hands the tapped group
 * to the voucher overview screen through the static MainApplication.selectedWalletGroup, then
 * starts that screen.
 */
package com.obrefen.vaap.adapter;

import android.content.Context;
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
import com.obrefen.vaap.MainApplication;
import com.obrefen.vaap.activity.WalletVoucherOverviewActivity;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.model.wallet.WalletGroupVoucherModel;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

/**
 * List of the wallet's voucher groups. Tapping a group opens the voucher overview for it. The car
 * park groups have their own list, WalletGroupVoucherAdapter2.
 */
public class WalletGroupVoucherAdapter extends RecyclerView.Adapter<WalletGroupVoucherAdapter.GroupVoucherHolder> {
    /**
     * Package-visible and starts empty; setGroups replaces it as a whole.
     */
    ArrayList<WalletGroupVoucherModel> items = new ArrayList<>();
    private final LayoutInflater inflater;
    private Context context;
    private DisplayImageOptions imageOptions;

    public WalletGroupVoucherAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.imageOptions = ImageLoaderManager.getInstance().buildDisplayOptions();
    }

    /**
     * Keeps the caller's list itself rather than a copy, then rebinds every row.
     */
    public void setGroups(ArrayList<WalletGroupVoucherModel> groups) {
        // The list must not be null, because getItemCount reads its size.
        this.items = groups;
        this.notifyDataSetChanged();
    }

    @Override
    public GroupVoucherHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_gwc_wallet_group, parent, false);
        return new GroupVoucherHolder(view);
    }

    @Override
    public void onBindViewHolder(GroupVoucherHolder holder, int position) {
        WalletGroupVoucherModel group = items.get(position);
        ImageLoaderManager.getImageLoader().displayImage(group.getLogoUrl(), holder.logo, imageOptions);
        // A malformed colour string is logged, and the card keeps its previous colour.
        try {
            holder.cardBackground.setBackgroundColor(Color.parseColor(group.getBackground()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A group may mix voucher types, so its card shows the group's name in the product text,
        // the only text the card layout shows by default.
        holder.nameText.setText(group.getName());
        // Count and value go in as strings: 3 vouchers worth 150.5 fill the two slots with "3" and
        // "150.5", and a value of 1500 shows as "1,500".
        holder.countText.setText(String.format(context.getString(R.string.wallet_all_vouchers_count),
                String.valueOf(group.getVoucherCount()), AppConstants.priceFormat.format(group.getVouchersValue())));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class GroupVoucherHolder extends RecyclerView.ViewHolder {
        View cardBackground;
        ImageView logo;
        TextView nameText, countText;

        public GroupVoucherHolder(View itemView) {
            super(itemView);
            cardBackground = itemView.findViewById(R.id.card_background);
            logo = (ImageView) itemView.findViewById(R.id.card_logo);
            nameText = (TextView) itemView.findViewById(R.id.card_text_product);
            countText = (TextView) itemView.findViewById(R.id.tv_count);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The overview reads the group from MainApplication.selectedWalletGroup, so it
                    // is set before the start.
                    MainApplication.selectedWalletGroup = items.get(getAdapterPosition());
                    // The intent carries no extras, so the static field is the only hand-off to
                    // the overview.
                    context.startActivity(new Intent(context, WalletVoucherOverviewActivity.class));
                }
            });
        }
    }
}
