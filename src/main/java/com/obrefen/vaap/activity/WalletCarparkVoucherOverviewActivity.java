/*
 * Replaces the header scroll behaviour inherited from WalletVoucherOverviewActivity for car park
 * vouchers. The upper logo's margins are zeroed, then, once the logo is about to be drawn, a
 * scroll listener is attached that raises the toolbar elevation after the content scrolls past the
 * logo's height plus 6dp and drops it to 0 below that point. The views, offsetDp and tabLayout
 * come from the parent class.
 */
package com.obrefen.vaap.activity;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import sg.com.wind.vaap_gwc.R;

public class WalletCarparkVoucherOverviewActivity extends WalletVoucherOverviewActivity {
    @Override
    protected void setupHeaderScroll() {

        ((LinearLayout.LayoutParams) wrapUpperLogo.getLayoutParams()).setMargins(0, 0, 0, 0);
        // Requests a new layout so the zeroed margins take effect before the logo height is
        // measured.
        wrapUpperLogo.requestLayout();

        // Waits until the logo is laid out so its measured height is known; the listener removes
        // itself, so the setup runs once, and returning false cancels that one draw pass.
        wrapUpperLogo.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // 6dp in pixels; at density 3 this is 18px.
                        offsetDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                                getResources().getDisplayMetrics());

                        wrapUpperLogo.getViewTreeObserver().removeOnPreDrawListener(this);
                        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {

                            @Override
                            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                                // tabLayout is looked up again on every scroll event but plays no
                                // part in the elevation check.
                                tabLayout = (TabLayout) findViewById(R.id.tab_voucher_type);
                                // Example: logo height 300px and offset 18px give elevation 10 at
                                // scrollY 319 and 0 at scrollY 318 or less.
                                if (scrollY > wrapUpperLogo.getMeasuredHeight() + offsetDp) {
                                    ViewCompat.setElevation(toolbar, 10.0F);
                                } else {
                                    ViewCompat.setElevation(toolbar, 0.0F);
                                }
                            }
                        });
                        return false;
                    }
                });
    }
}
