/*
 * Shows one voucher as a QR code on a card that slides in over a blurred copy of the activity's
 * screen, and returns the user to the dashboard when the dimmed area around the card is tapped.
 * onCreateView reads the title, group code, QR content and voucher code from the arguments, copies
 * the activity's main content view as a bitmap and sets up the dismiss tap. onViewCreated then
 * runs the entry animations and draws the QR bitmap from those fields. The blur waits for a
 * one-time pre-draw callback, because the card background has no size or position until layout.
 */
package com.obrefen.vaap.fragment;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.obrefen.vaap.activity.DashboardActivity;
import com.obrefen.vaap.manager.FlurryLogManager;

import net.a.a.a.a_2;
import net.glxn.qrgen.android.QRCode;

import sg.com.wind.vaap_gwc.R;

/**
 * Fragment responsible for redeeming a voucher
 */
public class UseVoucherQrcodeFragment extends BaseFragment {
    private ImageView qrcodeImage;
    private ImageView cardBackground;
    private ImageView overlay;

    private TextView titleText;
    private TextView codesText;

    private View mainContainer;
    private View upperContainer;
    private View lowerContainer;

    /**
     * Reset to false in onCreateView and set to true by the first overlay tap, so the exit runs at
     * most once for each created view.
     */
    private boolean dismissing;

    /**
     * These empty defaults hold only when there are no arguments. Bundle.getString returns null
     * for a missing key, so any of these can become null, which is why voucherCode and groupCode
     * are null-checked before use.
     */
    private String title = "";
    private String content = "";
    private String voucherCode = "";
    private String groupCode = "";

    private boolean closeActivity = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_qrcode, container, false);
        if (getArguments() != null) {
            title = getArguments().getString("qrcode_title");
            groupCode = getArguments().getString("qrcode_group_code");

            content = getArguments().getString("qrcode_content");
            voucherCode = getArguments().getString("qrcode_voucher_code");
            closeActivity = getArguments().getBoolean("bundle_qrcode_close_activity", false);
        }

        // take screenshot of window and set as background for blur
        View screenView = getActivity().findViewById(R.id.main_content);
        // The drawing cache is on only long enough to copy it. Turning caching off releases the
        // cache, so the copy must come first. A screen not laid out yet (one the system
        // re-creates) has no cache, and then there is no screenshot.
        screenView.setDrawingCacheEnabled(true);
        screenView.buildDrawingCache();
        final Bitmap screenshot = screenView.getDrawingCache() == null ? null : Bitmap.createBitmap(screenView.getDrawingCache());
        screenView.setDrawingCacheEnabled(false);

        codesText = (TextView) view.findViewById(R.id.tv_codes);
        codesText.setVisibility(View.GONE);

        titleText = (TextView) view.findViewById(R.id.tv_title);
        qrcodeImage = (ImageView) view.findViewById(R.id.iv_qrcode);
        cardBackground = (ImageView) view.findViewById(R.id.card_background);

        // The sharp copy, or nothing if the screenshot is null, is shown first so the card has a
        // backdrop until onPreDraw replaces it with the blurred version.
        cardBackground.setImageBitmap(screenshot);
        cardBackground.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                // The listener removes itself first, so the blur is built on the first draw pass
                // only and later layouts keep that bitmap. Returning true lets that pass draw.
                cardBackground.getViewTreeObserver().removeOnPreDrawListener(this);

                if (screenshot != null) {
                    cardBackground.setImageBitmap(createBlurredBitmap(screenshot, cardBackground));
                }

                return true;
            }
        });

        mainContainer = view.findViewById(R.id.main_container);
        upperContainer = view.findViewById(R.id.upper_container);
        lowerContainer = view.findViewById(R.id.lower_container);

        dismissing = false;

        // this is to capture the super view to avoid dismiss from front
        mainContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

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
                // The card moves up by one full screen height while the overlay fades out, both
                // over 500 ms. AnticipateOvershootInterpolator first pulls the card slightly back
                // before it leaves, and the end callback does the exit.
                mainContainer.animate().translationY(-getResources().getDisplayMetrics().heightPixels).setDuration(500).setInterpolator(new AnticipateOvershootInterpolator()).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // A null fragment manager means the fragment is no longer attached, so the
                        // overlay view's own context is used to start the dashboard instead of the
                        // fragment.
                        if (getFragmentManager() == null) {
                            Intent in = new Intent();
                            in.setClass(overlay.getContext(), DashboardActivity.class);
                            // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing
                            // DashboardActivity in the task instead of stacking another one on
                            // top.
                            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            // The group code is passed on only when it is non-empty, under the
                            // same key it was read with.
                            if (groupCode != null && groupCode.length() > 0) {
                                Bundle bundle = new Bundle();
                                bundle.putString("qrcode_group_code", groupCode);
                                in.putExtras(bundle);
                            }
                            overlay.getContext().startActivity(in);
                        } else {
                            // The removal is committed before the dashboard starts. If building or
                            // starting the intent throws, the exception is only printed and the
                            // dashboard is not opened.
                            getFragmentManager().beginTransaction().remove(UseVoucherQrcodeFragment.this).commit();
                            try {
                                Intent in = new Intent();
                                in.setClass(getActivity(), DashboardActivity.class);
                                in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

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

        // The overlay starts transparent and the card starts one screen height below, so both move
        // into place over 500 ms, the reverse of the dismiss animation.
        overlay.setAlpha(0f);
        overlay.animate().alpha(1).setDuration(500).start();
        mainContainer.setTranslationY(getResources().getDisplayMetrics().heightPixels);
        mainContainer.animate().translationY(0).setDuration(500).setInterpolator(new OvershootInterpolator()).start();

        // The content is encoded at 1200 by 1200 pixels with ISO-8859-1 and error-correction level
        // H, the highest ZXing level, which can recover roughly 30% damaged modules.
        Bitmap bitmap = QRCode.from(content).withSize(1200, 1200).withCharset("ISO-8859-1").withErrorCorrection(ErrorCorrectionLevel.H).bitmap();
        qrcodeImage.setImageBitmap(bitmap);

        // The code text is hidden in onCreateView and shown here only when a non-empty voucher
        // code was passed.
        if (voucherCode != null && voucherCode.length() > 0) {
            codesText.setVisibility(View.VISIBLE);
            codesText.setText(voucherCode);
        }
    }

    // downscales the part of the screenshot behind the target by 8 and blurs it
    private Bitmap createBlurredBitmap(Bitmap originalScreenShot, View target) {
        // Example: a 1080 by 1920 target gives a 135 by 240 bitmap. The int cast truncates, so a
        // 1085-wide target also gives 135.
        Bitmap bitmap = Bitmap.createBitmap((int) (target.getMeasuredWidth() / 8f), (int) (target.getMeasuredHeight() / 8f), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // Shifting by the target's left and top divided by 8, and then scaling, places the
        // target's area at the bitmap's origin. For example, a target with top 160 moves the
        // drawing up 20 reduced pixels.
        canvas.translate(-target.getLeft() / 8f, -target.getTop() / 8f);
        canvas.scale(1 / 8f, 1 / 8f);
        Paint paint = new Paint();
        // Bitmap filtering blends source pixels across the 8x reduction instead of sampling single
        // ones.
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(originalScreenShot, 0, 0, paint);

        // The reduced bitmap is passed to a_2.a with 4 and true, and whatever it returns becomes
        // the card background.
        return a_2.a(bitmap, 4, true);
    }
}
