/*
 * Backs a tab strip in which only the tab views matter: getCount follows the tab titles and every
 * page is a new, empty Fragment. Each tab's custom view comes from getDotView, which fills in the
 * title and keeps the view in dotViews under its position, and selectDot later walks those kept
 * views to show one dot. The voucher list is set apart from the tabs and read by the same index,
 * so both lists must stay in step.
 */
package com.obrefen.vaap.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obrefen.vaap.model.wallet.WalletUniqueVoucherModel;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

/**
 * Tabs of the voucher overview, one per denomination or type. Each tab has a title and a dot that
 * marks the selected tab, and the first voucher of the tab at the same index. The overview shows
 * the vouchers in its own list, so the pages themselves stay empty.
 */
public class WalletVoucherTypePagerAdapter extends FragmentPagerAdapter {
    private final LayoutInflater inflater;
    private ArrayList<String> tabs;
    /**
     * Starts empty, so getVoucher before setVouchers throws IndexOutOfBoundsException.
     */
    private ArrayList<WalletUniqueVoucherModel> vouchers = new ArrayList<>();
    /**
     * Tab views by position; a second getDotView for a position replaces the view kept for it.
     */
    private SparseArray<View> dotViews = new SparseArray<>();

    public WalletVoucherTypePagerAdapter(Context context, FragmentManager fragmentManager, ArrayList<String> tabs) {
        super(fragmentManager);
        this.inflater = LayoutInflater.from(context);
        this.tabs = tabs;
    }

    /**
     * One voucher per tab, in tab order.
     */
    public void setVouchers(ArrayList<WalletUniqueVoucherModel> vouchers) {
        this.vouchers = vouchers;
    }

    public WalletUniqueVoucherModel getVoucher(int position) {
        return vouchers.get(position);
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        return new Fragment();
    }

    /**
     * The tab's custom view. It is kept so selectDot can mark it later.
     */
    public View getDotView(int position) {
        // Inflated with no parent, so the layout root's own layout_ attributes are not applied
        // here.
        View view = inflater.inflate(R.layout.item_gwc_tab_dot, null);
        ((TextView) view.findViewById(R.id.tv_tab_title)).setText(tabs.get(position));
        dotViews.put(position, view);
        return view;
    }

    /**
     * Shows the dot of the tab at position and hides the others.
     */
    public void selectDot(int position) {
        // Only positions made through getDotView are visited; before any exist, nothing changes.
        for (int i = 0; i < dotViews.size(); i++) {
            dotViews.valueAt(i).findViewById(R.id.view_dot)
                    .setVisibility(dotViews.keyAt(i) == position ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
