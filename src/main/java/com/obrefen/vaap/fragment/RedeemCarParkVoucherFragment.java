/*
 * Shows a full-screen overlay card for redeeming a set of car park vouchers against one of the
 * user's vehicles. onCreateView takes a snapshot of the activity's main content as the card
 * background, passes it through blurBitmap once the background view is measured, and wires card
 * expansion and overlay dismissal; onViewCreated then slides the card in. The voucher list must be
 * given through setVouchers before the view is created, since the adapter and swipe handling are
 * set up only when vouchers are present. On each resume the login status is read from the
 * encrypted credential cache and the vehicle IU list is fetched. Swiping a vehicle asks for
 * confirmation, then posts every voucher number with that vehicle's IU; after a successful
 * response and a 3-second delay the fragment removes itself and returns to DashboardActivity.
 */
package com.obrefen.vaap.fragment;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.obrefen.vaap.adapter.VehicleListAdapter;
import com.obrefen.vaap.activity.DashboardActivity;
import com.obrefen.vaap.listener.ItemClickListener;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.Navigator;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.model.redeem.UtilizeMultipleCouponModel;
import com.obrefen.vaap.model.redeem.VoucherNumberModel;
import com.obrefen.vaap.model.setting.VehicleIUsModel;
import com.obrefen.vaap.model.setting.VehicleModel;
import com.obrefen.vaap.model.wallet.WalletUniqueVoucherModel;
import com.obrefen.vaap.util2.EncryptedCache;
import com.obrefen.vaap.util2.VolleyErrorHandler;

import java.util.ArrayList;

import net.a.a.a.a_2;

import sg.com.wind.vaap_gwc.R;

public class RedeemCarParkVoucherFragment extends BaseFragment {

    /**
     * Set through setVouchers before onCreateView. All of them are redeemed together, and the
     * first one supplies the title.
     */
    private ArrayList<WalletUniqueVoucherModel> vouchers;

    /**
     * Toggled on every card tap and read each animation frame to choose between growing and
     * shrinking the lower container.
     */
    private boolean expanded;

    // remote object
    private LoginStatusModel loginStatus;
    /**
     * Null until the first vehicle response arrives. Until then, swipes on vehicles do nothing.
     */
    private VehicleIUsModel vehicleIus;

    // UI object
    private View mainContainer;
    private View upperContainer;
    private View lowerContainer;
    private ImageView overlay;
    private RecyclerView recyclerView;
    private ImageView cardBackground;
    private View loadingWrap;
    private CoordinatorLayout coordinatorLayout;
    private VehicleListAdapter adapter;
    /**
     * Refreshed from mainContainer on each animation frame, so the target height follows the
     * card's current size.
     */
    private float containerHeight;
    private TextView titleText;

    public RedeemCarParkVoucherFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_redeem_car_park, container, false);

        // Snapshot of the screen underneath, taken before this view is attached. The cache is read
        // before caching is turned off again. A screen not laid out yet (one the system re-creates)
        // has no cache, and then there is no snapshot.
        View content = getActivity().findViewById(R.id.main_content);
        content.setDrawingCacheEnabled(true);
        content.buildDrawingCache();
        // createBitmap makes a copy so that the snapshot survives when caching is switched off on
        // the next line.
        final Bitmap cardBitmap = content.getDrawingCache() == null ? null : Bitmap.createBitmap(content.getDrawingCache());
        content.setDrawingCacheEnabled(false);

        titleText = (TextView) view.findViewById(R.id.tv_title);

        loadingWrap = view.findViewById(R.id.wrap_loading);
        loadingWrap.setVisibility(View.GONE);

        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        // recyclerView
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // blurring card background image
        cardBackground = (ImageView) view.findViewById(R.id.card_background);
        // The unprocessed snapshot, or null, is shown first, until the pre-draw pass replaces it.
        cardBackground.setImageBitmap(cardBitmap);
        // blurBitmap needs the background view's measured size and position, which exist only
        // after layout. The listener removes itself first so the work runs just once; when there
        // is no snapshot, the background stays empty.
        cardBackground.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                cardBackground.getViewTreeObserver().removeOnPreDrawListener(this);
                if (cardBitmap != null) {
                    cardBackground.setImageBitmap(blurBitmap(cardBitmap, cardBackground));
                }
                return true;
            }
        });

        // expanding feature
        mainContainer = view.findViewById(R.id.main_container);
        upperContainer = view.findViewById(R.id.upper_container);
        lowerContainer = view.findViewById(R.id.lower_container);

        expanded = false;
        mainContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipped before the animation is built, so applyTransformation sees the new
                // state. A tap during a running animation starts a new one from the current state.
                expanded = !expanded;
                Animation animation = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        containerHeight = mainContainer.getHeight();
                        if (expanded) {
                            // Example: with mainContainer 600 px tall, expanding at
                            // interpolatedTime 0.5 sets the lower height to 300, and collapsing at
                            // 0.25 sets it to 450. requestLayout is needed for each new height to
                            // take effect.
                            lowerContainer.getLayoutParams().height = (int) (containerHeight * interpolatedTime);
                        } else {
                            lowerContainer.getLayoutParams().height = (int) ((1 - interpolatedTime) * containerHeight);
                        }
                        lowerContainer.requestLayout();
                    }
                };
                animation.setDuration(300);
                lowerContainer.startAnimation(animation);
            }
        });

        overlay = (ImageView) view.findViewById(R.id.overlay);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss fragment
                overlay.animate().alpha(0f)
                        .setDuration(500)
                        .start();
                // Slides the card up by one full screen height while the overlay fades over the
                // same 500 ms.
                mainContainer.animate()
                        .translationY(-getResources().getDisplayMetrics().heightPixels)
                        .setDuration(500)
                        .setInterpolator(new AnticipateOvershootInterpolator())
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // The fragment may already be detached when the animation ends. In
                                // that case getFragmentManager() is null and nothing is removed.
                                if (getFragmentManager() != null) {
                                    getFragmentManager().beginTransaction().remove(RedeemCarParkVoucherFragment.this).commit();
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        }).start();
            }
        });

        // Without vouchers no adapter is attached, so the list stays empty and swipes do nothing.
        if (vouchers != null) {
            adapter = new VehicleListAdapter(getActivity(), false);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            try {
                // An empty list throws IndexOutOfBoundsException, which is only logged, and the
                // title keeps its layout text.
                titleText.setText(vouchers.get(0).getVoucherName());
            } catch (Exception e) {
                e.printStackTrace();
            }

            adapter.setSwipeListener(new ItemClickListener() {
                @Override
                public void onItemClick(final int position) {
                    if (vehicleIus != null) {
                        int totalDenominator = 0;
                        for (int i = 0; i < vouchers.size(); i++) {
                            totalDenominator += vouchers.get(i).getDenomination();
                        }
                        // The alert text is formatted with the number of vouchers, because all of
                        // them are redeemed for the swiped vehicle.
                        String message = String.format(getString(R.string.redeem_car_park_alert_description),
                                vouchers.size());
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.alert_title)
                                .content(message)
                                .positiveText(R.string.alert_okay)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                        // position indexes vehicleIus.getData(), the same list
                                        // handed to the adapter in loadVehicleIus, so both must
                                        // stay in the same order.
                                        redeemVouchers(vehicleIus.getData().get(position));
                                    }
                                })
                                .negativeText(R.string.alert_cancel)
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {

                                    }
                                }).show();
                    }
                }
            });
        }
        return view;
    }

    public void setVouchers(ArrayList<WalletUniqueVoucherModel> vouchers) {
        this.vouchers = vouchers;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // show fragment
        overlay.setAlpha(0f);
        // Fades the overlay in from fully transparent over 500 ms.
        overlay.animate().alpha(1f)
                .setDuration(500)
                .start();

        // Starts the card one screen height below its place, then animates it to 0 with an
        // overshoot; this mirrors the dismissal, which moves it up by the same distance.
        mainContainer.setTranslationY(getResources().getDisplayMetrics().heightPixels);
        mainContainer.animate()
                .translationY(0)
                .setDuration(500)
                .setInterpolator(new OvershootInterpolator())
                .start();
    }

    /**
     * Draws the snapshot into a bitmap one eighth of the view's measured size and passes that to
     * a_2.a with radius 4. Example: a 1080x1920 view gives a 135x240 bitmap. A view measured
     * smaller than 8 px on a side gives a zero size, and Bitmap.createBitmap then throws.
     */
    private Bitmap blurBitmap(Bitmap bmp, View view) {
        float scaleFactor = 8f;
        int radius = 4;
        Bitmap scaled = Bitmap.createBitmap(
                (int) (view.getMeasuredWidth() / scaleFactor),
                (int) (view.getMeasuredHeight() / scaleFactor),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaled);
        // The translate followed by the scale maps snapshot point p to (p - viewOffset)/8, so the
        // snapshot pixel at the view's left/top lands at the bitmap's origin. For a view at top
        // 240, snapshot row 240 becomes row 0.
        canvas.translate(-view.getLeft() / scaleFactor, -view.getTop() / scaleFactor);
        canvas.scale(1 / scaleFactor, 1 / scaleFactor);
        Paint paint = new Paint();
        // Bitmap filtering smooths the 8x downscale instead of dropping pixels.
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bmp, 0, 0, paint);
        return a_2.a(scaled, radius, true);
    }

    private void loadLoginStatus() {
        // The cached value is decrypted before use. A null or empty result skips the vehicle load,
        // so vehicleIus stays as it was.
        String loginStatusJson = CacheManager.getInstance().getCredentialCache().get("cache_login_status");
        loginStatusJson = EncryptedCache.getInstance().decrypt(loginStatusJson);
        if (loginStatusJson != null && loginStatusJson.length() > 0) {
            loginStatus = (new Gson()).fromJson(loginStatusJson, LoginStatusModel.class);
            loadVehicleIus(loginStatus.getCustomerNumber());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running on every resume refreshes the vehicle list, for instance after returning from
        // the add-vehicle screen opened below.
        loadLoginStatus();
    }

    private void loadVehicleIus(String customerNumber) {
        String url = ApiUrls.getVehicleIusUrl();
        // The customer number is inserted into the query string exactly as stored.
        url = String.format("%s?customer_number=%s", url, customerNumber);
        addRequest(VolleyRequestFactory.getInstance().requestWithCacheObject(getActivity(), "vehicle_iu", true, true, Request.Method.GET,
                url,
                new ResponseListener() {
                    @Override
                    public void onResponse(String response, boolean fromCache) {
                        // isAdded() guards against responses that arrive after the fragment was
                        // removed, when getActivity and getString would fail.
                        if (isAdded() && response != null && response.length() > 0) {
                            vehicleIus = (new Gson()).fromJson(response, VehicleIUsModel.class);
                            // The adapter is null when no vouchers were set; the vehicles are
                            // still kept for later.
                            if (adapter != null) {
                                adapter.setVehicles(vehicleIus.getData());
                            }
                            // The prompt to add a vehicle is shown only for a network response,
                            // not for one served from the cache.
                            if (!fromCache && vehicleIus.isEmptyVehicle()) {
                                new MaterialDialog.Builder(getActivity())
                                        .title(R.string.alert_incomplete_information)
                                        .content(String.format(getString(R.string.err_empty_vehicle_ius)))
                                        .positiveText(R.string.alert_okay)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                                Intent intent = new Intent();
                                                Navigator.startAddVehicle(getContext(), intent);
                                            }
                                        })
                                        .negativeText(R.string.alert_cancel)
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {

                                            }
                                        }).show();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (isAdded()) {
                            // Errors are shown in the coordinator layout only while the fragment
                            // is still added.
                            VolleyErrorHandler.showError(volleyError, coordinatorLayout, getString(R.string.err_error));
                        }
                    }
                }));

    }

    private void redeemVouchers(VehicleModel vehicle) {
        // The loading view stays visible until the delayed success step or the error handler hides
        // it.
        loadingWrap.setVisibility(View.VISIBLE);

        ArrayList<VoucherNumberModel> vouchersList = new ArrayList<>();
        for (int i = 0; i < vouchers.size(); i++) {
            vouchersList.add(new VoucherNumberModel(vouchers.get(i).getVoucherNumber()));
        }
        // The body carries every voucher number together with the chosen vehicle's IU and the
        // fixed channel text.
        UtilizeMultipleCouponModel model = new UtilizeMultipleCouponModel(vouchersList, vehicle.getIu(), "LMobile");
        String url = ApiUrls.getUtilizeParkingCouponsUrl();
        addRequest(VolleyRequestFactory.getInstance().requestWithCacheAndBody(
                getActivity(),
                "cache_none",
                false,
                false,
                Request.Method.POST,
                url,
                null,
                (new Gson()).toJson(model),
                new ResponseListener() {
                    @Override
                    public void onResponse(String response, boolean fromCache) {
                        // Any success response counts as redeemed: its body is not read.
                        if (isAdded()) {
                            Snackbar.make(coordinatorLayout, getString(R.string.request_success), Snackbar.LENGTH_SHORT).show();
                            Handler handler = new Handler();
                            // The loading view stays up for 3000 ms while the Snackbar shows. Then
                            // the fragment is removed, and DashboardActivity is started with
                            // FLAG_ACTIVITY_CLEAR_TOP from the view's context.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadingWrap.setVisibility(View.GONE);
                                    if (getFragmentManager() != null) {
                                        getFragmentManager().beginTransaction().remove(RedeemCarParkVoucherFragment.this).commit();
                                    }
                                    Intent intent = new Intent();
                                    intent.setClass(loadingWrap.getContext(), DashboardActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    loadingWrap.getContext().startActivity(intent);
                                }
                            }, 3000);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (isAdded()) {
                            VolleyErrorHandler.showError(volleyError, coordinatorLayout, getString(R.string.err_error));
                            // Hiding the loading view lets the user swipe again.
                            loadingWrap.setVisibility(View.GONE);
                        }
                    }
                }
        ));
    }
}
