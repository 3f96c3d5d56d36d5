/*
 * Shows the popup ads held by the popup manager in a pager. It leaves out ads whose ids are in the
 * encrypted skip list and once-daily ads whose stored stamp has not yet passed, and it finishes at
 * once when none remain. Tapping an item stamps every once-daily popup with the start of the next
 * day, stores that list encrypted under "cache_daily" and closes the screen. Back press does not
 * dismiss it.
 */
package com.obrefen.vaap.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obrefen.vaap.adapter.PopupAdsPagerAdapter;
import com.obrefen.vaap.listener.ItemClickListener;
import com.obrefen.vaap.util2.EncryptedCache;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.PopupManager;
import com.obrefen.vaap.model.popup.PopupSingleModel;

import java.util.ArrayList;
import java.util.Calendar;

import me.relex.circleindicator.CircleIndicator;

import sg.com.wind.vaap_gwc.R;

/**
 * Displays advertisements in a popup
 */
public class PopupAdsActivity extends BaseActivity {

    private ViewPager viewPager;
    private CircleIndicator indicator;
    private PopupAdsPagerAdapter popupAdapter;
    /**
     * Ids decoded from JSON in the encrypted "cache_ads_skip" entry; after onCreate it is never
     * null, and it is empty when the entry is missing or parses to null.
     */
    private ArrayList<Integer> skipAdIds;
    private ArrayList<PopupSingleModel> popupModels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_popup_ads);

        // create a list of ad ids from the cache that should be skipped
        String adsList = EncryptedCache.getInstance().decrypt(
                CacheManager.getInstance().getCache().get("cache_ads_skip"));
        if (adsList != null) {
            skipAdIds = new Gson().fromJson(adsList, new TypeToken<ArrayList<Integer>>() {
            }.getType());
        }
        if (skipAdIds == null) {
            skipAdIds = new ArrayList<>();
        }

        indicator = (CircleIndicator) findViewById(R.id.indicator);
        // find the ViewPager Layout and set the adapter
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        popupAdapter = new PopupAdsPagerAdapter(this);
        // A shallow clone, so the filtering below removes entries only from this copy while the
        // model objects stay shared.
        popupModels = (ArrayList<PopupSingleModel>) PopupManager.getInstance().popups.clone();

        // remove popups which were shown today already
        removeShownPopups();

        popupAdapter.setListener(new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                stampDailyPopups();
                closePopups();
            }
        });

        setupPager();
    }

    /**
     * Stores the popups with once-daily ones stamped to the start of the next day
     */
    private void stampDailyPopups() {
        // Stamps a fresh shallow clone of the manager's list, not the filtered one, so every
        // once-daily popup is stamped, including ones that were skipped. setTimestamp changes the
        // shared model objects themselves.
        ArrayList<PopupSingleModel> dailyAdsPopups = (ArrayList<PopupSingleModel>)
                PopupManager.getInstance().popups.clone();

        Calendar calendar;
        for (PopupSingleModel model : dailyAdsPopups) {
            if (model.is_once_daily()) {
                //add a day
                calendar = Calendar.getInstance();
                // Tomorrow at 00:00:00 local time; milliseconds are not reset, so the stamp keeps
                // the current millisecond part.
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                model.setTimestamp(calendar.getTimeInMillis());
            }
        }
        // Overwrites the whole daily entry on each tap, so stamps for popups no longer in the
        // manager's list are dropped.
        CacheManager.getInstance().getCache().put("cache_daily",
                EncryptedCache.getInstance().encrypt(new Gson().toJson(dailyAdsPopups)));
    }

    /**
     * Removes popups which are marked to be skipped or which are once-daily
     * and have been shown already today; closes when none are left
     */
    private void removeShownPopups() {
        // For each skip id, removes the first popup with that id. The break stops after one match,
        // so the element shifted into index j is never skipped. Skip ids [5] over popup ids [3, 5,
        // 7] remove index 1 and leave [3, 7].
        for (int i = 0; i < skipAdIds.size(); i++) {
            for (int j = 0; j < popupModels.size(); j++) {
                if (skipAdIds.get(i) == popupModels.get(j).getId()) {
                    popupModels.remove(j);
                    break;
                }
            }
        }
        ArrayList<PopupSingleModel> scheduledDailyAds = null;
        String dailyAdsJson = EncryptedCache.getInstance().decrypt(
                CacheManager.getInstance().getCache().get("cache_daily"));
        // A missing or empty daily entry means no popup has been stamped yet, so only the skip
        // filter applies.
        if (dailyAdsJson != null && dailyAdsJson.length() > 0) {
            scheduledDailyAds = new Gson().fromJson(dailyAdsJson, new TypeToken<ArrayList<PopupSingleModel>>() {
            }.getType());
            if (scheduledDailyAds != null && !scheduledDailyAds.isEmpty()) {
                for (int i = 0; i < scheduledDailyAds.size(); i++) {
                    for (int j = 0; j < popupModels.size(); j++) {
                        // current timestamp < saved timestamp; id == id
                        if (scheduledDailyAds.get(i).is_once_daily()
                                && System.currentTimeMillis() < scheduledDailyAds.get(i).getTimestamp()
                                && scheduledDailyAds.get(i).getId() == popupModels.get(j).getId()) {
                            popupModels.remove(j);
                            break;
                        }
                    }
                }
            }
        }

        // finish only schedules the close, so onCreate carries on and setupPager then returns
        // early on the empty list.
        if (popupModels.isEmpty()) {
            finish();
        }
    }

    /**
     * Sets up the pager to show the list of popups
     */
    private void setupPager() {
        // When the filtered list is empty, no adapter is ever attached.
        if (popupModels == null || popupModels.isEmpty()) {
            return;
        }

        viewPager.setAdapter(popupAdapter);
        popupAdapter.setData(popupModels, skipAdIds, indicator, viewPager);

        // Bound after the data is set, so the indicator counts the filled adapter's pages.
        indicator.setViewPager(viewPager);
    }

    /**
     * Closes the popups
     */
    private void closePopups() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // back press is ignored
    }
}
