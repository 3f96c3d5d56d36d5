/*
 * Shows one event that the launching screen passes in the intent extras. It fills in the
 * thumbnail, the title, the start month and day, the venue, a list of malls and an HTML
 * description drawn in a WebView. It also wires a button that opens the calendar app's new-event
 * screen with the event's details filled in. All the work happens once in onCreate, and nothing is
 * filled in when the event extra is missing. If either date fails to parse, the month and day
 * labels and the calendar button are skipped, but the rest of the screen is still filled in.
 */
package com.obrefen.vaap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obrefen.vaap.manager.ImageLoaderManager;
import com.obrefen.vaap.model.event.GwcEventModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import sg.com.wind.vaap_gwc.R;

public class EventsDetailActivity extends BaseActivity {

    private WebView wvDescription;
    private TextView tvTitle, tvDate, tvMonth, tvDescription, tvVenue;
    private ImageView ivThumbnail;
    private DisplayImageOptions displayOptions;
    private View calendarButton, wrapVenue;
    private Toolbar toolbar;
    private NestedScrollView scrollView;
    /**
     * Set only from the intent extras in onCreate and read later by the calendar button's click
     * listener, so it must stay assigned after onCreate.
     */
    private GwcEventModel event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events_detail);

        displayOptions = ImageLoaderManager.getInstance().buildDisplayOptions();
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        tvDescription = (TextView) findViewById(R.id.tv_description);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivThumbnail = (ImageView) findViewById(R.id.iv_thumbnail);
        tvVenue = (TextView) findViewById(R.id.tv_venue);
        calendarButton = findViewById(R.id.btn_calendar);
        tvMonth = (TextView) findViewById(R.id.tv_month);
        tvDate = (TextView) findViewById(R.id.tv_date);
        wvDescription = (WebView) findViewById(R.id.wv_description);
        wrapVenue = findViewById(R.id.wrap_venue);
        scrollView = (NestedScrollView) findViewById(R.id.nested_scroll_view);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The extra is read with get() and cast, so a value of another type under this key
            // throws ClassCastException instead of leaving event null.
            event = (GwcEventModel) bundle.get("BUNDLE_GVAAP_EVENT");
        }
        if (event != null) {
            ImageLoaderManager.getImageLoader().displayImage(event.getThumbnail(), ivThumbnail);
            tvTitle.setText(event.getName());

            try {
                // The pattern carries no time zone, so both timestamps are read as times in the
                // device's default zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                SimpleDateFormat format = new SimpleDateFormat("dd MMM, yyyy");

                // The end date is parsed before the start date. A bad value in either jumps
                // straight to the catch block, which leaves the month and day labels as the layout
                // set them and gives the calendar button no listener.
                final Date endDate = sdf.parse(event.getEnd_date());
                final Date startDate = sdf.parse(event.getStart_date());

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(startDate.getTime());
                String month = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                // Cuts the localized full month name to at most three characters, so "September"
                // shows as "Sep"; Math.min keeps substring from throwing on a name shorter than
                // three.
                tvMonth.setText(month.substring(0, Math.min(3, month.length())));
                // Shows the day of the month as a plain number with no leading zero, so day 7
                // shows as "7".
                tvDate.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));

                calendarButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_INSERT on the Events URI opens the calendar app's editor without
                        // writing anything itself. The begin and end times are epoch milliseconds,
                        // and the event is marked as busy time.
                        Intent intent = new Intent(Intent.ACTION_INSERT)
                                .setData(CalendarContract.Events.CONTENT_URI)
                                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime())
                                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime())
                                .putExtra(CalendarContract.Events.TITLE, event.getName())
                                .putExtra(CalendarContract.Events.DESCRIPTION, event.getShort_description())
                                .putExtra(CalendarContract.Events.EVENT_LOCATION, event.getName_of_venue())
                                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
                        startActivity(intent);
                    }
                });
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The plain-text copy is filled in but hidden a few lines below; the description the
            // user sees comes from the WebView.
            tvDescription.setText(Html.fromHtml(event.getLong_description()));
            // A null or empty venue hides the whole venue row rather than showing a blank label.
            if (event.getName_of_venue() != null && event.getName_of_venue().length() > 0) {
                tvVenue.setText(Html.fromHtml(event.getName_of_venue()));
            } else {
                wrapVenue.setVisibility(View.GONE);
            }
            tvDescription.setVisibility(View.GONE);

            // Joins the mall names with ", " separators. An array of "A" and "B" builds "A, B, "
            // in the loop, and the trim below turns it into "A, B".
            if (event.getMalls() != null && event.getMalls().length > 0) {
                String malls = "";
                for (String mall : event.getMalls()) {
                    malls += mall + ", ";
                }

                // Because the array is non-empty here, the built string always ends with ", ", and
                // the trim drops exactly those two characters.
                if (malls.length() > 0 && malls.endsWith(", ")) {
                    malls = malls.substring(0, malls.length() - 2);
                }
                // Looked up here and null-checked, so a layout without this view simply skips the
                // mall list.
                TextView tvMalls = ((TextView) findViewById(R.id.tv_location));
                if (tvMalls != null) {
                    tvMalls.setText(malls);
                }
            }

            /**
             * Webview part
             */
            wvDescription.getSettings().setUseWideViewPort(false);
            // Overview mode and built-in zoom let wide HTML be zoomed within the WebView.
            wvDescription.getSettings().setLoadWithOverviewMode(true);
            wvDescription.getSettings().setBuiltInZoomControls(true);
            wvDescription.getSettings().setDisplayZoomControls(true);
            wvDescription.getSettings().setDefaultFontSize(16);
            // Loads the raw HTML with a null base URL and UTF-8 encoding, so the same string given
            // to the hidden TextView is rendered here as a page.
            wvDescription.loadDataWithBaseURL(null, event.getLong_description(), "text/html", "utf-8", null);

        }
    }
}
