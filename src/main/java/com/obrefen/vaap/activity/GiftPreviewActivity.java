/*
 * Shows a preview of a voucher gift before it is sent, then posts it. The sender's name and photo
 * come from the cached member profile and an image request. The message, the vouchers shown, the
 * vouchers sent, the template, the sender number and the receiver all come from intent extras.
 * profileImageData is the state shared between loadProfileImage and sendGift: the image response
 * fills it and the send includes it. A send before the image arrives therefore carries null. After
 * a successful send the dashboard opens after three seconds.
 */
package com.obrefen.vaap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obrefen.vaap.adapter.WalletUniqueVoucherAdapter;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.FlurryLogManager;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.manager.WrappingLinearLayoutCenterManager;
import com.obrefen.vaap.model.MemberProfileModel;
import com.obrefen.vaap.model.gift.SendGiftVoucherModel;
import com.obrefen.vaap.model.gift.TransferVoucherModel;
import com.obrefen.vaap.util2.EncryptedCache;
import com.obrefen.vaap.util2.VolleyErrorHandler;

import java.util.ArrayList;

import sg.com.wind.vaap_gwc.R;

public class GiftPreviewActivity extends BaseActivity {

    private View mainContainer, loadingView;
    private RoundedImageView profileImage;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private WalletUniqueVoucherAdapter voucherAdapter;
    private Button sendButton;
    private TextView headerText, messageTitle, messageText;
    private DisplayImageOptions displayOptions;
    /**
     * Holds the photo string from the image response and is sent unchanged with the gift; it stays
     * null if the request fails or has not returned yet.
     */
    private String profileImageData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_preview);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.gift_preview));

        displayOptions = ImageLoaderManager.getInstance().buildDisplayOptions();

        final Bundle bundle = getIntent().getExtras();
        // Every view lookup and listener sits inside this check, so without extras the screen
        // shows only the toolbar and the view fields stay null.
        if (bundle != null) {
            mainContainer = findViewById(R.id.main_container);
            loadingView = findViewById(R.id.wrap_loading);
            loadingView.setVisibility(View.GONE);
            sendButton = (Button) findViewById(R.id.btn_send_gift);
            recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
            messageTitle = (TextView) findViewById(R.id.tv_message_title);
            messageText = (TextView) findViewById(R.id.tv_message);
            headerText = (TextView) findViewById(R.id.tv_header);
            profileImage = (RoundedImageView) findViewById(R.id.iv_profile);

            // read profile cache
            final MemberProfileModel profile = new Gson().fromJson(
                    EncryptedCache.getInstance().decrypt(CacheManager.getInstance().getCache().get("cache_user_profile")),
                    MemberProfileModel.class);
            if (profile != null) {
                headerText.setText(String.format(getString(R.string.gift_sent),
                        String.format("%s %s", profile.getFirstName(), profile.getLastName())));
                loadProfileImage(profile.getCustomerNumber());
            }

            // The default of "" prevents a NullPointerException when the key is absent, and only a
            // non-empty message replaces the layout's text.
            if (bundle.getString("Message", "").length() > 0) {
                messageText.setText(bundle.getString("Message"));
            }

            // "VouchersList" fills the on-screen list, while the separate "Vouchers" extra is what
            // sendGift posts.
            final ArrayList vouchers = (ArrayList) bundle.get("VouchersList");
            if (vouchers != null) {
                voucherAdapter = new WalletUniqueVoucherAdapter(this);
                voucherAdapter.setItems(vouchers);
                // The list is set up on the first pre-draw, once the toolbar has been measured,
                // because its width is used for centering.
                toolbar.getViewTreeObserver().addOnPreDrawListener(onPreDrawListener);
            }

            // Template 2 is birthday, 3 is Christmas and 4 is gong xi. Any other value, including
            // a missing extra that defaults to 1, gets the generic theme.
            switch (bundle.getInt("TemplateId", 1)) {
                case 2:
                    messageTitle.setText(getString(R.string.gift_theme_birthday));
                    messageTitle.setTextColor(ContextCompat.getColor(GiftPreviewActivity.this, R.color.prim_orange));
                    setThemeIcons(R.drawable.birthday_icon_preset);
                    break;
                case 3:
                    messageTitle.setText(getString(R.string.gift_theme_christmas));
                    messageTitle.setTextColor(ContextCompat.getColor(GiftPreviewActivity.this, R.color.red));
                    setThemeIcons(R.drawable.tree_icon_preset);
                    break;
                case 4:
                    messageTitle.setText(getString(R.string.gift_theme_gong_xi));
                    messageTitle.setTextColor(ContextCompat.getColor(GiftPreviewActivity.this, R.color.orange));
                    setThemeIcons(R.drawable.gong_icon_preset);
                    break;
                default:
                    messageTitle.setText(getString(R.string.gift_theme_you));
                    messageTitle.setTextColor(ContextCompat.getColor(GiftPreviewActivity.this, R.color.prim_blue));
                    setThemeIcons(R.drawable.gift_icon_preset);
                    break;
            }

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String senderNumber = bundle.getString("MemberNumber");
                    // The sender name comes from the cached profile only when MemberNumber is
                    // present and a profile is cached. Otherwise an empty name is sent.
                    final String senderName = (senderNumber != null && profile != null ? String.format("%s %s", profile.getFirstName(), profile.getLastName()) : "");
                    final String message = messageText.getText().toString();
                    // With no default given, a missing TemplateId sends 0, while the preview above
                    // used 1; both show the generic theme.
                    final int templateId = bundle.getInt("TemplateId");
                    final String receiverPhone = bundle.getString("TransferTo");
                    // An unchecked cast, so elements of another type fail only when the list is
                    // used or serialized.
                    final ArrayList<TransferVoucherModel> vouchers = (ArrayList<TransferVoucherModel>) bundle.get("Vouchers");

                    sendGift(senderNumber, senderName, message, templateId, receiverPhone, vouchers);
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

    /**
     * Requests the member's image JSON under the cache key "cache_member_profile_image". The
     * listener may receive cached or fresh data, as isCache shows. If the JSON has an ImageData
     * field, its string is stored for sending and given to the image loader. Errors are ignored,
     * which leaves the layout's image and a null profileImageData.
     */
    private void loadProfileImage(final String memberNumber) {
        // loading image
        String url = ApiUrls.getMemberImageUrl(memberNumber);

        addReleasable(VolleyRequestFactory.getInstance().requestWithCacheObject(GiftPreviewActivity.this, "cache_member_profile_image", true, true, Request.Method.GET, url,
                new ResponseListener() {

                    @Override
                    public void onResponse(String data, boolean isCache) {
                        JsonObject jo = new Gson().fromJson(data, JsonObject.class);
                        if (jo != null) {
                            if (jo.get("ImageData") != null) {
                                final String imageData = jo.get("ImageData").getAsString();
                                profileImageData = imageData;
                                ImageLoaderManager.getImageLoader().displayImage(imageData, profileImage, displayOptions);
                            }
                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // do nothing
                    }

                }));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes itself first so it runs only once. It converts 140dp to pixels, so on a 3.0-density
     * screen an item is 420px and three vouchers total 1260px. That total and the toolbar's width
     * go to the centering layout manager. Returning false cancels this draw pass, and the adapter
     * and layout manager changes lay the list out on the next pass.
     */
    private ViewTreeObserver.OnPreDrawListener onPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            toolbar.getViewTreeObserver().removeOnPreDrawListener(this);

            int itemWidth = 140;
            itemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, itemWidth, getResources().getDisplayMetrics());

            recyclerView.setAdapter(voucherAdapter);
            recyclerView.setLayoutManager(new WrappingLinearLayoutCenterManager(
                    GiftPreviewActivity.this,
                    LinearLayoutManager.HORIZONTAL,
                    toolbar.getMeasuredWidth(),
                    itemWidth * voucherAdapter.getItemCount()
            ));

            voucherAdapter.notifyDataSetChanged();
            return false;
        }
    };

    /**
     * Shows the loading view, then posts the gift as a JSON body under the cache key "cache_none".
     * On success the snackbar is shown at once and the dashboard opens three seconds later.
     * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing dashboard in the task. The
     * loading view stays visible on success.
     */
    private void sendGift(String senderNum, String senderName, String message, int templateId, final String receiverNum, ArrayList<TransferVoucherModel> vouchers) {
        loadingView.setVisibility(View.VISIBLE);
        SendGiftVoucherModel json = new SendGiftVoucherModel(senderName, senderNum, message, templateId, receiverNum, vouchers, profileImageData);
        Gson gson = new Gson();

        addReleasable(VolleyRequestFactory.getInstance().requestWithCacheAndBody(this, "cache_none", false, false,
                Request.Method.POST, ApiUrls.getGiftVouchersUrl(), null, gson.toJson(json), new ResponseListener() {

                    @Override
                    public void onResponse(String data, boolean isCache) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                intent.setClass(GiftPreviewActivity.this, DashboardActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }, 3000);
                        showSnackbar(getString(R.string.gift_sent_message), mainContainer);
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only the failure path hides the loading view, which lets the user try
                        // sending again.
                        loadingView.setVisibility(View.GONE);
                        VolleyErrorHandler.showError(error, mainContainer, getString(R.string.err_error));
                    }

                }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlurryLogManager.getInstance().logEvent(this, FlurryLogManager.FLURRY_LOG_EVENT.PAGE_GIFT_PREVIEW);
    }

}
