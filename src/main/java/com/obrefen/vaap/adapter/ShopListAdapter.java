/*
 * Displays shops in a RecyclerView, one row per shop with its name and unit number, opening hours
 * and contact number. A tap on the row or on the phone icon opens the dialer with that shop's
 * number. The list starts empty, and setShops swaps in a new list and refreshes every row.
 * RecyclerView calls onCreateViewHolder and onBindViewHolder, which hand off to newHolder and
 * bindShop. The holder's click handlers read whichever list the enclosing adapter holds at the
 * moment of the tap.
 */
package com.obrefen.vaap.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.model.mall.MallShopModel;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

public class ShopListAdapter extends RecyclerView.Adapter<ShopListAdapter.ShopViewHolder> {

    private Context context;
    /**
     * The list passed to setShops is kept as it is, and both binding and the holders' click
     * handlers index into it by adapter position.
     */
    private ArrayList<MallShopModel> shops;
    private DisplayImageOptions imageOptions;

    public ShopListAdapter (Context context) {
        this.context = context;
        shops = new ArrayList<>();
        imageOptions = ImageLoaderManager.getInstance().buildDisplayOptions();
    }

    @Override
    public ShopListAdapter.ShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newHolder (parent, viewType);
    }

    @Override
    public void onBindViewHolder(ShopListAdapter.ShopViewHolder holder, int position) {
        bindShop(holder, position);
    }

    public ShopViewHolder newHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row layout params from the parent,
        // while RecyclerView itself attaches the view.
        View v = LayoutInflater.from (parent.getContext()).inflate (R.layout.list_item_store, parent, false);
        return new ShopViewHolder(v);
    }

    public void bindShop (ShopListAdapter.ShopViewHolder holder, int position) {
        MallShopModel mallShopModel = shops.get(position);

        // Name and unit number are combined as "name (unit)", so a shop "Cafe" at unit "#01-02"
        // shows "Cafe (#01-02)".
        holder.nameText.setText(String.format("%s (%s)", mallShopModel.getName(), mallShopModel.getUnit_number()));
        holder.hoursText.setText(mallShopModel.getOpening_hours());
        holder.phoneText.setText(mallShopModel.getContact_number());

        // Hours are hidden when empty or a lone "-". Both branches set visibility because views
        // are recycled, so a row never keeps the state of the shop it showed before.
        if (mallShopModel.getOpening_hours().length() > 0 && !mallShopModel.getOpening_hours().equalsIgnoreCase("-")) {
            holder.hoursText.setVisibility(View.VISIBLE);
        } else {
            holder.hoursText.setVisibility(View.GONE);
        }

        // The whole phone area, icon included, is hidden when the number is empty.
        if (mallShopModel.getContact_number().length() > 0) {
            holder.phoneWrap.setVisibility(View.VISIBLE);
        } else {
            holder.phoneWrap.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return shops.size();
    }

    /**
     * Every row is refreshed, since the new list may differ at any position.
     */
    public void setShops(ArrayList<MallShopModel> shops) {
        this.shops = shops;
        notifyDataSetChanged();
    }

    class ShopViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;
        private TextView hoursText;
        private ImageView phoneIcon;
        private TextView phoneText;
        private View phoneWrap;

        public ShopViewHolder (View v) {
            super(v);
            nameText = (TextView) v.findViewById (R.id.tv_title);
            hoursText = (TextView) v.findViewById (R.id.tv_time);
            phoneIcon = (ImageView) v.findViewById (R.id.iv_phone);
            phoneText = (TextView) v.findViewById (R.id.tv_phone);
            phoneWrap = v.findViewById (R.id.wrap_phone);

            phoneIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the row's position at tap time rather than the
                    // position it was bound at.
                    String contactNumber = shops.get(getAdapterPosition()).getContact_number();
                    if (contactNumber != null && contactNumber.length() > 0) {
                        // ACTION_DIAL with a tel: URI opens the dialer prefilled with the number
                        // without placing the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", contactNumber, null));
                        context.startActivity(intent);
                    }
                }
            });

            // A tap anywhere on the row does the same as a tap on the phone icon.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String contactNumber = shops.get(getAdapterPosition()).getContact_number();
                    if (contactNumber != null && contactNumber.length() > 0) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", contactNumber, null));
                        context.startActivity(intent);
                    }
                }
            });
        }
    }
}
