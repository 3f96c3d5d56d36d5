/*
 * Feeds a pager three fixed screens (malls, events, offers) and builds one custom tab view per
 * title. The constructor fills both lists, so later calls only read them. getCount comes from the
 * tab views, so the pager's page count equals the title count. getItem reads the three-item
 * fragment list, so only positions 0 to 2 are served and titles must be given in the same order as
 * the fragments.
 */
package com.obrefen.vaap.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obrefen.vaap.fragment.EventsFragment;
import com.obrefen.vaap.fragment.MallsFragment;
import com.obrefen.vaap.fragment.OffersFragment;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

public class HomeTabAdapter extends FragmentPagerAdapter {

    private ArrayList<View> tabViews;
    private ArrayList<Fragment> fragments;
    private ArrayList<String> tabTitles;

    private Context context;

    public HomeTabAdapter(Context context, FragmentManager fm, ArrayList<String> tabTitles) {
        super(fm);

        this.context = context;
        tabViews = new ArrayList<>();
        this.tabTitles = tabTitles;

        //init fragments for tab items
        fragments = new ArrayList<>();
        fragments.add(new MallsFragment());
        fragments.add(new EventsFragment());
        fragments.add(new OffersFragment());

        //create tab item views
        for (int i=0; i<tabTitles.size(); i++){
            // Passing a null parent inflates the tab view on its own, so the tab layout that later
            // receives it through getTabView supplies its size.
            View tabView = LayoutInflater.from(context).inflate(R.layout.list_item_mall_home_tab, null);
            ((TextView)tabView.findViewById(R.id.tv_title)).setText(this.tabTitles.get(i));
            tabViews.add(tabView);
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return tabViews.size();
    }

    /**
     * Gives the prebuilt view for a tab. Each call returns the same instance, so a view belongs to
     * one tab at a time.
     */
    public View getTabView(int position){
        return tabViews.get(position);
    }
}
