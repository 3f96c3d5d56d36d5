/*
 * Variant of the wallet voucher overview that uses its own layout and keeps the voucher list in
 * step with the tabs: selecting a tab highlights the matching page dot and smooth-scrolls the list
 * to that voucher.
 */
package com.obrefen.vaap.activity;

import android.support.design.widget.TabLayout;

import sg.com.wind.vaap_gwc.R;

public class WalletVoucherOverviewOptimisedActivity extends WalletVoucherOverviewActivity {

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.activity_wallet_voucher_overview_optimised);
	}

    @Override
    protected void setupTabSelection() {
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                pagerAdapter.selectDot(tab.getPosition());
                // The pager's voucher at the tab position is looked up in the list by id. The list
                // scrolls to the first entry with that id, and does not scroll when none matches.
                for (int i = 0; i< groupVoucher.getVoucherUniqueList().size(); i++) {
                    if (groupVoucher.getVoucherUniqueList().get(i).getId()==pagerAdapter.getVoucher(tab.getPosition()).getId()) {
                        recyclerView.smoothScrollToPosition(i);
                        break;
                    }
                }
            }

            @Override
            public void onTabUnselected(final TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(final TabLayout.Tab tab) {

            }
        });
    }

}
