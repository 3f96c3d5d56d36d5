/*
 * Shows a received gift from the notification payload passed under "gift_received": the sender
 * name, the message, the sender photo URL, the vouchers and a theme chosen by the template id.
 * Each use of the payload is null-checked, so a missing payload leaves the layout's text and uses
 * the generic theme. The voucher list is built on the first pre-draw, as on the preview screen,
 * and the button only closes the screen.
 */
package com.obrefen.vaap.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obrefen.vaap.adapter.WalletVoucherAdapter;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.manager.WrappingLinearLayoutCenterManager;
import com.obrefen.vaap.model.notifications.GcmDataModel;
import com.obrefen.vaap.model.wallet.WalletUniqueVoucherModel;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

public class GiftReceivedActivity extends BaseActivity {

    private View mainContainer;
    private RoundedImageView profileImage;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private WalletVoucherAdapter voucherAdapter;
    private Button closeButton;
    private TextView headerText, messageTitle, messageText;
    private DisplayImageOptions displayOptions;
    private GcmDataModel giftData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_received);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // Unlike the preview screen, no up arrow is enabled on this toolbar.
        setTitle(getString(R.string.gift_received));

        displayOptions = ImageLoaderManager.getInstance().buildDisplayOptions();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            giftData = (GcmDataModel) bundle.get("gift_received");
            mainContainer = findViewById(R.id.main_container);
            // The close action reuses the view with the send-gift id from this layout.
            closeButton = (Button) findViewById(R.id.btn_send_gift);
            recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
            messageTitle = (TextView) findViewById(R.id.tv_message_title);
            messageText = (TextView) findViewById(R.id.tv_message);
            headerText = (TextView) findViewById(R.id.tv_header);
            profileImage = (RoundedImageView) findViewById(R.id.iv_profile);

            if (giftData != null && giftData.getF() != null) {
                // The sender name from the payload is put into the same gift_sent format string
                // the preview screen uses.
                headerText.setText(String.format(getString(R.string.gift_sent), String.format("%s", giftData.getF())));
            }

            if (giftData != null && giftData.getM() != null && giftData.getM().length() > 0) {
                messageText.setText(giftData.getM());
            }

            // The photo is loaded straight from the payload's URL, and only when that URL is
            // non-empty.
            if (giftData != null && giftData.getProfileUrl() != null && giftData.getProfileUrl().length() > 0) {
                ImageLoaderManager.getImageLoader().displayImage(giftData.getProfileUrl(), profileImage, displayOptions);
            }

            // A null payload or a null voucher list skips the adapter and the pre-draw listener,
            // so the list stays empty.
            final ArrayList<WalletUniqueVoucherModel> vouchers = giftData != null ? giftData.getVouchers() : null;
            if (vouchers != null) {
                voucherAdapter = new WalletVoucherAdapter(this);
                voucherAdapter.setVouchers(vouchers);
                toolbar.getViewTreeObserver().addOnPreDrawListener(onPreDrawListener);
            }

            // Same mapping as the preview screen: 2 is birthday, 3 is Christmas, 4 is gong xi, and
            // any other value is the generic theme. A null payload uses 1, which is the generic
            // theme.
            switch (giftData != null ? giftData.getTid() : 1) {
                case 2:
                    messageTitle.setText(getString(R.string.gift_theme_birthday));
                    messageTitle.setTextColor(ContextCompat.getColor(GiftReceivedActivity.this, R.color.prim_orange));
                    setThemeIcons(R.drawable.birthday_icon_preset);
                    break;
                case 3:
                    messageTitle.setText(getString(R.string.gift_theme_christmas));
                    messageTitle.setTextColor(ContextCompat.getColor(GiftReceivedActivity.this, R.color.red));
                    setThemeIcons(R.drawable.tree_icon_preset);
                    break;
                case 4:
                    messageTitle.setText(getString(R.string.gift_theme_gong_xi));
                    messageTitle.setTextColor(ContextCompat.getColor(GiftReceivedActivity.this, R.color.orange));
                    setThemeIcons(R.drawable.gong_icon_preset);
                    break;
                default:
                    messageTitle.setText(getString(R.string.gift_theme_you));
                    messageTitle.setTextColor(ContextCompat.getColor(GiftReceivedActivity.this, R.color.prim_blue));
                    setThemeIcons(R.drawable.gift_icon_preset);
                    break;
            }

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Puts the same theme drawable into all nine decorative icon views.
     */
    private void setThemeIcons(int resId) {
        ((ImageView) findViewById(R.id.iv_icon1)).setImageResource(resId);
        ((ImageView) findViewById(R.id.iv_icon2)).setImageResource(resId);
        ((ImageView) findViewById(R.id.iv_icon3)).setImageResource(resId);
        ((ImageView) findViewById(R.id.iv_icon4)).setImageResource(resId);
        ((ImageView) findViewById(R.id.iv_icon5)).setImageResource(resId);
        ((ImageView) findViewById(R.id.iv_icon6)).setImageResource(resId);
        ((ImageView) findViewById(R.id.iv_icon7)).setImageResource(resId);
        ((ImageView) findViewById(R.id.iv_icon8)).setImageResource(resId);
        ((ImageView) findViewById(R.id.iv_icon9)).setImageResource(resId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs once, then centers the vouchers using the toolbar's measured width. For example, two
     * vouchers on a 2.0-density screen are 280px each, 560px in total. Returning false skips this
     * frame; the list is drawn on the following pass.
     */
    private ViewTreeObserver.OnPreDrawListener onPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            toolbar.getViewTreeObserver().removeOnPreDrawListener(this);

            int itemWidth = 140;
            itemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, itemWidth, getResources().getDisplayMetrics());

            recyclerView.setAdapter(voucherAdapter);
            recyclerView.setLayoutManager(new WrappingLinearLayoutCenterManager(
                    GiftReceivedActivity.this,
                    LinearLayoutManager.HORIZONTAL,
                    toolbar.getMeasuredWidth(),
                    itemWidth * voucherAdapter.getItemCount()
            ));

            voucherAdapter.notifyDataSetChanged();
            return false;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

}
