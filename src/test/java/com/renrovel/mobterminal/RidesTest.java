package com.renrovel.mobterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import fleetserver.FleetServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import pl.com.ekotrade.mobterminal.R;

/** The ride jobs driven through rides_intervals_activity and rides_map_activity, against the fleet server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RidesTest.PlaceGeocoder.class)
public class RidesTest {
    /**
     * One day in milliseconds.
     */
    static final long DAY = 86400000L;

    /** A geocoder that names every place by its coordinates. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, place(latitude, longitude));
            return Collections.singletonList(address);
        }
    }

    static String place(double latitude, double longitude) {
        // Locale.US keeps the dot as the decimal separator in any default locale, giving for
        // example "52.3915 16.9588".
        return String.format(Locale.US, "%.4f %.4f", latitude, longitude);
    }

    @BeforeClass
    public static void startServer() {
        FleetServer.ensureStarted();
    }

    @Before
    public void setUp() {
        // The static settings are rebuilt for each test so no account or trail change carries over
        // between tests.
        TerminalConstants.settings = new TerminalConstants.TerminalSettings();
        TerminalConstants.settings.login = "demo";
        TerminalConstants.settings.password = "demo123";
        TerminalConstants.settings.version = 2;
        TerminalConstants.trailSettings = new TerminalConstants.TrailSettings();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Checks once before waiting, then tries up to 1000 rounds of 10 ms, about 10 s. Each
        // round idles the main looper so results posted by background work are delivered. Fails if
        // the condition is never met.
        boolean met = done.getAsBoolean();
        for (int i = 0; i < 1000 && !met; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            met = done.getAsBoolean();
        }
        assertTrue(met);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The time range screen for a vehicle, with the range choice and custom range stored before. */
    static rides_intervals_activity rangeScreen(int sn, String name, int range, long begin, long end) {
        // commit() writes synchronously, so the screen built next reads the range choice and
        // bounds while it is created.
        prefs().edit().putInt("timeRangesSelected", range).putLong("beginTime", begin).putLong("endTime", end).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), rides_intervals_activity.class)
                .putExtra("snPojazdu", sn).putExtra("nazwa", name);
        return Robolectric.buildActivity(rides_intervals_activity.class, intent).setup().get();
    }

    /** Presses the load button and waits for the map screen's intent, or for a message (null). */
    static Intent load(rides_intervals_activity screen) throws InterruptedException {
        // Remembers the dialog shown before the click, so an old AlertDialog from an earlier load
        // is not taken for this load's message.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.rides_load).performClick();
        // A one-slot array holds the intent because the lambda cannot assign a local.
        // getNextStartedActivity removes what it returns, so the first one seen must be kept.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null
                || ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != before);
        return next[0];
    }

    static String message() {
        // Pending looper work runs first so the dialog's text is set.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().trim();
    }

    /** The Scania's last 7 days on the map screen, with the map, markers and summary in place. */
    static rides_map_activity mapScreen() throws InterruptedException {
        long now = System.currentTimeMillis();
        Intent intent = load(rangeScreen(5001, "Scania", 3, now - 7 * DAY, now));
        rides_map_activity map = Robolectric.buildActivity(rides_map_activity.class, intent).setup().get();
        // Waits for the map to be ready and the route's markers to be placed.
        waitFor(() -> map.map != null && !map.routeMarkers.isEmpty());
        return map;
    }

    static void click(View view) {
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
    }

    static void touch(View view, int action) {
        // Sends a single event at (0, 0). Press and release are separate calls so a test can let
        // time pass between them.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    static List<MapModels.MarkerInfo> markers(rides_map_activity map, int type) {
        List<MapModels.MarkerInfo> found = new ArrayList<>();
        for (MapModels.MarkerInfo m : map.routeMarkers)
            if (m.type == type) found.add(m);
        return found;
    }

    @Test
    public void timeRangeIsRememberedAndTheCustomRangeIsPickedInTheDialog() throws Exception {
        rides_intervals_activity screen = rangeScreen(5001, "Scania", 0, 0, 0);
        Spinner spinner = (Spinner) screen.findViewById(R.id.rides_spinner);
        // There are four choices: today, yesterday, the last 7 days, and the custom range at 3.
        // The date row shows only for the custom range.
        assertEquals(4, spinner.getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.rides_intervals_dates).getVisibility());
        spinner.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, prefs().getInt("timeRangesSelected", -1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rides_intervals_dates).getVisibility());

        screen.findViewById(R.id.rides_intervals_beginning_b).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.rides_DatePickerBegin)).updateDate(2030, 4, 12);
        ((DatePicker) dialog.findViewById(R.id.rides_DatePickerEnd)).updateDate(2030, 4, 10);
        // DatePicker months count from 0, so 4 is May. A begin after the end is refused, and the
        // stored begin keeps its earlier value.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(screen.getString(R.string.incorrect_datetime_range), message());
        long begin = prefs().getLong("beginTime", 0);
        assertTrue(begin < System.currentTimeMillis());

        screen.findViewById(R.id.rides_intervals_end_b).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The end button opens the same dialog with the end toggle on.
        assertTrue(((ToggleButton) dialog.findViewById(R.id.rides_time_endButton)).isChecked());
        ((DatePicker) dialog.findViewById(R.id.rides_DatePickerBegin)).updateDate(2030, 4, 10);
        ((DatePicker) dialog.findViewById(R.id.rides_DatePickerEnd)).updateDate(2030, 4, 12);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 10 to 12 May is exactly two days.
        assertEquals(2 * DAY, prefs().getLong("endTime", 0) - prefs().getLong("beginTime", 0));
        assertTrue(((TextView) screen.findViewById(R.id.rides_intervals_end)).getText().toString().contains("12 May 2030"));

        // any switch change turns full analysis on and fast route off, and is saved
        SwitchCompat full = (SwitchCompat) screen.findViewById(R.id.rides_fullAnaliseSwitch);
        full.setChecked(false);
        // Even a call that unchecks it leaves full analysis on.
        assertTrue(full.isChecked());
        assertFalse(((CompoundButton) screen.findViewById(R.id.rides_fastRouteSwitch)).isChecked());
        assertTrue(prefs().getBoolean("fullAnaliseEnabled", false));
        assertFalse(prefs().getBoolean("fastRouteEnabled", true));
    }

    @Test
    public void theDriverPickedFromTheVehicleListBecomesTheRidesVehicle() throws Exception {
        page1_activity.vehicleItems = new ArrayList<>();
        // The vehicle list is fetched into the static list that the search screen shows.
        assertTrue(TerminalUtils.fetchAvailableVehicles(Robolectric.setupActivity(Activity.class), page1_activity.vehicleItems));
        long now = System.currentTimeMillis();
        rides_intervals_activity screen = rangeScreen(5001, "Scania", 3, now - 7 * DAY, now);
        screen.findViewById(R.id.rides_select_driver).performClick();
        IntentForResult search = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(2, search.requestCode);
        // The search was also recorded as a plain started activity. Taking it off keeps load()
        // below from reading it as the map intent.
        shadowOf(screen).getNextStartedActivity();
        cars_search_activity cars = Robolectric.buildActivity(cars_search_activity.class, search.intent).setup().get();
        ListView list = (ListView) cars.findViewById(R.id.pojazdyLista);
        assertEquals(5, list.getCount());
        int volvo = 0;
        while (!list.getItemAtPosition(volvo).toString().contains("Volvo") && volvo < 4) volvo++;
        list.performItemClick(null, volvo, volvo);
        // The search screen's result is handed back by hand, as no real activity stack runs.
        shadowOf(screen).receiveResult(search.intent, Activity.RESULT_OK, shadowOf(cars).getResultIntent());
        assertEquals("Volvo FH 500", ((TextView) screen.findViewById(R.id.rides_driver_selected)).getText().toString());
        Intent map = load(screen);
        assertEquals(5002, map.getIntExtra("snPojazdu", 0));
        assertEquals("Volvo FH 500", map.getStringExtra("nazwa"));
    }

    @Test
    public void loadingOpensTheMapWithTheSummaryAndEventsOrSaysThereWasNoActivity() throws Exception {
        long now = System.currentTimeMillis();
        rides_intervals_activity screen = rangeScreen(5001, "Scania", 3, now - 7 * DAY, now);
        Intent intent = load(screen);
        assertEquals(rides_map_activity.class.getName(), intent.getComponent().getClassName());
        // The summary figures travel as extras: 146 km, one refuelling of 180 l, and the t1 label.
        assertEquals(146, intent.getIntExtra("sum_distance", 0));
        assertEquals(1, intent.getIntExtra("sum_refuelingCntr", 0));
        assertEquals(180.0, intent.getDoubleExtra("sum_refueling", 0), 1e-9);
        assertEquals("Chłodnia przód", intent.getStringExtra("t1"));
        assertEquals(39, rides_map_activity.points.size());
        // the busy dialog went from the plain spinner to the circle progress, and was closed
        Dialog busy = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.findViewById(R.id.circle_progress2) != null) busy = d;
        assertNotNull(busy);
        assertFalse(busy.isShowing());
        assertEquals(View.VISIBLE, busy.findViewById(R.id.circle_progress2).getVisibility());
        // back on the same screen, a range where the truck stood still has no averages of the last one
        screen.session.beginTime = now - 62 * 60000L;
        screen.session.endTime = now - 28 * 60000L;
        intent = load(screen);
        assertEquals(0, intent.getIntExtra("sum_distance", -1));
        assertEquals(0, intent.getDoubleExtra("sum_avSpeed", -1), 0);
        assertEquals(0, intent.getDoubleExtra("sum_avFuelCon", -1), 0);

        // 30 to 20 days back holds no data, so a message is shown and no map screen opens.
        rides_intervals_activity empty = rangeScreen(5001, "Scania", 3, now - 30 * DAY, now - 20 * DAY);
        assertNull(load(empty));
        assertEquals(empty.getString(R.string.no_data_to_generate_report), message());
        assertNull(shadowOf(empty).getNextStartedActivity());
    }

    @Test
    public void theMapDrawsTheRouteWithItsEventMarkersAndFitsItInView() throws Exception {
        rides_map_activity map = mapScreen();
        Polyline route = ReflectionHelpers.getField(map, "routePolyline");
        assertEquals(39, route.getPoints().size());
        assertEquals(1, markers(map, 50).size());
        assertEquals(1, markers(map, 60).size());
        MapModels.MarkerInfo refuel = markers(map, 4).get(0);
        assertEquals(map.getString(R.string.rides_route_refueling) + ": 180.0l", refuel.marker.getTitle());
        int stoppings = 0;
        for (MapModels.RidePoint p : rides_map_activity.points)
            if (p.stopType == 1) stoppings++;
        // There is one stopping marker, of type 1, per point whose stopType is 1.
        assertEquals(stoppings, markers(map, 1).size());
        MapModels.RidePoint first = rides_map_activity.points.get(0);
        assertEquals(new LatLng(first.latitude, first.longitude), map.currentMarker.getPosition());

        click(map.findViewById(R.id.rides_show_all_route_btn));
        shadowOf(Looper.getMainLooper()).idle();
        LatLng target = map.map.getCameraPosition().target;
        // The camera target lands inside a box around the route, zoomed out below 15.
        assertTrue(target.latitude > 52.2 && target.latitude < 52.5 && target.longitude > 16.5 && target.longitude < 17.1);
        assertTrue(map.map.getCameraPosition().zoom < 15);
    }

    @Test
    public void turningTheScreenKeepsTheRideUntilTheMapIsClosed() throws Exception {
        long now = System.currentTimeMillis();
        // recreate() rebuilds the activity as a screen turn does, and the static points survive
        // it.
        ActivityController<rides_map_activity> controller = Robolectric.buildActivity(rides_map_activity.class,
                load(rangeScreen(5001, "Scania", 3, now - 7 * DAY, now))).setup().recreate();
        rides_map_activity map = controller.get();
        waitFor(() -> map.map != null && !map.routeMarkers.isEmpty());
        assertEquals(39, ((SeekBar) map.findViewById(R.id.rides_seekBar)).getMax() + 1);
        map.finish();
        controller.pause().stop().destroy();
        // Only finishing and destroying the map clears the static points.
        assertNull(rides_map_activity.points);
    }

    @Test
    public void playbackMovesTheCarAndFillsTheCellsAndTheTrailFollowsIt() throws Exception {
        rides_map_activity map = mapScreen();
        SeekBar seek = (SeekBar) map.findViewById(R.id.rides_seekBar);
        assertEquals(38, seek.getMax());
        seek.setProgress(12);
        MapModels.RidePoint point = rides_map_activity.points.get(12);
        assertEquals(new LatLng(point.latitude, point.longitude), map.currentMarker.getPosition());
        assertEquals(point.speed + "km/h", ((TextView) map.findViewById(R.id.rides_car_cell_speed)).getText().toString());
        assertEquals(point.rpm + "rpm", ((TextView) map.findViewById(R.id.rides_chart_cell_rpm)).getText().toString());
        assertEquals("3℃", ((TextView) map.findViewById(R.id.rides_car_cell_temp1)).getText().toString());
        assertEquals(TerminalUtils.formatDuration(point.time - map.getIntent().getLongExtra("czasOd", 0)),
                ((TextView) map.findViewById(R.id.rides_car_event_time)).getText().toString());

        View right = map.findViewById(R.id.rides_seek_right);
        touch(right, MotionEvent.ACTION_DOWN);
        // Holding the right arrow for one second moves from 12 to 15. A tap of the left arrow
        // moves a single point back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(right, MotionEvent.ACTION_UP);
        assertEquals(15, seek.getProgress());
        touch(map.findViewById(R.id.rides_seek_left), MotionEvent.ACTION_DOWN);
        touch(map.findViewById(R.id.rides_seek_left), MotionEvent.ACTION_UP);
        assertEquals(14, seek.getProgress());
        // the address of the position is asked for on release
        MapModels.RidePoint at = rides_map_activity.points.get(14);
        waitFor(() -> ((TextView) map.findViewById(R.id.rides_car_geo_pos)).getText().toString().equals(place(at.latitude, at.longitude)));

        // Highlighting chart entry 20 moves the seek bar there.
        map.rideChart.highlightValue(new Highlight(20, 0, 0), true);
        assertEquals(20, seek.getProgress());
    }

    @Test
    public void tailsFollowTheCarForTheSetTailLength() throws Exception {
        // With the whole route off, the route polyline holds only the tail. Both values are stored
        // before the map opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("rides_options", 0).edit().putBoolean("allRouteEnabled", false).commit();
        prefs().edit().putInt("ogon_dlugosc", 0).commit();
        rides_map_activity map = mapScreen();
        SeekBar seek = (SeekBar) map.findViewById(R.id.rides_seekBar);
        seek.setProgress(25);
        // 15 minutes back from the 26th point: the points 10 minutes apart before it, and the first outside
        Polyline tail = ReflectionHelpers.getField(map, "routePolyline");
        assertEquals(3, tail.getPoints().size());
        TerminalConstants.trailSettings.tailLength = 3;
        seek.setProgress(26);
        tail = ReflectionHelpers.getField(map, "routePolyline");
        assertEquals(4, tail.getPoints().size());
    }

    @Test
    public void tabsShowTheCarValuesTheChosenChartSeriesTheSummaryAndTheRouteSettings() throws Exception {
        rides_map_activity map = mapScreen();
        assertEquals(View.VISIBLE, map.findViewById(R.id.rides_car_cells_group_sv).getVisibility());
        click(map.findViewById(R.id.rides_ChartBtn));
        assertEquals(View.VISIBLE, map.findViewById(R.id.rides_chart_cells_group_sv).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.rides_car_cells_group_sv).getVisibility());
        View address = map.findViewById(R.id.rides_car_geo_pos);
        waitFor(() -> address.getVisibility() == View.VISIBLE);
        map.findViewById(R.id.rides_chart_rpm).performClick();
        // the position's address comes back after the spinner
        waitFor(() -> address.getVisibility() == View.VISIBLE);
        // The chosen series is drawn in its own colour, with one entry per point. Tag 1 marks the
        // chosen button and 0 the others.
        LineDataSet shown = ReflectionHelpers.getField(map, "activeDataSet");
        assertEquals(map.getResources().getColor(R.color.rides_chart_rpm), shown.getColor());
        assertEquals(39, shown.getEntries().size());
        assertEquals(1536f, shown.getEntries().get(1).getY(), 0);
        assertEquals(1, map.findViewById(R.id.rides_chart_rpm).getTag());
        assertEquals(0, map.findViewById(R.id.rides_chart_speed).getTag());

        click(map.findViewById(R.id.rides_SummaryBtn));
        assertEquals(View.VISIBLE, map.findViewById(R.id.rides_summary_llay).getVisibility());
        assertEquals("146km", ((TextView) map.findViewById(R.id.rides_summary_km)).getText().toString());
        ExpandableListView summary = (ExpandableListView) map.findViewById(R.id.rides_summaryList);
        // There are six summary groups. The start and stop addresses come from the first and last
        // points.
        assertEquals(6, summary.getExpandableListAdapter().getGroupCount());
        MapModels.RidePoint first = rides_map_activity.points.get(0), last = rides_map_activity.points.get(38);
        waitFor(() -> ((TextView) map.findViewById(R.id.rides_summary_stop_geo)).getText().toString().equals(place(last.latitude, last.longitude)));
        assertEquals(place(first.latitude, first.longitude), ((TextView) map.findViewById(R.id.rides_summary_start_geo)).getText().toString());
        MapModels.RidePoint refuel = markers(map, 4).get(0).point;
        RidesSummaryExpandableAdapter.Child row = (RidesSummaryExpandableAdapter.Child) summary.getExpandableListAdapter().getChild(1, 0);
        waitFor(() -> row.title.equals(place(refuel.latitude, refuel.longitude)));

        click(map.findViewById(R.id.rides_SettingsBtn));
        ListView settings = (ListView) map.findViewById(R.id.rides_settings_lv);
        // There are eight route settings rows: row 3 is stoppings and row 0 the route switch,
        // which turns tails on as it turns the whole route off.
        assertEquals(8, settings.getAdapter().getCount());
        View stoppings = settings.getAdapter().getView(3, null, settings);
        CompoundButton sw = stoppings.findViewById(R.id.rides_item_switch);
        click(sw);
        assertFalse(map.getSharedPreferences("rides_options", 0).getBoolean("stoppingEnabled", true));
        for (MapModels.MarkerInfo m : markers(map, 1))
            assertFalse(m.marker.isVisible());
        View all = settings.getAdapter().getView(0, null, settings);
        click(all.findViewById(R.id.rides_item_switch));
        assertTrue(map.getSharedPreferences("rides_options", 0).getBoolean("tailsEnabled", false));
        assertFalse(map.getSharedPreferences("rides_options", 0).getBoolean("allRouteEnabled", true));
    }

    @Test
    public void theMapSettingsDialogSavesTheMapTypeAndTheTrail() throws Exception {
        rides_map_activity map = mapScreen();
        click(map.findViewById(R.id.rides_map_settings_btn));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ToggleButton sat = (ToggleButton) dialog.findViewById(R.id.rides_map_settings_sat);
        assertTrue(((ToggleButton) dialog.findViewById(R.id.rides_map_settings_standard)).isChecked());
        click(sat);
        assertTrue(sat.isChecked());
        assertFalse(((ToggleButton) dialog.findViewById(R.id.rides_map_settings_standard)).isChecked());
        // Satellite maps to the hybrid map type and is stored as 1.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.map.getMapType());
        assertEquals(1, map.getSharedPreferences("rides_map_cfg", 0).getInt("mapa_mapmode", 0));

        SeekBar thickness = (SeekBar) dialog.findViewById(R.id.sladyGruboscSeek);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(thickness).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(thickness);
        thickness.setProgress(4);
        listener.onStopTrackingTouch(thickness);
        // The label shows progress plus one, while progress 4 is what is stored and used.
        assertEquals("5", ((TextView) dialog.findViewById(R.id.sladyGruboscTxt)).getText().toString());
        assertEquals(4, TerminalConstants.trailSettings.trailWidth);
        assertEquals(4, prefs().getInt("mapa_sladyGrubosc", 0));

        View address = map.findViewById(R.id.rides_car_geo_pos);
        // Each trail change redraws the map; the address must be back before the next step.
        waitFor(() -> address.getVisibility() == View.VISIBLE);
        SeekBar tail = (SeekBar) dialog.findViewById(R.id.tailLengthSeek);
        listener = shadowOf(tail).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(tail);
        tail.setProgress(8);
        listener.onStopTrackingTouch(tail);
        // Tail progress 8 reads as 2h 15m.
        assertEquals("2h 15m", ((TextView) dialog.findViewById(R.id.tailLengthTxt)).getText().toString());
        assertEquals(8, prefs().getInt("ogon_dlugosc", 0));
        waitFor(() -> address.getVisibility() == View.VISIBLE);
    }

    @Test
    public void tappingAnEventMarkerShowsItsInfoWindowWithItsAddress() throws Exception {
        rides_map_activity map = mapScreen();
        MapModels.MarkerInfo refuel = markers(map, 4).get(0);
        // Until it is looked up, a marker's address is the placeholder text.
        assertEquals(map.getString(R.string.address_determination), refuel.address);
        assertTrue(map.onMarkerClick(refuel.marker));
        assertTrue(refuel.marker.isInfoWindowShown());
        waitFor(() -> place(refuel.point.latitude, refuel.point.longitude).equals(refuel.address));
        // opening a second marker's window closes the first one's; the second still gets its address
        MapModels.MarkerInfo finish = markers(map, 60).get(0);
        assertTrue(map.onMarkerClick(finish.marker));
        waitFor(() -> place(finish.point.latitude, finish.point.longitude).equals(finish.address));
        assertTrue(finish.marker.isInfoWindowShown());
        Marker car = map.currentMarker;
        // A click on the car marker returns false, leaving the map's default handling in place.
        assertFalse(map.onMarkerClick(car));
    }
}
