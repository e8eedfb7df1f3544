/*
 * Drives MainActivity's map screen and the PoiLocationActivity place picker under Robolectric. A
 * fix comes from ShadowLocationManager's last known GPS location, and place names come from the
 * shadow of the Geocoder that GeocoderSupport returns. Couriers and stations come from the server.
 * Tests touch the map with synthetic MotionEvents at screen points projected from marker
 * positions, and read markers by reflection from the map fragment's private lists. Every activity
 * is opened through `open`, which records its controller for `closeScreens`. The static
 * AppEnv.latLng is cleared before and after each test, so no fix carries from one test to the
 * next.
 */
package com.mivabex.tang.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.services.core.GeocoderSupport;
import com.mivabex.tang.AppEnv;
import com.mivabex.tang.AppTestBase;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.CourierModel;
import com.mivabex.tang.data.PoiModel;
import com.mivabex.tang.data.StationModel;
import com.mivabex.tang.view.CustomTitleLayout;
import com.mivabex.tang.view.ExpressServiceInfoView;

import common.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The map of MainActivity locates the device through the
 * framework's LocationManager, names the place through its Geocoder, and asks the stand-in server
 * for the couriers and stations around it (Hangzhou, stubs/com/mivabex/stubserver/couriers.json).
 */
public class MainMapJobsTest extends AppTestBase {

    /**
     * The fix most tests use. Tests compare AppEnv.latLng with it to 1e-9 and expect the courier
     * data to lie around it.
     */
    private static final double LAT = 30.2741, LNG = 120.1551;

    /**
     * Controllers of every activity opened through `open`, in opening order. The recreate tests
     * take index 0 because that screen was opened first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @Before
    public void loggedOutWithoutFix() {
        // An account left signed in is reset so the map runs logged out; when there is none, reset
        // is skipped.
        if (AccountManager.getInstance().getAccount() != null) {
            AccountManager.getInstance().reset(null);
        }
        // `openMap` reads a null fix as "don't wait for couriers", so a fix from another test must
        // not remain.
        AppEnv.latLng = null;
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy(); // stops the courier timer and the map's threads
        }
        AppEnv.latLng = null;
    }

    @Test
    public void locateMe() throws Exception {
        // The last known fix must exist before the activity is created, because the screen locates
        // during setup.
        giveLocation(LAT, LNG);
        givePlaces(place("武林广场", "浙江省杭州市下城区武林广场1号", LAT, LNG));
        MainActivity main = openMap();

        // The send button turns enabled only with a fix; noFixKeepsSendDisabled checks the
        // disabled side.
        assertTrue(main.findViewById(R.id.call_bt).isEnabled());
        assertEquals(LAT, AppEnv.latLng.latitude, 1e-9);
        assertEquals(LNG, AppEnv.latLng.longitude, 1e-9);
        assertEquals("在 武林广场 附近", infoTitle(main));
        // The map's address view cuts the given line with an ellipsis, so only its leading
        // characters appear before the three dots.
        assertEquals("浙江省杭州市下城区武...", text(map(main), R.id.address));

        // The title's left button finishes the map screen.
        title(main).getLeftLayout().performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void noFixKeepsSendDisabled() throws Exception {
        // No giveLocation here, so `openMap` sees a null AppEnv.latLng and returns without
        // waiting.
        MainActivity main = openMap();
        assertFalse(main.findViewById(R.id.call_bt).isEnabled());
        assertNull(AppEnv.latLng);
        assertNull(infoTitle(main));

        // A live location update reaches the already open screen and is enough to set the fix and
        // enable send.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(LAT, LNG));
        waitFor(() -> main.findViewById(R.id.top_layout).isShown()); // the couriers' reply is in
        assertTrue(main.findViewById(R.id.call_bt).isEnabled());
        assertEquals(LAT, AppEnv.latLng.latitude, 1e-9);

        // location off: the fix fails; once location is on again, ↻ locates
        ShadowLocationManager locations = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both providers off, pressing the locate button can't get a fix. After the looper
        // idles, send is disabled again.
        main.findViewById(R.id.location_now).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(main.findViewById(R.id.call_bt).isEnabled());
        // Re-enables GPS with a new last known fix, so the next press of the locate button
        // succeeds.
        giveLocation(LAT, LNG);
        main.findViewById(R.id.location_now).performClick();
        waitFor(() -> main.findViewById(R.id.call_bt).isEnabled());
    }

    @Test
    public void nearbyCouriersAndStations() throws Exception {
        giveLocation(LAT, LNG);
        MainActivity main = openMap();

        assertEquals("附近共有 3 个站点可以为您提供服务", text(main, R.id.top_hint_title));
        List<String> names = new ArrayList<String>();
        // Names come from the CourierModel objects attached to the markers in the fragment's
        // courier list.
        for (CourierModel c : models(main, CourierModel.class)) {
            names.add(c.name);
        }
        assertEquals(8, names.size()); // 郑师傅 is 7 km away
        assertFalse(names.contains("郑师傅"));
        // Station markers are counted apart from couriers and must match the three stations in the
        // top hint.
        assertEquals(3, models(main, StationModel.class).size());
    }

    @Test
    public void courierAndStationCardAndCall() throws Exception {
        giveLocation(LAT, LNG);
        MainActivity main = openMap();
        View card = main.findViewById(R.id.postman_info_layout);

        // `tap` projects the marker's LatLng to a screen point and touches there, so the card
        // shown is the hit marker's.
        tap(main, marker(main, "王师傅").getPosition());
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("王师傅", text(main, R.id.postman_name));
        assertEquals("顺丰速运", text(main, R.id.postman_company));
        // A delta of 0 requires the rating to be exactly 4.5.
        assertEquals(4.5f, ((RatingBar) main.findViewById(R.id.postman_rating)).getRating(), 0);
        // the service table, also when filled before its first measure, lays its rows out at its width
        ExpressServiceInfoView table = new ExpressServiceInfoView(main);
        table.initData(((CourierModel) marker(main, "王师傅").getObject()).company_service);
        // Width exactly 300 and height unspecified, so the table takes the height its rows need;
        // layout then places it at that size.
        table.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        table.layout(0, 0, 300, table.getMeasuredHeight());
        assertEquals(184, table.getChildAt(1).findViewById(R.id.item_content).getWidth()); // 300 - 16 padding - 100 title
        main.findViewById(R.id.phone_icon).performClick();
        // Calling from the card uses ACTION_CALL with the courier's number, while the company list
        // uses ACTION_DIAL.
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000101", call.getDataString());

        // A station marker switches the card to its station layout and hides the courier layout.
        tap(main, marker(main, "顺丰速运武林营业点").getPosition());
        assertEquals(View.VISIBLE, main.findViewById(R.id.station_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.postman_layout).getVisibility());
        assertEquals("下城区武林路100号", text(main, R.id.station_address));

        // A point 5 px in from the map's bottom-left corner is expected to hit no marker, and
        // tapping there hides the card.
        Point corner = new Point(5, map(main).getHeight() - 5);
        tap(main, map(main).getMap().getProjection().fromScreenLocation(corner));
        assertEquals(View.GONE, card.getVisibility());
    }

    @Test
    public void companyListDials() throws Exception {
        giveLocation(LAT, LNG);
        MainActivity main = openMap();
        View mapScreen = main.findViewById(R.id.top_layout);

        // The right title view switches from the map to the company list.
        title(main).getRightView().performClick();
        idle();
        ListView list = (ListView) main.findViewById(R.id.list_view);
        assertEquals(7, list.getAdapter().getCount());
        assertFalse(mapScreen.isShown());
        // Builds the first row with no convertView. Clicking it must dial the number shown in that
        // row.
        View sf = list.getAdapter().getView(0, null, list);
        assertEquals("95338", ((TextView) sf.findViewById(R.id.phone)).getText().toString());
        sf.performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:95338", dial.getDataString());

        // The list has its own title within its parent: the right view switches back to the map,
        // the left finishes the activity.
        CustomTitleLayout listTitle = (CustomTitleLayout) ((View) list.getParent()).findViewById(R.id.title);
        listTitle.getRightView().performClick();
        idle();
        assertTrue(mapScreen.isShown());
        assertFalse(list.isShown());
        listTitle.getLeftLayout().performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void pickPlaceBySearch() throws Exception {
        giveLocation(LAT, LNG);
        MainActivity main = openMap();

        // `openPicker` taps the info window and opens the picker with the intent MainActivity
        // started for a result.
        PoiLocationActivity pick = openPicker(main);
        // The places are set after the picker has opened, so only the search lookup returns them.
        givePlaces(place("西溪湿地", "杭州市西湖区天目山路518号", 30.29, 120.10));
        ListView results = (ListView) pick.findViewById(R.id.list_view); // the search list is added first
        search(pick, "   "); // blank: no search, the map's list stays
        assertFalse(results.isShown());
        search(pick, "湿地");
        // The search answers asynchronously, so the test waits for the single result row.
        waitFor(() -> results.getAdapter().getCount() == 1);
        assertTrue(results.isShown());
        View row = results.getAdapter().getView(0, null, results);
        // Choosing a row sets the picker's result and finishes it.
        results.performItemClick(row, 0, 0);
        assertTrue(pick.isFinishing());

        // `receiveResult` hands the picker's result code and intent to MainActivity as its
        // activity result.
        shadowOf(main).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        // The chosen place becomes the centre: stations are fetched around it (one here) and the
        // camera moves to its latitude.
        waitFor(() -> "附近共有 1 个站点可以为您提供服务".equals(text(main, R.id.top_hint_title)));
        assertEquals("在 西溪湿地 附近", infoTitle(main));
        assertEquals(30.29, map(main).getMap().getCameraPosition().target.latitude, 1e-4);
    }

    /** Re-created on the company list, the map screen keeps one map and one list; the list's title returns to the map. */
    @Test
    public void recreatedOnTheCompanyList() throws Exception {
        giveLocation(LAT, LNG);
        // Switches to the company list before recreating, so the rebuilt activity starts from that
        // state.
        title(openMap()).getRightView().performClick();
        idle();
        // The rebuilt activity must hold exactly the map and the list in its container, not a
        // second copy of either.
        MainActivity main = (MainActivity) opened.get(0).recreate().get();
        idle();
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.fragment_container)).getChildCount());
        ListView list = (ListView) main.findViewById(R.id.list_view);
        ((CustomTitleLayout) ((View) list.getParent()).findViewById(R.id.title)).getRightView().performClick();
        idle();
        assertTrue(map(main).isShown());
        assertFalse(list.isShown());
    }

    /** Without a fix the picker stays where it is; re-created, it keeps one pair of screens and lists the places again. */
    @Test
    public void pickerWithoutFixRecreated() throws Exception {
        ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        // Both providers off, so the picker opens with no fix.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // An empty address line; the name alone fills the place.
        givePlaces(place("武林广场", "", LAT, LNG));
        PoiLocationActivity pick = open(Robolectric.buildActivity(PoiLocationActivity.class));
        assertTrue(map(pick).getMap().getCameraPosition().target.latitude > 1); // not moved to (0, 0)

        // Recreated, the picker must keep one pair of screens and list the geocoder's place again.
        pick = (PoiLocationActivity) opened.get(0).recreate().get();
        assertEquals(2, ((ViewGroup) pick.findViewById(R.id.fragment_container)).getChildCount());
        ListView places = (ListView) ((View) map(pick).getParent().getParent()).findViewById(R.id.list_view);
        waitFor(() -> places.getAdapter().getCount() == 1);
    }

    /** The place list follows the dragged map; the title's confirm returns its first place. */
    @Test
    public void pickerListsPlacesAroundTheDraggedPin() throws Exception {
        giveLocation(LAT, LNG);
        givePlaces(place("武林广场", "", LAT, LNG), place("杭州剧院", "", 30.275, 120.156));
        // EXTRA_LAT and EXTRA_LNG start the picker centred on the fix, as MainActivity passes
        // them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PoiLocationActivity.class)
                .putExtra(PoiLocationActivity.EXTRA_LAT, LAT).putExtra(PoiLocationActivity.EXTRA_LNG, LNG);
        PoiLocationActivity pick = open(Robolectric.buildActivity(PoiLocationActivity.class, intent));
        MapView map = (MapView) pick.findViewById(R.id.map);
        ListView places = (ListView) ((View) map.getParent().getParent()).findViewById(R.id.list_view);
        waitFor(() -> places.getAdapter().getCount() == 2);

        // From now on the geocoder returns one place. After the drag, the list must show the
        // lookup made around the new centre.
        givePlaces(place("武林广场", "", LAT, LNG));
        drag(map);
        waitFor(() -> places.getAdapter().getCount() == 1);
        // The finger moves 50 px down and right, and the camera target must end up north of LAT.
        assertTrue(map.getMap().getCameraPosition().target.latitude > LAT);

        ((CustomTitleLayout) pick.findViewById(R.id.title)).getRightView().performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // The result carries the place as JSON under "poi", parsed back with the app's Gson.
        PoiModel poi = AppUtils.gson.fromJson(shadowOf(pick).getResultIntent().getStringExtra("poi"), PoiModel.class);
        assertEquals("武林广场", poi.title);
    }

    /** A refresh of the couriers keeps the selected one, by id, and selects no other. */
    @Test
    public void courierSelectionKeptByIdAcrossRefreshes() throws Exception {
        giveLocation(LAT, LNG);
        MainActivity main = openMap();

        // A refresh with nothing selected must select nothing and keep all eight couriers.
        relocate(main);
        assertEquals(0, selected(main).size());
        assertEquals(8, models(main, CourierModel.class).size());

        // After selecting 王师傅 and refreshing, exactly one new courier is selected, with id 1.
        // Selection follows the id across new model objects.
        tap(main, marker(main, "王师傅").getPosition());
        relocate(main);
        List<CourierModel> selected = selected(main);
        assertEquals(1, selected.size());
        assertEquals(1, selected.get(0).id);
        assertEquals(8, models(main, CourierModel.class).size());
    }

    /** With no station near, the top hint points to the company list; an unnamed place reads "未知地点". */
    @Test
    public void noStationNearPointsToTheCompanyList() throws Exception {
        // A fix far from the courier data: no couriers, no station in the hint, and a geocoder
        // with no place.
        giveLocation(39.9042, 116.4074);
        MainActivity main = openMap();

        assertEquals("请点击右上角切换到快递公司列表", text(main, R.id.top_hint_title));
        assertEquals(0, models(main, CourierModel.class).size());
        assertEquals("在 未知地点 附近", infoTitle(main));
    }

    // ---- helpers ----

    private static void giveLocation(double lat, double lng) {
        ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        // Enables GPS as well, because earlier steps of a test may have turned it off.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(lat, lng));
    }

    private static Location at(double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        // Stamped with the current wall time; without this the Location's time would be 0.
        here.setTime(System.currentTimeMillis());
        return here;
    }

    private static void givePlaces(Address... places) {
        // Each reverse lookup on this shadowed Geocoder returns this list until `givePlaces` is
        // called again.
        shadowOf(GeocoderSupport.geocoder(RuntimeEnvironment.getApplication())).setFromLocation(Arrays.asList(places));
    }

    private static Address place(String name, String line, double lat, double lng) {
        // Every place gets the same locality. Only name, line and coordinates differ between
        // calls.
        Address a = new Address(Locale.CHINA);
        a.setFeatureName(name);
        a.setAddressLine(0, line);
        a.setLocality("杭州市");
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    private <T extends Activity> T open(ActivityController<T> controller) throws Exception {
        // Recorded before setup, so `closeScreens` also tears down a controller whose setup threw.
        opened.add(controller);
        controller.setup();
        idle();
        return controller.get();
    }

    /** Opens the map and waits for the fix, the place and the server's couriers to land. */
    private MainActivity openMap() throws Exception {
        final MainActivity main = open(Robolectric.buildActivity(MainActivity.class));
        // Waits only when a fix exists. Without one the couriers never arrive and the info title
        // stays null, so waiting would never end.
        if (AppEnv.latLng != null) {
            waitFor(() -> main.findViewById(R.id.top_layout).isShown() && infoTitle(main) != null);
        }
        return main;
    }

    /** ↻: locates again and waits for the couriers of the new fix (new markers). */
    private void relocate(MainActivity main) throws Exception {
        // Courier markers are replaced on each reply, so the old first marker leaving the list
        // marks the refresh. The list must hold at least one marker.
        Marker before = markers(main).get(0);
        main.findViewById(R.id.location_now).performClick();
        waitFor(() -> !markers(main).contains(before));
    }

    private PoiLocationActivity openPicker(MainActivity main) throws Exception {
        MapView map = map(main);
        // The info window is the parent of content_layout. Its window position minus the map's
        // gives its offset inside the map, and the touch lands 5 px within it.
        View window = (View) map.findViewById(R.id.content_layout).getParent();
        int[] w = new int[2];
        int[] m = new int[2];
        window.getLocationInWindow(w);
        map.getLocationInWindow(m);
        touch(map, w[0] - m[0] + 5, w[1] - m[1] + 5);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The picker must be started for REQUEST_SELECT_POI with the current fix's latitude.
        assertEquals(MainActivity.REQUEST_SELECT_POI, started.requestCode);
        assertEquals(LAT, started.intent.getDoubleExtra(PoiLocationActivity.EXTRA_LAT, 0), 1e-9);
        return open(Robolectric.buildActivity(PoiLocationActivity.class, started.intent));
    }

    private static void search(PoiLocationActivity pick, String text) {
        ((TextView) ((CustomTitleLayout) pick.findViewById(R.id.title)).getMidLayout().getChildAt(0)).setText(text);
        idle();
    }

    private static void tap(MainActivity main, LatLng at) {
        // The projection turns the LatLng into map-view pixels, which `touch` uses directly as
        // event coordinates.
        Point p = map(main).getMap().getProjection().toScreenLocation(at);
        touch(map(main), p.x, p.y);
    }

    /** A tap: the map confirms it once the double-tap time has passed. */
    private static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling 500 ms moves the looper clock past the double-tap wait, so the map reports the
        // single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void drag(View map) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Ten moves of 5 px at 10 ms steps take the finger from (100, 100) to (150, 150); the up
        // follows at 120 ms.
        for (int i = 1; i <= 10; i++) {
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100 + i * 5, 100 + i * 5, 0));
        }
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 150, 150, 0));
        idle();
    }

    private static void idle() {
        // Runs what is due on the main looper now, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MapView map(Activity a) {
        return (MapView) a.findViewById(R.id.map);
    }

    private static CustomTitleLayout title(Activity a) {
        return (CustomTitleLayout) a.findViewById(R.id.title);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The title of the info window over the current-place marker, null while it is loading. */
    private static String infoTitle(MainActivity main) {
        // Looked up inside the map view, not the activity, so the screen's own CustomTitleLayout
        // with the same id isn't found.
        View title = map(main).findViewById(R.id.title);
        return title != null && title.isShown() ? ((TextView) title).getText().toString() : null;
    }

    private static <T> List<T> models(MainActivity main, Class<T> type) throws Exception {
        List<T> found = new ArrayList<T>();
        for (Marker m : markers(main)) {
            // Keeps only markers whose attached object is of the asked type, cast to it.
            if (type.isInstance(m.getObject())) {
                found.add(type.cast(m.getObject()));
            }
        }
        return found;
    }

    private static List<CourierModel> selected(MainActivity main) throws Exception {
        List<CourierModel> selected = new ArrayList<CourierModel>();
        for (CourierModel c : models(main, CourierModel.class)) {
            if (c.isSelect) {
                selected.add(c);
            }
        }
        return selected;
    }

    private static Marker marker(MainActivity main, String name) throws Exception {
        for (Marker m : markers(main)) {
            Object o = m.getObject();
            if (o instanceof CourierModel && name.equals(((CourierModel) o).name)
                    || o instanceof StationModel && name.equals(((StationModel) o).name)) {
                return m;
            }
        }
        // A missing name fails the test here instead of with a null pointer later.
        throw new AssertionError("no marker " + name);
    }

    /** The courier and station markers the map fragment keeps (the map lists only those on screen). */
    @SuppressWarnings("unchecked")
    private static List<Marker> markers(MainActivity main) throws Exception {
        // The fragment in fragment_container is the map fragment while the map screen is shown.
        Object fragment = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        List<Marker> all = new ArrayList<Marker>();
        for (String name : new String[] {"courierMarkList", "stationMarkList"}) {
            // The fields are read by their private names; renaming either in MainLocationFragment
            // makes this throw NoSuchFieldException.
            Field list = MainLocationFragment.class.getDeclaredField(name);
            list.setAccessible(true);
            all.addAll((List<Marker>) list.get(fragment));
        }
        return all;
    }
}
