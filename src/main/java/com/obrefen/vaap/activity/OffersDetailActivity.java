/*
 * Shows one offer passed in the extras under "BUNDLE_GVAAP_OFFER": its thumbnail, name and expiry
 * date, its long HTML description in a WebView, and the names of its malls joined with commas. If
 * no offer arrives, the views keep their layout defaults.
 */
package com.obrefen.vaap.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.model.offer.GwcOfferModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import sg.com.wind.vaap_gwc.R;

public class OffersDetailActivity extends BaseActivity
{
    private Toolbar toolbar;
    private TextView titleView;
    private TextView expiryView;
    private ImageView thumbnailView;
    private WebView descriptionView;

    private DisplayImageOptions imageOptions;

    private GwcOfferModel offer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offers_detail);

        imageOptions = ImageLoaderManager.getInstance().buildDisplayOptions();

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        expiryView = (TextView) findViewById(R.id.tv_expiry);
        titleView = (TextView) findViewById(R.id.tv_title);
        thumbnailView = (ImageView) findViewById(R.id.iv_thumbnail);
        descriptionView = (WebView) findViewById(R.id.wv_description);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            offer = (GwcOfferModel) bundle.get("BUNDLE_GVAAP_OFFER");
        }

        if (offer != null) {
            ImageLoaderManager.getImageLoader().displayImage(offer.getThumbnail(), thumbnailView);
            titleView.setText(offer.getName());

            if (offer.getEnd_date() != null) {
                try {
                    // Parses an ISO-style local timestamp with a 'T' separator and shows it as
                    // day, abbreviated month and year in the default locale. If parsing fails, the
                    // exception is only logged and the expiry view keeps its layout text.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM, yyyy");

                    Date date = dateFormat.parse(offer.getEnd_date());
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(date.getTime());

                    // The expiry_date string resource serves as a format string that receives the
                    // formatted date.
                    expiryView.setText(String.format(
                            getString(R.string.expiry_date),
                            displayFormat.format(calendar.getTime())));

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // With no wide viewport, overview mode fits the content to the view width. Zoom
            // controls and a 16 default font keep the text readable.
            descriptionView.getSettings().setUseWideViewPort(false);
            descriptionView.getSettings().setLoadWithOverviewMode(true);
            descriptionView.getSettings().setBuiltInZoomControls(true);
            descriptionView.getSettings().setDisplayZoomControls(true);
            descriptionView.getSettings().setDefaultFontSize(16);
            // The description is loaded as an inline HTML string with UTF-8 encoding and no base
            // URL.
            descriptionView.loadDataWithBaseURL(null, offer.getLong_description(), "text/html", "utf-8", null);

            if (offer.getMalls() != null && offer.getMalls().length > 0) {
                String locationStr = "";
                // Each name is followed by ", " and the trailing pair is then cut. For example,
                // ["A", "B"] becomes "A, B, " and then "A, B".
                for (String mall : offer.getMalls()) {
                    locationStr += mall + ", ";
                }

                if (locationStr.length() > 0 && locationStr.endsWith(", ")) {
                    locationStr = locationStr.substring(0, locationStr.length() - 2);
                }

                TextView locationView = (TextView) findViewById(R.id.tv_location);
                // If the layout has no such view, the joined list is built but not shown.
                if (locationView != null) {
                    locationView.setText(locationStr);
                }
            }


        }
    }
}
