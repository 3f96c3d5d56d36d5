/*
 * Builds a side menu from one list that holds a header row, menu rows and divider rows, where each
 * element's class decides its row's view type. The header shows login state, user name, avatar and
 * a voucher or member-ID line read from an encrypted wallet cache. Menu rows show a title and an
 * icon, and are highlighted when their menu type equals selectedMenu. setUserName and
 * setSelectedMenu redraw every row, while setMemberId and setAvatarUrl only store values for the
 * next bind. Taps on menu rows go to the ItemClickListener with the row's position.
 */
package com.obrefen.vaap.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obrefen.vaap.AppConfig;
import com.obrefen.vaap.AppConstants;
import com.obrefen.vaap.util2.EncryptedCache;
import com.obrefen.vaap.enumerator.Country;
import com.obrefen.vaap.enumerator.SideMenu;
import com.obrefen.vaap.listener.ItemClickListener;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.model.sidemenu.DividerModel;
import com.obrefen.vaap.model.sidemenu.HeaderModel;
import com.obrefen.vaap.model.sidemenu.SideMenuModel;
import com.obrefen.vaap.model.wallet.WalletModel;
import com.obrefen.vaap.util.AppUtil;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

public class SideMenuAdapter extends RecyclerView.Adapter<SideMenuAdapter.SideMenuViewHolder> {
    /**
     * Starts as NONE, so before setSelectedMenu any item whose own type is NONE is drawn
     * highlighted.
     */
    private SideMenu selectedMenu = SideMenu.NONE;
    private ArrayList<SideMenuModel> items;
    private ItemClickListener listener;

    /**
     * View types are passed to RecyclerView as ordinals: HEADER 0, ITEM 1, DIVIDER 2. Both
     * creation and lookup use ordinal(), so the two sides stay in step if the order changes.
     */
    enum ViewType {
        HEADER, ITEM, DIVIDER
    }

    // header part
    private String userName;
    private String memberId;
    private String avatarUrl = null;
    private String voucherSummary;
    private DisplayImageOptions imageOptions;

    /**
     * The HeaderModel is inserted at index 0 of the given list itself. The caller's list grows by
     * one, and every caller item moves up one position.
     */
    public SideMenuAdapter(ArrayList<SideMenuModel> items) {
        this.items = items;
        this.items.add(0, new HeaderModel());
        imageOptions = ImageLoaderManager.getInstance().buildDisplayOptions();
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void setUserName(String userName) {
        this.userName = userName;
        notifyDataSetChanged();
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    @Override
    public SideMenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SideMenuViewHolder vh;
        // The last branch inflates the divider layout both for DIVIDER and for any other view
        // type.
        if (viewType == ViewType.ITEM.ordinal()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row, parent, false);
            vh = new SideMenuViewHolder(view, viewType);
        } else if (viewType == ViewType.HEADER.ordinal()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false);
            vh = new SideMenuViewHolder(view, viewType);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.divider, parent, false);
            vh = new SideMenuViewHolder(view, viewType);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(SideMenuViewHolder holder, int position) {
        // Row kind comes from the element's class, not from its index, so a HeaderModel or
        // DividerModel works at any position.
        if (isItemPosition(position)) {
            holder.titleText.setText(items.get(position).getTitle());
            holder.icon.setBackgroundResource(0);
            // Selected rows get colorPrimaryDark text and the highlighted icon, and other rows get
            // secondary_grey text and the normal icon. Both branches set both values, so a
            // recycled row is fully reset.
            if (getSideMenuType(position) == selectedMenu) {
                holder.titleText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                        R.color.colorPrimaryDark));
                holder.icon.setBackgroundResource(items.get(position).getHighlightedIcon());
            } else {
                holder.titleText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                        R.color.secondary_grey));
                holder.icon.setBackgroundResource(items.get(position).getIcon());
            }
        } else if (isHeaderPosition(position)) {
            // Only header layouts that contain the non-login view get the login toggle. When
            // logged in, the login view shows and the non-login view hides; when logged out, it is
            // the reverse.
            if (holder.nonLoginView != null) {
                holder.nonLoginView.setVisibility(AppUtil.isLoggedIn() ? View.GONE
                        : View.VISIBLE);
                holder.loginView.setVisibility(AppUtil.isLoggedIn() ? View.VISIBLE
                        : View.GONE);
            }
            holder.nameText.setText(userName);
            holder.voucherText.setText(voucherSummary);

            // With no avatar URL the image view is left as it was.
            if (avatarUrl != null) {
                ImageLoaderManager.getImageLoader().displayImage(this.avatarUrl, holder.icon, imageOptions);
            }

            // The wallet JSON comes from the "cache_wallet" entry of the shared cache after
            // decryption. A null or empty result skips the whole voucher and member-ID part and
            // leaves the voucherSummary text in place.
            String cache = EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCache()
                    .get("cache_wallet"));
            if (cache != null && cache.length() > 0) {
                WalletModel walletModel = (new Gson()).fromJson(cache, WalletModel.class);
                if (walletModel != null) {
                    Context context = holder.itemView.getContext();
                    // A count of 0 or 1 uses wallet_all_vouchers_count, and anything higher uses
                    // wallet_all_vouchers_count_more, so 3 vouchers picks the _more string. Both
                    // strings get the count and the value formatted by priceFormat.
                    if (walletModel.getData().getMemberVoucherCount() <= 1) {
                        String cost = AppConstants.priceFormat.format(walletModel.getData
                                ().getMemberVoucherValue());
                        holder.voucherText.setText(String.format(context.getString(R.string
                                .wallet_all_vouchers_count), walletModel
                                .getData().getMemberVoucherCount(), cost));
                    } else {
                        String cost = AppConstants.priceFormat.format(walletModel.getData()
                                .getMemberVoucherValue());
                        holder.voucherText.setText(String.format(context.getString(R.string
                                .wallet_all_vouchers_count_more), walletModel.getData()
                                .getMemberVoucherCount(), cost));
                    }
                }
                // This runs after the voucher text is set, even when the model is null. So with a
                // non-empty cache, GWC ends with "<member_id label>: <memberId>" in that view, and
                // other countries hide the view while keeping its space.
                if (AppConfig.defaultCountry == Country.GWC) {
                    holder.voucherText.setText(String.format("%s: %s", holder.itemView
                            .getContext().getString(R.string.member_id), memberId));
                } else {
                    holder.voucherText.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public void setSelectedMenu(SideMenu sideMenu) {
        selectedMenu = sideMenu;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Header and divider rows give NONE. An exception while reading, such as an index outside the
     * list, is printed and also gives NONE.
     */
    public SideMenu getSideMenuType(int position) {
        SideMenu sideMenu = SideMenu.NONE;
        try {
            if (isItemPosition(position)) {
                sideMenu = items.get(position).getSideMenuType();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sideMenu;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        if (isHeaderPosition(position)) {
            viewType = ViewType.HEADER.ordinal();
        } else if (isDividerPosition(position)) {
            viewType = ViewType.DIVIDER.ordinal();
        } else {
            viewType = ViewType.ITEM.ordinal();
        }
        return viewType;
    }

    private boolean isHeaderPosition(int position) {
        return items.get(position) instanceof HeaderModel;
    }

    private boolean isDividerPosition(int position) {
        return items.get(position) instanceof DividerModel;
    }

    /**
     * Anything that is neither a HeaderModel nor a DividerModel counts as a menu item.
     */
    private boolean isItemPosition(int position) {
        return !isDividerPosition(position) && !isHeaderPosition(position);
    }

    public class SideMenuViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        ImageView icon;

        // header part
        View nonLoginView;
        View loginView;
        TextView nameText;
        TextView voucherText;

        /**
         * Only the views for the given type are looked up, and the rest stay null. That is why
         * binding checks the row kind first and the header checks nonLoginView for null.
         */
        public SideMenuViewHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType == ViewType.ITEM.ordinal()) {
                titleText = (TextView) itemView.findViewById(R.id.rowText);
                icon = (ImageView) itemView.findViewById(R.id.rowIcon);
                itemView.setClickable(true);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onItemClick(getAdapterPosition());
                    }
                });
            } else if (viewType == ViewType.HEADER.ordinal()) {
                nonLoginView = itemView.findViewById(R.id.view_nonlogin);
                loginView = itemView.findViewById(R.id.view_login);
                nameText = (TextView) itemView.findViewById(R.id.name);
                voucherText = (TextView) itemView.findViewById(R.id.tv_voucher_number);
                icon = (ImageView) itemView.findViewById(R.id.iv_profile);
            }
        }
    }
}
