/*
 * Drives the mall home screen and its three tabs (malls, events, offers) under Robolectric, along
 * with the detail, map and search screens. Location permission is granted and a fixed location is
 * set before each test. Most tests open the home screen through openMallHome, which waits until
 * the tabs hold 3 malls, 2 events and 2 offers. They then tap rows found by their text and follow
 * the started activity. tab(...) reaches each tab's list through the pager's HomeTabAdapter.
 * Assertions read the visible text, the started intents and the HTML handed to WebViews.
 */
package com.obrefen.vaap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.CalendarContract;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obrefen.vaap.activity.EventsDetailActivity;
import com.obrefen.vaap.activity.MallHomeActivity;
import com.obrefen.vaap.activity.MallsDetailActivity;
import com.obrefen.vaap.activity.MallsMapActivity;
import com.obrefen.vaap.activity.OffersDetailActivity;
import com.obrefen.vaap.activity.SearchMallActivity;
import com.obrefen.vaap.adapter.HomeTabAdapter;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.util2.EncryptedCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import sg.com.wind.vaap_gwc.R;

/** J30-J35: malls, events and offers near me, their details, the map and the search. */
@RunWith(RobolectricTestRunner.class)
public class MallJobsTest extends AppTestSupport {

    /**
     * Both location permissions are granted on the application before the location is set, so
     * every screen built in the test may read it.
     */
    @Before
    public void locatedAtGreatWorldCity() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locateAtGreatWorldCity();
    }

    @Test
    public void nearMeLoadsEachTab() {
        MallHomeActivity home = openMallHome();
        // Tab 0 lists the malls with the nearest one first; tabs 1 and 2 carry the events and the
        // offers.
        assertTrue(visibleText(tab(home, 0)).startsWith("Great World City"));
        assertTrue(visibleText(tab(home, 1)).contains("Riverside Music Night"));
        assertTrue(visibleText(tab(home, 2)).contains("20% off Running Shoes"));

        // The location icon starts the map screen.
        home.findViewById(R.id.iv_location).performClick();
        assertEquals(MallsMapActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(1);
        home.findViewById(R.id.iv_search).performClick();
        // Search started from the events page gets BUNDLE_MALL_SELECTED equal to the pager's
        // current page, 1. The default of -1 would reveal a missing extra.
        assertEquals(1, follow(home, SearchMallActivity.class).getIntent().getIntExtra("BUNDLE_MALL_SELECTED", -1));

        // a later screen is handed the same fix, not (0, 0), so the nearest mall still comes first
        MallHomeActivity later = openMallHome();
        // Waiting for all outstanding answers means the tab text is checked only after every load
        // has settled.
        idleUntilAnswered();
        assertTrue(visibleText(tab(later, 0)).startsWith("Great World City"));

        // location is turned off while a screen is away: the screens after it get (0, 0), never no location
        ActivityController<MallHomeActivity> left = Robolectric.buildActivity(MallHomeActivity.class).setup();
        shadowOf((LocationManager) left.get().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        left.pause().stop();
        openMallHome(); // connects again and finds no fix
        // Even with no GPS location, the next screen still lists all 3 malls.
        assertEquals(3, tab(openMallHome(), 0).getAdapter().getItemCount());
    }

    /**
     * A screen that is stopped and then resumed must read the location again and re-sort its
     * malls.
     */
    @Test
    public void nearMeReturnsWithAFreshLocation() {
        ActivityController<MallHomeActivity> screen = Robolectric.buildActivity(MallHomeActivity.class).setup();
        idleUntil(() -> tab(screen.get(), 0).getAdapter().getItemCount() == 3);
        // The first load's answer must arrive now, so it cannot overwrite the list after the
        // return.
        idleUntilAnswered();
        assertTrue(visibleText(tab(screen.get(), 0)).startsWith("Great World City"));

        // the user opens another screen, moves to East Point Square and comes back
        screen.pause().stop();
        // A new GPS location for the other mall is set while the screen is stopped.
        Location east = new Location(LocationManager.GPS_PROVIDER);
        east.setLatitude(1.3427);
        east.setLongitude(103.9530);
        shadowOf((LocationManager) screen.get().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, east);
        // restart, start and resume are the return path after a stop, with no new activity
        // instance, and the list must now lead with the mall near the new location.
        screen.restart().start().resume();
        idleUntil(() -> visibleText(tab(screen.get(), 0)).startsWith("East Point Square"));
    }

    /**
     * After a failed refresh on each of the three tabs, the spinner must stop.
     */
    @Test
    public void failedRefreshStopsTheSpinner() throws Exception {
        System.setProperty("http.proxyPort", "1"); // the network is down, and nothing was loaded before
        MallHomeActivity home = Robolectric.buildActivity(MallHomeActivity.class).setup().get();
        idleUntilAnswered();
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        for (int index = 0; index <= 2; index++) {
            // Each tab's RecyclerView sits directly inside its SwipeRefreshLayout, so getParent
            // gives the layout to refresh.
            SwipeRefreshLayout swipe = (SwipeRefreshLayout) tab(home, index).getParent();
            // The spinner is turned on first, so the wait only ends if the failed load turns it
            // off again. The index runs from 0 to 2 inclusive, covering all three tabs.
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) pull.get(swipe)).onRefresh();
            idleUntil(() -> !swipe.isRefreshing());
        }
    }

    @Test
    public void mallDetailsShowShopsOffersAndDirections() {
        MallHomeActivity home = openMallHome();
        // The nearest mall's detail must show its address, hours, phone, a shop and an offer. The
        // running shoes offer belongs to another mall and must not appear.
        MallsDetailActivity detail = openFromTab(home, 0, "Great World City", MallsDetailActivity.class);
        String text = visibleText(detail);
        for (String shown : new String[]{"Great World City", "1 Kim Seng Promenade", "10am - 10pm", "+65 6737 3855", "Book Nook", "1-for-1 Iced Latte"}) {
            assertTrue(shown, text.contains(shown));
        }
        assertFalse(text.contains("Running Shoes"));

        // Tapping a shop row dials that shop's own number, carried as the scheme-specific part of
        // the dial URI.
        click((RecyclerView) detail.findViewById(R.id.recycler_view_stores), "Kopi Corner");
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+65 6100 0001", dial.getData().getSchemeSpecificPart());
        // Directions go to the maps app's package as a google.navigation query that starts with
        // the mall's latitude.
        detail.findViewById(R.id.wrap_direction).performClick();
        Intent directions = shadowOf(detail).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", directions.getPackage());
        assertTrue(directions.getDataString().startsWith("google.navigation:q=1.2935"));
    }

    @Test
    public void mapMarkersOpenPreviewAndNavigation() {
        // the cached answer lists the malls in another order than the fresh one (nearest Great World City first)
        JsonArray malls = gateway.data().getAsJsonArray("Malls"), cachedMalls = new JsonArray();
        // This walks from the last index down to 0, so cachedMalls holds the same entries in
        // reverse order.
        for (int i = malls.size() - 1; i >= 0; i--) {
            cachedMalls.add(malls.get(i));
        }
        JsonObject cachedAnswer = new JsonObject();
        cachedAnswer.add("data", new JsonObject());
        cachedAnswer.getAsJsonObject("data").add("malls", cachedMalls);
        // The reversed list is stored encrypted under the malls cache key, in the shape
        // {"data":{"malls":[...]}}, before the map screen opens.
        CacheManager.getInstance().getCache().put("cache_gvaap_malls", EncryptedCache.getInstance().encrypt(cachedAnswer.toString()));

        MallsMapActivity map = Robolectric.buildActivity(MallsMapActivity.class).setup().get();
        GoogleMap[] googleMap = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> googleMap[0] = m);
        idleUntil(() -> googleMap[0] != null);
        // The fresh answer must also arrive, so the markers are checked after both the cached and
        // the fresh lists have been applied.
        idleUntilAnswered();
        String[] titles = {"East Point Square\n", "Harbour Point\n", "Great World City\n"};
        for (int i = 0; i < 3; i++) {
            // Clicking marker i must put titles[i] in the preview, and each click is expected to
            // report false.
            assertFalse(googleMap[0].performMarkerClick(i));
            assertEquals(titles[i], visibleText(map.findViewById(R.id.tv_title)));
        }
        // The preview now shows the last mall clicked, including its street address.
        assertTrue(visibleText(map.findViewById(R.id.wrap_preview)).contains("1 Kim Seng Promenade"));
        // Tapping the preview container starts navigation to that mall.
        map.findViewById(R.id.wrap_container).performClick();
        assertTrue(shadowOf(map).getNextStartedActivity().getDataString().startsWith("google.navigation:q=1.2935"));
    }

    @Test
    public void searchMatchesMallsByShopName() {
        MallHomeActivity home = openMallHome();
        home.findViewById(R.id.iv_search).performClick();
        SearchMallActivity search = follow(home, SearchMallActivity.class);
        // "book" matches only a shop name, so the results are that mall's row plus its matching
        // shop row: 2 items.
        type(search, R.id.et_search, "book");
        RecyclerView list = (RecyclerView) search.findViewById(R.id.recycler_view);
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        // The short extra wait lets the rows bind before their text is read.
        idleFor(100);
        assertEquals("Great World City\n1 Kim Seng Promenade\n10am - 10pm\nBook Nook (#02-05)\n10am - 9pm\n+65 6100 0002\n", visibleText(list));

        // a shop row opens nothing (its item is no mall)
        row(list, "Book Nook").performClick();
        // Tapping the shop row starts no activity at all.
        assertNull(shadowOf(search).getNextStartedActivity());

        // "o" is in each mall's title and in three of their shops' names: each mall is listed once
        type(search, R.id.et_search, "o");
        // Waiting for a count other than 2 avoids reading the old results. The new results are 3
        // mall rows plus 3 shop rows, 6 in all.
        idleUntil(() -> list.getAdapter().getItemCount() != 2);
        assertEquals(6, list.getAdapter().getItemCount());
    }

    @Test
    public void searchedEventAndOfferWithoutMallsShowNoOtherMall() {
        // The second event and the second promotion get empty malls arrays.
        gateway.data().getAsJsonArray("Events").get(1).getAsJsonObject().add("malls", new JsonArray());
        gateway.data().getAsJsonArray("Promotions").get(1).getAsJsonObject().add("malls", new JsonArray());
        MallHomeActivity home = openMallHome();
        String[] searched = {"kids", "shoes"};
        // Tab 1 is searched with searched[0] ("kids") and tab 2 with searched[1] ("shoes").
        for (int tab = 1; tab <= 2; tab++) {
            ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(tab);
            home.findViewById(R.id.iv_search).performClick();
            SearchMallActivity search = follow(home, SearchMallActivity.class);
            RecyclerView list = (RecyclerView) search.findViewById(R.id.recycler_view);
            type(search, R.id.et_search, searched[tab - 1]);
            idleUntil(() -> list.getAdapter().getItemCount() == 1);
            // The single match has no malls, so its row must not name the mall the other entries
            // use.
            assertFalse(visibleText(row(list, 0)).contains("Great World City"));
        }
    }

    @Test
    public void searchWithNoMatchShowsEmptyView() {
        // This is the offers tab.
        MallHomeActivity home = openMallHome();
        ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(2);
        home.findViewById(R.id.iv_search).performClick();
        SearchMallActivity search = follow(home, SearchMallActivity.class);
        type(search, R.id.et_search, "sushi");
        // "sushi" matches nothing, so the empty view shows and the list is hidden.
        idleUntil(() -> search.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, search.findViewById(R.id.recycler_view).getVisibility());
    }

    @Test
    public void searchOpensBeforeTheListIsLoaded() {
        // The search screen is started directly on the events index, before any home screen has
        // loaded a list, and typing into it must not close it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchMallActivity.class).putExtra("BUNDLE_MALL_SELECTED", 1);
        SearchMallActivity search = Robolectric.buildActivity(SearchMallActivity.class, intent).setup().get();
        type(search, R.id.et_search, "music");
        assertFalse(search.isFinishing());
    }

    @Test
    public void eventAndOfferDetails() {
        MallHomeActivity home = openMallHome();
        EventsDetailActivity event = openFromTab(home, 1, "Riverside Music Night", EventsDetailActivity.class);
        String text = visibleText(event);
        // The event detail shows the month and day on separate lines, as well as its venue and
        // mall.
        assertTrue(text.contains("Riverside Music Night") && text.contains("Jun\n6") && text.contains("Level 1 Atrium") && text.contains("Great World City"));
        // The calendar button must send ACTION_INSERT carrying the event's title.
        event.findViewById(R.id.btn_calendar).performClick();
        Intent insert = shadowOf(event).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Riverside Music Night", insert.getStringExtra(CalendarContract.Events.TITLE));
        // the description reaches the page as the HTML it is, not read as URL-encoded
        assertEquals("<p>Free live music every Friday.</p>", shadowOf((WebView) event.findViewById(R.id.wv_description)).getLastLoadDataWithBaseURL().data);

        // The offer detail shows its validity and its mall, and its description reaches the
        // WebView as HTML.
        OffersDetailActivity offer = openFromTab(home, 2, "20% off Running Shoes", OffersDetailActivity.class);
        text = visibleText(offer);
        assertTrue(text.contains("20% off Running Shoes") && text.contains("Valid until 31 Dec, 2030") && text.contains("Harbour Point"));
        assertEquals("<p>Selected models only.</p>", shadowOf((WebView) offer.findViewById(R.id.wv_description)).getLastLoadDataWithBaseURL().data);
    }

    /**
     * Blocks until the three tabs hold 3 malls, 2 events and 2 offers. It then runs 100 ms more,
     * so the rows are bound before tests read or tap them.
     */
    private MallHomeActivity openMallHome() {
        MallHomeActivity home = Robolectric.buildActivity(MallHomeActivity.class).setup().get();
        idleUntil(() -> tab(home, 0).getAdapter().getItemCount() == 3 && tab(home, 1).getAdapter().getItemCount() == 2 && tab(home, 2).getAdapter().getItemCount() == 2);
        idleFor(100);
        return home;
    }

    /** Taps the row of a tab that shows the text and opens the screen it starts. */
    private static <T extends Activity> T openFromTab(MallHomeActivity home, int index, String text, Class<T> screen) {
        click(tab(home, index), text);
        return follow(home, screen);
    }

    private static RecyclerView tab(MallHomeActivity home, int index) {
        // The adapter's item at index is the page's fragment, and its view holds that tab's list.
        HomeTabAdapter tabs = (HomeTabAdapter) ((ViewPager) home.findViewById(R.id.view_pager)).getAdapter();
        return (RecyclerView) tabs.getItem(index).getView().findViewById(R.id.recycler_view);
    }
}
