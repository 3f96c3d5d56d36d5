/*
 * Shows several vouchers as swipeable QR codes on a card that slides in over a blurred copy of the
 * activity's screen, and returns to the dashboard when the area around the card is tapped. The
 * title and group code come from the arguments, but the voucher list comes from the static
 * vouchers field, so a caller must set that field before the view is created. onCreateView copies
 * the screen, sets up the dismiss tap, and binds a QrCodePagerAdapter and the circle indicator to
 * the pager. onViewCreated runs the entry animations. The blur, dismissal and dashboard start
 * follow the same steps as in UseVoucherQrcodeFragment.
 */
package com.obrefen.vaap.fragment;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrefen.vaap.adapter.QrCodePagerAdapter;
import com.obrefen.vaap.activity.DashboardActivity;
import com.obrefen.vaap.manager.FlurryLogManager;
import com.obrefen.vaap.model.wallet.WalletUniqueVoucherModel;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

import net.a.a.a.a_2;

import sg.com.wind.vaap_gwc.R;

/**
 * Fragment responsible for redeeming a voucher
 */
public class UseVoucherQrcodePagerFragment extends BaseFragment {
    private ViewPager qrcodePager;
    private CircleIndicator pagerIndicator;
    private QrCodePagerAdapter adapter;

    private ImageView cardBackground;
    private ImageView overlay;

    private TextView titleText;

    private View mainContainer;
    private View upperContainer;

    /**
     * Reset in onCreateView and set by the first overlay tap, so the exit animation and its end
     * work run once for each created view.
     */
    private boolean dismissing;

    /**
     * Bundle.getString returns null for a missing key, so groupCode can be null, which is why it
     * is checked before it is put into the dashboard intent.
     */
    private String title = "";
    private String groupCode = "";

    private boolean closeActivity = false;
    /**
     * Because the field is static, every instance shares it. If it is null when the view is
     * created, the pager gets no adapter and shows nothing.
     */
    public static ArrayList<WalletUniqueVoucherModel> vouchers;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_qrcode_pager, container, false);
        if (getArguments() != null) {
            title = getArguments().getString("qrcode_title");
            groupCode = getArguments().getString("qrcode_group_code");
            closeActivity = getArguments().getBoolean("bundle_qrcode_close_activity", false);
        }

        // take screenshot of window and set as background for blur
        View screenView = getActivity().findViewById(R.id.main_content);
        // The cache is copied before caching is turned off, because turning it off releases the
        // cache. A screen not laid out yet (one the system re-creates) has no cache, and then
        // there is no screenshot.
        screenView.setDrawingCacheEnabled(true);
        screenView.buildDrawingCache();
        final Bitmap screenshot = screenView.getDrawingCache() == null ? null : Bitmap.createBitmap(screenView.getDrawingCache());
        screenView.setDrawingCacheEnabled(false);

        pagerIndicator = (CircleIndicator) view.findViewById(R.id.pager_indicator);
        qrcodePager = (ViewPager) view.findViewById(R.id.pager_qrcode);

        titleText = (TextView) view.findViewById(R.id.tv_title);
        cardBackground = (ImageView) view.findViewById(R.id.card_background);

        // The sharp copy, or nothing if the screenshot is null, is shown until the first pre-draw
        // swaps in the blurred one.
        cardBackground.setImageBitmap(screenshot);
        cardBackground.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                // The listener removes itself first, so the blur is computed once. Returning true
                // lets the current draw pass continue.
                cardBackground.getViewTreeObserver().removeOnPreDrawListener(this);

                if (screenshot != null) {
                    cardBackground.setImageBitmap(createBlurredBitmap(screenshot, cardBackground));
                }

                return true;
            }
        });

        mainContainer = view.findViewById(R.id.main_container);
        upperContainer = view.findViewById(R.id.upper_container);

        dismissing = false;

        overlay = (ImageView) view.findViewById(R.id.overlay);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while dismissing is ignored, so the removal and the dashboard start run once.
                if (dismissing) {
                    return;
                }
                dismissing = true;
                overlay.animate().alpha(0).setDuration(500).start();
                // The card moves up by one screen height over 500 ms while the overlay fades out
                // over the same time. Only the card's end callback leaves the screen.
                mainContainer.animate().translationY(-getResources().getDisplayMetrics().heightPixels).setDuration(500).setInterpolator(new AnticipateOvershootInterpolator()).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // When the fragment is detached, the overlay view's context starts the
                        // dashboard, because the fragment cannot do it itself.
                        if (getFragmentManager() == null) {
                            Intent in = new Intent();
                            in.setClass(overlay.getContext(), DashboardActivity.class);
                            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            if (groupCode != null && groupCode.length() > 0) {
                                Bundle bundle = new Bundle();
                                bundle.putString("qrcode_group_code", groupCode);
                                in.putExtras(bundle);
                            }
                            overlay.getContext().startActivity(in);
                        } else {
                            // The fragment is removed before the dashboard intent is built. Any
                            // exception from starting it is printed and the dashboard is not
                            // opened.
                            getFragmentManager().beginTransaction().remove(UseVoucherQrcodePagerFragment.this).commit();
                            try {
                                Intent in = new Intent();
                                in.setClass(getActivity(), DashboardActivity.class);
                                in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                // The group code goes into the intent only when it is non-empty,
                                // under the key it was read from.
                                if (groupCode != null && groupCode.length() > 0) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("qrcode_group_code", groupCode);
                                    in.putExtras(bundle);
                                }
                                startActivity(in);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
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

        titleText.setText(title);

        if (vouchers != null) {
            adapter = new QrCodePagerAdapter(getContext(), vouchers);
            qrcodePager.setAdapter(adapter);
            // The indicator is bound only after the pager has its adapter, so it can read the page
            // count from that adapter.
            adapter.notifyDataSetChanged();

            pagerIndicator.setViewPager(qrcodePager);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // log for Flurry
        FlurryLogManager.getInstance().logEvent(getContext(), FlurryLogManager.FLURRY_LOG_EVENT.PAGE_VOUCHER_QR_CODE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The overlay fades in and the card rises from one screen height below, the reverse of the
        // dismiss animation.
        overlay.setAlpha(0f);
        overlay.animate().alpha(1).setDuration(500).start();
        mainContainer.setTranslationY(getResources().getDisplayMetrics().heightPixels);
        mainContainer.animate().translationY(0).setDuration(500).setInterpolator(new OvershootInterpolator()).start();
    }

    // downscales the part of the screenshot behind the target by 8 and blurs it
    private Bitmap createBlurredBitmap(Bitmap originalScreenShot, View target) {
        // Example: a 720 by 1280 target gives a 90 by 160 bitmap, with fractions truncated by the
        // int cast.
        Bitmap bitmap = Bitmap.createBitmap((int) (target.getMeasuredWidth() / 8f), (int) (target.getMeasuredHeight() / 8f), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // Offsetting by the target's left and top divided by 8 before scaling puts the target's
        // area at the bitmap's origin. A target 240 pixels from the top shifts the drawing up 30
        // reduced pixels.
        canvas.translate(-target.getLeft() / 8f, -target.getTop() / 8f);
        canvas.scale(1 / 8f, 1 / 8f);
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(originalScreenShot, 0, 0, paint);

        // The reduced bitmap, with 4 and true, goes to a_2.a, and its result is the card
        // background.
        return a_2.a(bitmap, 4, true);
    }
}
