package com.renrovel.mobterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import pl.com.ekotrade.mobterminal.R;

/** The main screen's jobs through page1_activity with the server stand-in, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Set only by start(), so the cleanup finishes the activity only for tests that launched it.
     */
    private ActivityController<page1_activity> controller;
    private page1_activity activity;

    private void start() throws InterruptedException {
        controller = AppStartTest.launch();
        activity = controller.get();
    }

    @After
    public void stop() throws InterruptedException {
        // Waits for the refresh thread so the static vehicle list is not changed under the next
        // test.
        if (controller != null) AppStartTest.finish(controller);
    }

    /**
     * Throws with the name, so a missing vehicle fails the test and says which one.
     */
    private static MapModels.MapItem vehicle(String name) {
        for (MapModels.MapItem item : page1_activity.vehicleItems)
            if (item.key.equals(name)) return item;
        throw new AssertionError(name);
    }

    private void select(String name) {
        // The marker click is called directly. The idle then runs the UI updates it posted.
        activity.onMarkerClick(vehicle(name).marker);
        ShadowLooper.idleMainLooper();
    }

    private void follow(String name) throws InterruptedException {
        select(name);
        activity.findViewById(R.id.followBtn).performClick();
        // The track has arrived once the polyline exists and loading has ended.
        AppStartTest.await(() -> activity.followedTrack.polyline != null && !activity.routeLoading);
    }

    private List<String> listed() {
        List<String> texts = new ArrayList<>();
        for (MessageListAdapters.ChatMessage m : activity.messageAdapter.messages) texts.add(m.text);
        return texts;
    }

    private static MapModels.MapItem item(String name, String address) {
        MapModels.MapItem item = new MapModels.MapItem(name);
        item.address = address;
        return item;
    }

    @Test
    public void theVehiclesStandOnTheMapWithIconsByStateAndTheAreasAreDrawn() throws Exception {
        // Committed before launch so the activity reads it at start. commit writes synchronously,
        // unlike apply.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("mapa_obszary", 1).commit();
        start();
        MapModels.MapItem failed = vehicle("MAN TGX izoterma");
        assertEquals(new LatLng(52.406374, 16.925168), failed.marker.getPosition());
        assertEquals("wskaznik_awaria", failed.itemName);
        assertEquals("wskaznik_zatrzymanie", vehicle("Volvo FH 500").itemName);
        assertEquals("PZ 77310", vehicle("Volvo FH 500").marker.getSnippet());

        select("Volvo FH 500");
        assertTrue(vehicle("Volvo FH 500").marker.isInfoWindowShown());
        assertSame(vehicle("Volvo FH 500"), activity.selectedItem());

        // the terminal state check (every two minutes, or when asked) loads and draws the areas;
        // a fresh process has no areas file yet
        TerminalConstants.areasFileSync = 0;
        TerminalConstants.stateCheckRequested.set(1);
        AppStartTest.await(() -> activity.areaList.size() == 2);
        assertEquals("Baza Poznań", activity.areaList.get(0).title);
        assertEquals(4, activity.areaList.get(0).polygon.getPoints().size());
    }

    @Test
    public void mapSettingsSavedInTheMenuApplyWhenTheMapComesBack() throws Exception {
        start();
        TerminalConstants.MapViewSettings settings = new TerminalConstants.MapViewSettings();
        // Loads the saved settings first, so fields not changed here are written back unchanged.
        TerminalUtils.loadMapSettings(activity, null, settings);
        settings.mapType = 1;
        settings.areasMode = 1;
        TerminalUtils.saveMapViewSettings(activity, null, settings);
        controller.pause().resume();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, activity.map.getMapType());
        // this process may have no areas file yet: the terminal state check loads and draws them
        TerminalConstants.areasFileSync = 0;
        TerminalConstants.stateCheckRequested.set(1);
        // List entries can exist before their polygons are drawn, so the wait checks the polygon
        // too.
        AppStartTest.await(() -> activity.areaList.size() == 2 && activity.areaList.get(0).polygon != null);

        settings.mapType = 0;
        settings.areasMode = 0;
        TerminalUtils.saveMapViewSettings(activity, null, settings);
        controller.pause().resume();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, activity.map.getMapType());
        // With areasMode 0 the resume removes the areas from the map.
        assertTrue(activity.areaList.isEmpty());
    }

    @Test
    public void theVehicleListFiltersAndThePickedVehicleIsSelected() throws Exception {
        start();
        select("DAF XF 480");
        activity.findViewById(R.id.carsBtn).performClick();
        // The vehicle list is started for a result and built from the same intent, so it gets the
        // request's extras.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        cars_search_activity cars = Robolectric.buildActivity(cars_search_activity.class, request).setup().get();
        ListView list = (ListView) cars.findViewById(R.id.pojazdyLista);
        assertEquals(5, list.getAdapter().getCount());
        SearchView search = (SearchView) cars.findViewById(R.id.pojazdSzukaj);
        // Matching ignores case and covers the plate: "pz 773" finds "PZ 77310". It follows the
        // typed text without a submit.
        search.setQuery("pz 773", false);
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getCount());
        search.setQuery("", false);
        ShadowLooper.idleMainLooper();
        assertEquals(5, list.getAdapter().getCount());
        search.setQuery("volvo", false);
        ShadowLooper.idleMainLooper();
        shadowOf(list).performItemClick(0);
        Intent result = shadowOf(cars).getResultIntent();
        // Robolectric does not deliver results, so the result intent is passed back by hand.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        assertEquals("Volvo FH 500", activity.selectedItem().key);
    }

    @Test
    public void aFollowedVehicleKeepsTheCameraAndShowsItsTrackUntilALongPress() throws Exception {
        start();
        follow("Scania R450 chłodnia");
        assertTrue(activity.cameraFollowing);
        assertTrue(activity.followedTrack.polyline.getPoints().size() >= 3);
        // the next track refresh fills the same list that the drawing locks
        List<MapModels.RoutePoint> points = activity.followedTrack.points;
        activity.reloadTrack(1);
        // A new list here would leave the drawing locked on the old one.
        assertSame(points, activity.followedTrack.points);
        AppStartTest.await(() -> activity.map.getCameraPosition().target.equals(vehicle("Scania R450 chłodnia").marker.getPosition()));
        assertEquals("Scania R450 chłodnia", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());

        // A long press ends following and removes the track polyline.
        activity.findViewById(R.id.followBtn).performLongClick();
        assertFalse(activity.cameraFollowing);
        assertNull(activity.followedTrack.polyline);
    }

    @Test
    public void theMessagesTabListsSendsAndPagesBackAndMarkAsReadClearsTheCounts() throws Exception {
        start();
        TextView badge = (TextView) activity.findViewById(R.id.msgsCount);
        // Four unread messages across the vehicles at launch.
        assertEquals("4", badge.getText().toString());
        follow("Scania R450 chłodnia");
        activity.findViewById(R.id.msgsBtn).performClick();
        AppStartTest.await(() -> listed().size() >= 2);
        assertEquals(Arrays.asList("Proszę potwierdzić rozładunek w Swarzędzu", "Rozładunek zakończony, wracam na bazę"), listed().subList(0, 2));
        // The new message's index: it is appended after the rows already shown.
        int shown = listed().size();

        // an empty message is not sent; a typed one is, and shows in the list
        new SendMessageTask(activity, activity.selectedItem(), "").run();
        ((EditText) activity.findViewById(R.id.msgText)).setText("Jadę na bazę");
        // Sending runs in the background, so the new row is awaited.
        activity.findViewById(R.id.msgSendBtn).performClick();
        AppStartTest.await(() -> listed().size() == shown + 1);
        assertEquals("Jadę na bazę", listed().get(shown));
        assertEquals(View.VISIBLE, activity.messageAdapter.getView(shown, null, activity.listView).findViewById(R.id.msgStatusTo).getVisibility());
        // a sent message shows the closed envelope, one the driver read the open one
        assertEquals(R.drawable.koperta_zamknieta, statusIcon(shown));
        assertEquals(R.drawable.koperta_otwarta, statusIcon(0));

        // pulling down loads one older than the first
        int sn = activity.selectedItem().level;
        // Stamped 86400000 ms, one day, before the selected item's distance value, so it falls
        // before the first listed message.
        assertTrue(TerminalUtils.sendMessage(activity, sn, activity.selectedItem().distance - 86400000L, "Starsza"));
        // Set as the pull gesture would set it. The listener clears it when done, and the wait
        // relies on that.
        activity.refreshLayout.setRefreshing(true);
        new EarlierMessagesRefreshListener(activity).onRefresh();
        AppStartTest.await(() -> !activity.refreshLayout.isRefreshing());
        assertEquals("Starsza", listed().get(0));

        // the periodic fetch that brings a new message for the open list hands the list view its new rows
        MapModels.MapItem scania = activity.selectedItem();
        // With no last-message dates, every fetched message counts as new.
        page1_activity.setLastMsgDates(new java.util.HashMap<>());
        scania.messages = new ArrayList<>();
        long now = System.currentTimeMillis();
        // The window runs from 9200 minutes back (9200 × 60000 ms, about 6.4 days) to an hour
        // ahead. The list view's count matching right after the call shows the adapter told the
        // list view about the new rows.
        page1_activity.fetchMessages(activity, null, -1, now - 9200 * 60000L, now + 3600000L, false, true, false, false);
        assertEquals(2, activity.messageAdapter.getCount());
        assertEquals(2, activity.listView.getCount());
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.readBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, badge.getVisibility());
        for (MapModels.MapItem item : page1_activity.vehicleItems) assertEquals(0, item.unreadCount);

        // a page-back reply that comes after an account change has cleared the selection
        List<String> before = listed();
        // -1 is how an account change leaves the selection. The late reply for the Scania must
        // then leave the list as it was.
        activity.selectedIndex = -1;
        page1_activity.fetchMessages(activity, scania, 25, 0L, now, true, false, false, false);
        assertEquals(before, listed());
    }

    private int statusIcon(int position) {
        View row = activity.messageAdapter.getView(position, null, activity.listView);
        // The shadow reports which resource the drawable was created from.
        return shadowOf(((android.widget.ImageView) row.findViewById(R.id.msgStatusTo)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void newMessagesRaiseTheCountAndPlayTheNotifySound() throws Exception {
        start();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of every MediaPlayer created from here on, so the notify sound can be
        // checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // as if the four from the vehicles had not been seen: the next periodic fetch brings them
        for (MapModels.MapItem item : page1_activity.vehicleItems) item.messages = new ArrayList<>();
        long now = System.currentTimeMillis();
        page1_activity.fetchMessages(activity, null, -1, now - 7 * 86400000L, now + 3600000L, false, true, false, false);
        ShadowLooper.idleMainLooper();
        // The count goes from 4 to 8: the four fetched again are added to the four already
        // counted.
        assertEquals("8", ((TextView) activity.findViewById(R.id.msgsCount)).getText().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // the player is released when the sound ends
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    /** The places a geocoder finds, as the test sets them. */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        /**
         * Static, so each test sets it before the lookup it wants to answer.
         */
        static List<Address> places = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // Returns the set list whatever the name and maxResults.
            return places;
        }
    }

    @Test
    @Config(shadows = PlacesGeocoder.class)
    public void aFoundAddressMovesTheMapAndAnUnknownOneLeavesIt() throws Exception {
        start();
        Address address = new Address(Locale.getDefault());
        address.setLatitude(50.06);
        address.setLongitude(19.94);
        PlacesGeocoder.places = Collections.singletonList(address);
        ((EditText) activity.findViewById(R.id.addressText)).setText("Kraków, Rynek");
        activity.findViewById(R.id.addressBtn).performClick();
        AppStartTest.await(() -> activity.map.getCameraPosition().target.equals(new LatLng(50.06, 19.94)));

        PlacesGeocoder.places = new ArrayList<>();
        activity.findViewById(R.id.addressBtn).performClick();
        // There is no condition to wait for when nothing should happen. The fixed pause lets the
        // background lookup end before the looper runs.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(new LatLng(50.06, 19.94), activity.map.getCameraPosition().target);
    }

    @Test
    public void theRidesMenuAndTheMenuButtonOpenTheirScreensAndAnAccountChangeReloadsTheVehicles() throws Exception {
        start();
        select("Iveco Daily");
        // Menu entries 0 and 1 both open the rides screen, with the vehicle's number and name as
        // extras.
        for (int entry = 0; entry < 2; entry++) {
            activity.findViewById(R.id.ridesBtn).performClick();
            // The menu is a dialog, so its ListView is found by walking the dialog's views.
            ListView menu = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            shadowOf(menu).performItemClick(entry);
            Intent rides = shadowOf(activity).getNextStartedActivity();
            assertEquals(rides_intervals_activity.class.getName(), rides.getComponent().getClassName());
            assertEquals(5005, rides.getIntExtra("snPojazdu", 0));
            assertEquals("Iveco Daily", rides.getStringExtra("nazwa"));
        }
        ((View) activity.findViewById(R.id.toolbar_button)).performClick();
        assertEquals(page2_activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Kept to show that the reload replaces the list object rather than refilling it.
        List<MapModels.MapItem> before = page1_activity.vehicleItems;
        Marker oldMarker = before.get(0).marker;
        // Without this flag the broadcast's reload is not expected to rebuild the vehicles.
        TerminalConstants.accountChanged = true;
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("page1Receiver").putExtra("message", "activityReload"));
        AppStartTest.await(() -> page1_activity.vehicleItems != before && page1_activity.vehicleItems.stream().allMatch(i -> i.marker != null));
        assertEquals(5, page1_activity.vehicleItems.size());
        // The rebuilt vehicles get new markers and the selection is cleared.
        assertNotSame(oldMarker, page1_activity.vehicleItems.get(0).marker);
        assertNull(activity.selectedItem());
    }

    /**
     * Returns the first ListView found depth first, or null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void markersAreOrderedByDetailFirstThenByName() {
        // Items with an address come before those without, and each group is ordered by name.
        List<MapModels.MapItem> items = new ArrayList<>(Arrays.asList(item("B", ""), item("Z", "PO 2"), item("A", ""), item("Y", "PO 1")));
        Collections.sort(items, new MarkerOrderComparator(null));
        List<String> names = new ArrayList<>();
        for (MapModels.MapItem i : items) names.add(i.key);
        assertEquals(Arrays.asList("Y", "Z", "A", "B"), names);
    }

    @Test
    public void unreadMessagesAreCountedAfterTheReadMarkAndTheResetMovesTheMark() throws Exception {
        start();
        MapModels.MapItem scania = vehicle("Scania R450 chłodnia");
        assertEquals(1, scania.unreadCount);
        assertEquals(0, vehicle("DAF XF 480").unreadCount); // only a message to the vehicle
        activity.findViewById(R.id.readBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The reset stores the vehicle's formatted endTime as its read mark, under its number
        // "5001".
        assertEquals(TerminalUtils.formatDate(scania.endTime), page1_activity.lastMsgDates.get("5001"));

        // the same messages fetched anew after the reset are not unread again
        scania.messages = new ArrayList<>();
        long now = System.currentTimeMillis();
        assertTrue(activity.fetchMessages(page1_activity.vehicleItems, -1, now - 7 * 86400000L, now, scania, false, true, false));
        assertTrue(scania.messages.size() >= 2);
        // The refetched messages are not after the read mark, so none count as unread.
        assertEquals(0, scania.unreadCount);
    }

    @Test
    public void fetchNewMessagesLoadsOnlyTheWindowAfterItsStartAndRefusesAnUnknownVehicle() throws Exception {
        start();
        MapModels.MapItem volvo = vehicle("Volvo FH 500");
        List<MapModels.TrackPoint> all = volvo.messages;
        assertTrue(all.size() >= 2);
        // The last message is dropped and the first renamed. A refetch of the earlier ones would
        // bring the old name back.
        volvo.messages = new ArrayList<>(all.subList(0, all.size() - 1));
        volvo.messages.get(0).name = "changed";
        // the window starts after the last but one: the last comes back, the earlier are not refetched
        assertTrue(activity.fetchNewMessages(page1_activity.vehicleItems, all.get(all.size() - 2).time + 1000L, 5002));
        assertEquals(all.size(), volvo.messages.size());
        assertEquals("changed", volvo.messages.get(0).name);
        assertEquals(all.get(all.size() - 1).name, volvo.messages.get(all.size() - 1).name);
        // A vehicle number not on the list returns false.
        assertFalse(activity.fetchNewMessages(page1_activity.vehicleItems, 0L, 4242));
    }

    @Test
    public void theIconFollowsTheStateAndTheBearingOfTheLastMove() {
        // The icon names must be cached before iconKey is called.
        TerminalUtils.cacheIconNames(RuntimeEnvironment.getApplication());
        MapModels.MapItem item = new MapModels.MapItem("x");
        item.itemName = TerminalConstants.iconDefault;
        // A marker on a do-nothing host, so no map is needed.
        item.marker = new com.google.android.gms.maps.model.Marker("m", new com.google.android.gms.maps.model.MarkerOptions()
                .position(new LatLng(52.0, 17.0)), new com.google.android.gms.maps.model.MapHost() {
            public void invalidate() { }
            public boolean isInfoWindowShown(Marker marker) { return false; }
            public void remove(Object shape) { }
            public void showInfoWindow(Marker marker, boolean show) { }
        });
        // Starts at 1 so the final check shows that iconKey set it to 0.
        BoxHolders.Single<Float> offset = new BoxHolders.Single<>(1f);
        item.event.viewMode = 1;
        item.location = new LatLng(0.0, 0.0); // a new marker's start: no direction yet
        assertEquals("wskaznik", page1_activity.iconKey(item, offset));
        item.location = new LatLng(52.0, 16.9); // came from the west: heading east
        // The arrow comes from the direction between the previous location and the marker's
        // position: moving east gives 90 and moving south gives 180.
        assertEquals("wskaznik_akt_90", page1_activity.iconKey(item, offset));
        item.location = new LatLng(52.1, 17.0); // came from the north
        assertEquals("wskaznik_akt_180", page1_activity.iconKey(item, offset));
        item.location = item.marker.getPosition(); // standing still keeps the last arrow
        assertEquals("wskaznik_akt_180", page1_activity.iconKey(item, offset));
        item.event.viewMode = 2;
        // inParam picks the icon for state 2: 1 gives one, 0 the other.
        item.event.inParam = 1;
        assertEquals("wskaznik_zatrzymanie", page1_activity.iconKey(item, offset));
        item.event.inParam = 0;
        assertEquals("wskaznik_postoj", page1_activity.iconKey(item, offset));
        item.event.viewMode = 3;
        assertEquals("wskaznik_awaria", page1_activity.iconKey(item, offset));
        item.event.viewMode = 4;
        assertEquals("wskaznik_czuwanie", page1_activity.iconKey(item, offset));
        item.event.viewMode = 0;
        assertEquals("wskaznik", page1_activity.iconKey(item, offset));
        assertEquals(0f, offset.value, 0f);
    }
}
