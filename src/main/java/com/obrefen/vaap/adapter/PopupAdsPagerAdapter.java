/*
 * Pages through popup ads in a ViewPager. Each page shows an image that opens its action link, a
 * close button, and a button that removes the popup and records its id in a saved skip list.
 * setData must supply the popups, the dismissed-id list, the pager and the circle indicator before
 * any dismissal. dismissPopup appends to that list, stores it encrypted in the cache and, once a
 * shrink animation ends, removes the popup and rebinds the indicator. The item click listener is
 * called both on close and when the last popup has gone.
 */
package com.obrefen.vaap.adapter;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obrefen.vaap.customtabs.CustomTabsHelper;
import com.obrefen.vaap.listener.ItemClickListener;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.FlurryLogManager;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.model.popup.PopupSingleModel;
import com.obrefen.vaap.util2.EncryptedCache;

import java.util.ArrayList;
import java.util.HashMap;

import me.relex.circleindicator.CircleIndicator;

import sg.com.wind.vaap_gwc.R;

public class PopupAdsPagerAdapter extends PagerAdapter {
    private Context context;
    private ArrayList<PopupSingleModel> popups;
    private ItemClickListener listener;
    /**
     * May be null. Dismissal then still removes the popup but records no id.
     */
    private ArrayList<Integer> dismissedIds;
    private CircleIndicator indicator;
    private ViewPager viewPager;
    private DisplayImageOptions imageOptions;

    public PopupAdsPagerAdapter(Context context) {
        this.context = context;
        this.popups = new ArrayList<>();
        this.imageOptions = ImageLoaderManager.getInstance().buildDisplayOptions();
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return popups.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final View layout = LayoutInflater.from(context).inflate(R.layout.layout_item_popup_ads, null, false);
        ViewGroup parentViewGroup = (ViewGroup) layout.getParent();
        if (parentViewGroup != null) {
            parentViewGroup.removeView(layout);
        }
        ImageView iv = (ImageView) layout.findViewById(R.id.iv_image);
        final PopupSingleModel model = popups.get(position);

        ImageLoaderManager.getImageLoader().displayImage(model.getPopup_img_url(), iv, imageOptions);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only popups with a non-empty action URL react to taps. The tap logs a
                // "POPUP_ADS" event carrying the popup's id, then opens the URL in a custom tab
                // with the primary-colour toolbar. The context must be an Activity for this cast
                // to succeed.
                if (popups.get(position).getPopup_action_url() != null && popups.get(position).getPopup_action_url().length() > 0) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("ADS_ID", popups.get(position).getFlurry_id());
                    FlurryLogManager.getInstance().logEventWithParams(context, "POPUP_ADS", params);
                    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().setToolbarColor(ContextCompat.getColor(context, R.color.colorPrimary)).build();
                    CustomTabsHelper.openCustomTab((Activity) context, customTabsIntent, Uri.parse(popups.get(position).getPopup_action_url()), new CustomTabsHelper.CustomTabsCallback() {
                        @Override
                        public void openUri(Activity activity, Uri uri) {
                            // Fallback used by the helper's callback: a plain ACTION_VIEW intent
                            // for the same URI.
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            context.startActivity(intent);
                        }
                    });
                }
            }
        });
        View btnClose = layout.findViewById(R.id.btn_close);
        View btnOff = layout.findViewById(R.id.btn_off);
        // Close only reports the page position to the listener. It neither removes the popup nor
        // saves anything.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
        btnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taken once: the page's position is stale as soon as its popup is dismissed.
                v.setOnClickListener(null);
                dismissPopup(layout, position);
            }
        });
        // Returning the same view that was added pairs with the identity check in
        // isViewFromObject.
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    // Always recreate pages so removed popups disappear
    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    private boolean containsId(int id) {
        boolean contains = false;
        // Linear search. get(i) returns an Integer, and comparing it with the int id unboxes it,
        // so this is a value comparison.
        for (int i = 0; i < dismissedIds.size(); i++) {
            if (dismissedIds.get(i) == id) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    // Remembers the popup as skipped, removes it and animates its view away
    private void dismissPopup(final View v, final int position) {
        // The popup is captured now, so the removal at animation end removes this object even if
        // positions have shifted in the meantime.
        final PopupSingleModel popup = popups.get(position);
        // The same id is never stored twice, and the cache is written only when the list actually
        // grows.
        if (dismissedIds != null && !containsId(popups.get(position).getId())) {
            dismissedIds.add(popups.get(position).getId());
            saveDismissed();
        }
        if (v != null) {
            // Shrinks the page to zero size over 200 ms. Removing the item waits for the end of
            // this animation.
            v.animate().scaleX(0f).scaleY(0f).setDuration(200).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The item leaves the list only when the 200 ms shrink animation ends, right
                    // before notifyDataSetChanged, so the pager's count matches it meanwhile.
                    popups.remove(popup);
                    notifyDataSetChanged();
                    // Rebinding the indicator makes its dot count match the shorter list.
                    indicator.setViewPager(viewPager);

                    // Fires only after the last popup is removed, with the dismissed page's
                    // position. For example, dismissing the only popup calls onItemClick(0).
                    if (popups.isEmpty() && listener != null) {
                        listener.onItemClick(position);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).start();
        }
    }

    private void saveDismissed() {
        // The whole id list is serialised, e.g. ids 3 and 7 become "[3,7]". It is then encrypted
        // and put in the cache under "cache_ads_skip".
        String json = new Gson().toJson(dismissedIds);
        CacheManager.getInstance().getCache().put("cache_ads_skip", EncryptedCache.getInstance().encrypt(json));
    }

    /**
     * All arguments are kept by reference. The popups list is later shrunk by dismissals, and
     * dismissedIds is appended to.
     */
    public void setData(ArrayList<PopupSingleModel> popups, ArrayList<Integer> dismissedIds, CircleIndicator indicator, ViewPager viewPager) {
        this.dismissedIds = dismissedIds;
        this.popups = popups;
        this.viewPager = viewPager;
        this.indicator = indicator;
        this.notifyDataSetChanged();
    }

}
