/*
 * Builds the home screen as a three-page tab pager (malls, events and offers) with custom tab
 * views, and wires the location and search buttons to other activities. It asks LocationManager2
 * for a location and hands the result to every page fragment. It asks again each time the activity
 * restarts. Location updates are paused in onPause and stopped in onStop, so the pages rely on
 * that fresh request after a return.
 */
package com.obrefen.vaap.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.obrefen.vaap.adapter.HomeTabAdapter;
import com.obrefen.vaap.listener.LocationCallback;
import com.obrefen.vaap.fragment.BaseMallFragment;
import com.obrefen.vaap.manager.LocationManager2;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

public class MallHomeActivity extends BaseActivity
{
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private ImageView locationButton;
    private ImageView searchButton;

    private HomeTabAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        locationButton = (ImageView) findViewById(R.id.iv_location);
        searchButton = (ImageView) findViewById(R.id.iv_search);

        ArrayList<String> titles = new ArrayList<>();
        titles.add(getString(R.string.malls));
        titles.add(getString(R.string.events));
        titles.add(getString(R.string.offers));

        // The order of titles fixes the page indices: 0 malls, 1 events, 2 offers. The search
        // button passes one of these indices on.
        pagerAdapter = new HomeTabAdapter(this, getSupportFragmentManager(), titles);
        viewPager.setAdapter(pagerAdapter);

        // setupWithViewPager creates one tab per adapter page, so the tabs exist and can be
        // counted only after this call.
        tabLayout.setupWithViewPager(viewPager);

        // Three tabs and a limit of 3 keep every page's fragment alive, so each can receive the
        // location set in requestLocationForPages.
        viewPager.setOffscreenPageLimit(3);

        // The custom views must be set after setupWithViewPager, because that call creates new
        // tabs and would replace views set earlier.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(pagerAdapter.getTabView(i));
        }

        locationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setClass(MallHomeActivity.this, MallsMapActivity.class);
                startActivity(intent);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setClass(MallHomeActivity.this, SearchMallActivity.class);
                Bundle bundle = new Bundle();
                // The index of the page on show goes to the search screen, for example 2 when the
                // offers tab is open.
                bundle.putInt("BUNDLE_MALL_SELECTED", viewPager.getCurrentItem());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        requestLocationForPages();
    }

    private void requestLocationForPages()
    {
        // Called from onCreate and again from onRestart. Each call registers a new callback for
        // one location result.
        LocationManager2
                .getInstance()
                .requestLocation(this, null, false, new LocationCallback()
                {
                    @Override
                    public void onLocationReceived(Location location)
                    {
                        // The same Location goes to each page from 0 to getCount()-1. The cast
                        // needs every item the adapter returns to be a BaseMallFragment, or it
                        // throws ClassCastException.
                        for (int i = 0; i < pagerAdapter.getCount(); i++) {
                            BaseMallFragment fragment = (BaseMallFragment) pagerAdapter.getItem(i);
                            fragment.setLocation(location);
                        }
                    }
                });
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
        // onStop let the location go, so a return asks again and the pages reload for it.
        requestLocationForPages();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with the stop in onStop. Both act on the shared LocationManager2 singleton, which
        // the map screen also uses.
        LocationManager2.getInstance().pauseLocationUpdates();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        LocationManager2.getInstance().stopLocationUpdates();
    }
}
