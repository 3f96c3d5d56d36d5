/*
 * Walks a user through a pager of tips. It starts on an intro layout and switches to the tip
 * pager, with an animated page indicator, on the first Next tap. Each page change updates the
 * title, replays the second image's slide-in and sets the button to Next or Done. Later Next taps
 * move forward one page, and Done on the last page or Skip closes the screen. Only on a stored
 * first launch does closing also clear that flag and open the login screen.
 */
package com.obrefen.vaap.activity;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrefen.vaap.adapter.TipsPagerAdapter;
import com.obrefen.vaap.util.PreferenceUtil;

import me.relex.circleindicator.CircleIndicator;

import sg.com.wind.vaap_gwc.R;

public class OnboardingActivity extends BaseActivity {

    private ViewPager viewPager;
    private TipsPagerAdapter pagerAdapter;

    private View nextButton;
    private View skipButton;
    private TextView actionButton;
    private TextView titleText;
    private CircleIndicator circleIndicator;
    private View wrapBegin;
    private View wrapAfter;

    /**
     * Read once in onCreate from a preference that defaults to true, so a flag that was never set
     * counts as a first launch; openLoginOnFirstLaunch checks it and clears the stored value.
     */
    private boolean firstLaunch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboarding);

        firstLaunch = PreferenceUtil.getBoolean(OnboardingActivity.this, "prefs_first_launch", true);

        // setup view pager
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new TipsPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        // on boarding layouts
        wrapBegin = findViewById(R.id.wrap_begin);
        wrapAfter = findViewById(R.id.wrap_after);
        // The tip section stays hidden until the first Next tap; the Next handler uses its
        // visibility to tell the intro state from the paging state.
        wrapAfter.setVisibility(View.GONE);
        nextButton = findViewById(R.id.btn_next);
        skipButton = findViewById(R.id.btn_skip);
        actionButton = (TextView) findViewById(R.id.tv_button);
        titleText = (TextView) findViewById(R.id.tv_title);

        circleIndicator = (CircleIndicator) findViewById(R.id.circle_indicator);
        // Hidden until the tips appear, when it is grown from zero height to 40 dp.
        circleIndicator.setVisibility(View.GONE);
        circleIndicator.setViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                switch (position) {
                    case 1:
                        titleText.setText(getString(R.string.your_wallet));
                        break;
                    case 2:
                        titleText.setText(getString(R.string.tab_title_mall));
                        break;
                    case 3:
                        titleText.setText(getString(R.string.tab_title_activity));
                        break;
                    case 4:
                        titleText.setText(getString(R.string.tab_title_scan));
                        break;
                    case 5:
                        titleText.setText(getString(R.string.scan_a_receipt));
                        break;
                    case 6:
                        titleText.setText(getString(R.string.scan_iu_number));
                        break;
                    default:
                        titleText.setText(getString(R.string.your_wallet));
                        break;
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Relies on the adapter returning this page's view, which must contain both image
                // ids used below.
                View view = pagerAdapter.getTipView(position);
                // Skip is offered only before the last page, where Done does the same job.
                if (position == pagerAdapter.getCount() - 1) {
                    skipButton.setVisibility(View.GONE);
                } else {
                    skipButton.setVisibility(View.VISIBLE);
                }
                ImageView imageView1 = (ImageView) view.findViewById(R.id.image_view1);
                ImageView imageView2 = (ImageView) view.findViewById(R.id.image_view2);
                // The second image is reset 800 pixels to the left and fully transparent, then
                // slides back over 400 ms with an overshoot, so the effect replays every time a
                // page is selected.
                imageView2.setTranslationX(-800);
                imageView2.setAlpha(0.0f);
                imageView2.animate().alpha(1.0f).translationX(0).setDuration(400)
                        .setInterpolator(new OvershootInterpolator()).start();
                // Keeps the label in step for swipes as well as taps, so reaching the last page by
                // swiping also shows Done.
                if (viewPager.getCurrentItem() == pagerAdapter.getCount() - 1) {
                    actionButton.setText(getString(R.string.done));
                } else {
                    actionButton.setText(getString(R.string.login_next));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First tap: cross-fades the intro out and the tips in over 500 ms. The intro is
                // only faded to zero alpha, not hidden, and every later tap takes the else branch.
                if (wrapAfter.getVisibility() != View.VISIBLE) {
                    wrapAfter.setAlpha(0);
                    wrapAfter.setVisibility(View.VISIBLE);
                    wrapBegin.setAlpha(1.0f);
                    wrapBegin.animate().alpha(0).setDuration(500).start();
                    wrapAfter.animate().alpha(1.0f).setDuration(500).start();
                    // slide in
                    circleIndicator.getLayoutParams().height = 0;
                    circleIndicator.requestLayout();
                    circleIndicator.setVisibility(View.VISIBLE);
                    // Animates the height from 0 to 40 dp converted to pixels for the screen
                    // density; at density 2.0 it ends at 80 px, with each frame truncated to an
                    // int and followed by a relayout.
                    ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
                    valueAnimator.setDuration(500);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float value = (Float)animation.getAnimatedValue();
                            circleIndicator.getLayoutParams().height = (int) value;
                            circleIndicator.requestLayout();
                        }
                    });
                    valueAnimator.start();
                } else {
                    // On the last page Next acts as Done and leaves the same way as Skip.
                    if (viewPager.getCurrentItem() == pagerAdapter.getCount() - 1) {
                        finish();
                        openLoginOnFirstLaunch();
                    } else {
                        // The label is also set in onPageSelected; setting it here as well keeps
                        // it right straight after the tap.
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                        if (viewPager.getCurrentItem() == pagerAdapter.getCount() - 1) {
                            actionButton.setText(getString(R.string.done));
                        } else {
                            actionButton.setText(getString(R.string.login_next));
                        }
                    }
                }
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip ends onboarding from any page it is shown on, by the same exit as Done.
                finish();
                openLoginOnFirstLaunch();
            }
        });
    }

    /**
     * Does nothing once the first launch has passed, so later runs of this screen simply close it.
     */
    private void openLoginOnFirstLaunch() {
        if (firstLaunch) {
            // The flag is cleared so that later runs skip this login hand-off.
            PreferenceUtil.putBoolean(OnboardingActivity.this, "prefs_first_launch", false);
            Intent intent = new Intent(OnboardingActivity.this, DiscoverLoginActivity.class);
            // The flags ask to clear existing activities, and the OnBoarding extra set to true
            // marks this launch for the login screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Bundle bundle = new Bundle();
            bundle.putBoolean("OnBoarding", true);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }
}
