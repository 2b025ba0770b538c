package com.renrovel.mobterminal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import pl.com.ekotrade.mobterminal.R;

/**
 * Main screen: the account's vehicles on the map, kept in step by MapRefreshTask, with the vehicle
 * list, following, the messages tab, address search and the rides menu.
 */
public class page1_activity extends AppCompatActivity
        implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener,
        GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener, Handler.Callback {

    /**
     * The account's vehicles; the rides screens read it too.
     */
    public static List<MapModels.MapItem> vehicleItems = new ArrayList<>();
    /**
     * Read marks of the messages: vehicle SN to the date of its newest read message.
     */
    static Map<String, String> lastMsgDates = new HashMap<>();
    GoogleMap map;
    /**
     * These flags are shared between the UI thread and the refresh and fetch threads, so each read
     * sees the newest write.
     */
    volatile boolean mapReady;
    volatile boolean isActive;
    volatile boolean visible;
    volatile boolean isStopped;
    volatile boolean cameraFollowing;
    volatile boolean routeLoading;
    volatile int selectedButtonId = R.id.mapBtn;
    /**
     * -1 means no vehicle is selected; selectedItem also gives null for an index beyond the list.
     */
    volatile int selectedIndex = -1;
    volatile int messageCount;
    /**
     * Time of the newest message loaded; the periodic fetch starts one second after it.
     */
    volatile long lastMessageTime;
    Marker selectedMarker;
    TerminalConstants.MapViewSettings mapSettings;
    /**
     * The followed vehicle's track: loaded by RouteLoadTask, extended by the refresh in trail mode 1.
     */
    MapModels.PolylineRoute followedTrack = new MapModels.PolylineRoute();
    final List<MapModels.PolygonArea> areaList = new ArrayList<>();
    HashMap<String, Bitmap> iconCache;
    int[] colorIndexes;
    /**
     * Held while fetchMessages merges a reply into the vehicles' message lists.
     */
    final Object listLock = new Object();
    List<MapModels.VehicleEvent> waypointSnapshot;
    TerminalConstants.RangeOptions timeRange;
    /**
     * At 0, centerOnFollowed may start a camera animation and sets it to 1; a gesture drag and the
     * start of following set it back to 0.
     */
    AtomicInteger animationState = new AtomicInteger();
    ListView listView;
    MessageListAdapters.MessageAdapter messageAdapter;
    SwipeRefreshLayout refreshLayout;
    View sideSlideButton;
    private DrawerLayout drawer;
    private View msgsPanel;
    private TextView msgsCount;
    private Button followButton;
    private EditText msgText;
    private EditText addressText;
    /**
     * Bound to the main looper, so GeocodeThread's answer reaches handleMessage on the UI thread,
     * where the map may be touched.
     */
    private final Handler geocodeHandler = new Handler(Looper.getMainLooper(), this);
    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The accounts screen changed the account (and set accountChanged): a new session is
            // opened and the terminal state check, which reloads the vehicles, runs at the next tick.
            if ("activityReload".equals(intent.getStringExtra("message"))) {
                TerminalConstants.settings.sessionId = "";
                TerminalConstants.stateCheckRequested.set(1);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logging needs the folder before anything else runs.
        FileLogger.logDirectory = getFilesDir().toString();
        TerminalConstants.density = getResources().getDisplayMetrics().density;
        TerminalConstants.settings = new TerminalConstants.TerminalSettings();
        TerminalConstants.savedAccounts = TerminalUtils.loadLicenses(this, TerminalConstants.settings,
                PreferenceManager.getDefaultSharedPreferences(this).getString("kluczlic", ""));
        TerminalConstants.trailSettings = new TerminalConstants.TrailSettings();
        TerminalUtils.loadTrailSettings(this, TerminalConstants.trailSettings);
        mapSettings = new TerminalConstants.MapViewSettings();
        TerminalUtils.loadMapSettings(this, null, mapSettings);
        colorIndexes = new int[74];
        TerminalUtils.initLookupTable(colorIndexes);
        // The icons are cached under their resource entry names, the keys cacheIconNames sets.
        TerminalUtils.cacheIconNames(this);
        iconCache = new HashMap<>();
        // prepareMapItems reads the TerminalConstants.iconDefault entry from this cache, so that
        // icon has to stay among these.
        for (int id : new int[]{R.drawable.wskaznik, R.drawable.wskaznik_akt_0, R.drawable.wskaznik_akt_45,
                R.drawable.wskaznik_akt_90, R.drawable.wskaznik_akt_135, R.drawable.wskaznik_akt_180,
                R.drawable.wskaznik_akt_225, R.drawable.wskaznik_akt_270, R.drawable.wskaznik_akt_315,
                R.drawable.wskaznik_awaria, R.drawable.wskaznik_czuwanie, R.drawable.wskaznik_postoj,
                R.drawable.wskaznik_zatrzymanie, R.drawable.koperta_zamknieta_stroke})
            iconCache.put(getResources().getResourceEntryName(id), BitmapFactory.decodeResource(getResources(), id));

        setContentView(R.layout.page1_activity);
        Toolbar toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar title stays empty; updateTitle writes into toolbar_title instead.
        getDelegate().getSupportActionBar().setTitle("");
        Button menuButton = (Button) toolbar.findViewById(R.id.toolbar_button);
        menuButton.setText(getString(R.string.main_menu));
        menuButton.setOnClickListener(v -> startActivity(new Intent(this, page2_activity.class)));

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        sideSlideButton = findViewById(R.id.sideSlideButton);
        drawer.addDrawerListener(new SideSlideListener(this));
        // One detector for the side button, the drawer and the toolbar: a tap or a swipe right
        // opens the drawer, a swipe left closes it.
        GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes the detector report true for it, so the view keeps
                // receiving the rest of the gesture and the tap or fling can be seen.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                drawer.openDrawer(GravityCompat.START);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling with no horizontal speed counts as leftward and closes the drawer.
                if (velocityX > 0) drawer.openDrawer(GravityCompat.START);
                else drawer.closeDrawer(GravityCompat.START);
                return true;
            }
        });
        sideSlideButton.setOnTouchListener(new SideButtonTouchListener(this, detector));
        findViewById(R.id.drawerPanel).setOnTouchListener(new DrawerPanelTouchListener(this, detector));
        toolbar.setOnTouchListener(new ToolbarTouchListener(this, detector));

        msgsPanel = findViewById(R.id.msgsPanel);
        msgsCount = (TextView) findViewById(R.id.msgsCount);
        msgText = (EditText) findViewById(R.id.msgText);
        addressText = (EditText) findViewById(R.id.addressText);
        followButton = (Button) findViewById(R.id.followBtn);
        followButton.setOnLongClickListener(new CameraFollowLongClickListener(this));
        findViewById(R.id.readBtn).setOnClickListener(new MarkAllReadClickListener(this));
        listView = (ListView) findViewById(R.id.msgsList);
        messageAdapter = new MessageListAdapters(this).new MessageAdapter(new ArrayList<MessageListAdapters.ChatMessage>());
        listView.setAdapter(messageAdapter);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.msgsRefresh);
        refreshLayout.setOnRefreshListener(new EarlierMessagesRefreshListener(this));
        showMessageCount(0);
        selectTab(R.id.mapBtn);

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapa)).getMapAsync(new MapReadyCallback(this));
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadReceiver, new IntentFilter("page1Receiver"));
        // vehicleItems is static and outlives an activity, so a new instance starts empty instead
        // of with the previous one's items and markers.
        vehicleItems = new ArrayList<>();
        // Set before the thread starts, so its first check already sees the screen as active.
        isActive = true;
        new Thread(new MapRefreshTask(this)).start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStopped = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        // The menu's map settings may have changed: the refresh reads labels and trail from
        // mapSettings at its next tick; map type and areas are applied here once the map exists.
        TerminalUtils.loadMapSettings(this, null, mapSettings);
        // Until the map exists, only the settings are reloaded.
        if (map == null) return;
        TerminalUtils.applyMapType(map, mapSettings.mapType);
        drawAreas(this, mapSettings.areasMode);
    }

    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
    }

    @Override
    protected void onDestroy() {
        // The refresh thread ends at its next check.
        isActive = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The vehicle picked in cars_search_activity comes back by its id (rank).
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // A missing extra gives -1.
            int id = data.getIntExtra("idPojazdu", -1);
            // Every item with that rank is selected in turn, so the last match stays selected.
            for (MapModels.MapItem item : vehicleItems)
                if (item.rank == id) selectItem(item);
        }
    }

    public void tab_OnClick(View view) {
        selectTab(view.getId());
    }

    public void cars_OnClick(View view) {
        TerminalUtils.startCarsSearchActivity(this, vehicleItems, selectedItem(), 1, null);
    }

    public void follow_OnClick(View view) {
        toggleCameraFollow(this);
    }

    public void rides_OnClick(View view) {
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.main_rides_menu)));
        AlertDialog dialog = new AlertDialog.Builder(this).setView(list).create();
        list.setOnItemClickListener(new RidesMenuItemClickListener(this, dialog));
        dialog.show();
    }

    public void msgSend_OnClick(View view) {
        MapModels.MapItem item = selectedItem();
        // With no vehicle selected nothing is sent, and the text is cleared either way.
        if (item != null) new Thread(new SendMessageTask(this, item, msgText.getText().toString())).start();
        msgText.setText("");
    }

    public void address_OnClick(View view) {
        drawer.closeDrawer(GravityCompat.START);
        TerminalUtils.toggleSoftKeyboard(this, false, view);
        // The lookup runs off the UI thread; its answer comes back through geocodeHandler.
        new GeocodeThread(this, addressText.getText().toString(), geocodeHandler).start();
    }

    /**
     * GeocodeThread's answer: a found address moves the map there, an unknown one leaves it.
     */
    @Override
    public boolean handleMessage(Message msg) {
        double[] geoLatLon = msg.getData().getDoubleArray("geoLatLon");
        if (geoLatLon != null && map != null)
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(geoLatLon[0], geoLatLon[1]), 15f));
        return true;
    }

    private void selectTab(int id) {
        selectedButtonId = id;
        findViewById(R.id.mapBtn).setSelected(id == R.id.mapBtn);
        findViewById(R.id.msgsBtn).setSelected(id == R.id.msgsBtn);
        msgsPanel.setVisibility(id == R.id.msgsBtn ? View.VISIBLE : View.GONE);
        // Each opening of the messages tab loads the messages anew on a thread of its own.
        if (id == R.id.msgsBtn) loadMessages(this);
    }

    /**
     * Selects the vehicle (or none) and shows it; following another vehicle stops first.
     */
    private void selectItem(MapModels.MapItem item) {
        // Choosing another vehicle, or none, ends the following and clears the old track.
        if (cameraFollowing && item != selectedItem()) toggleCameraFollow(this);
        for (MapModels.MapItem i : vehicleItems) {
            // With item null every vehicle ends up unselected and hidden.
            i.selected = i == item;
            i.visible = i.selected;
        }
        // indexOf gives -1 for null or for an item not on the list, which selectedItem reads as no
        // selection.
        selectedIndex = vehicleItems.indexOf(item);
        if (item != null && item.marker != null && map != null) {
            selectedMarker = item.marker;
            item.marker.showInfoWindow();
            map.animateCamera(CameraUpdateFactory.newLatLng(item.marker.getPosition()));
        }
        updateTitle(this, mapSettings.trailMode);
    }

    /**
     * The selected vehicle, or null.
     */
    final MapModels.MapItem selectedItem() {
        // Both fields are read once, so the bounds check and the get use the same index and list
        // even if either changes in between.
        int index = selectedIndex;
        List<MapModels.MapItem> items = vehicleItems;
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    static boolean isStopped(page1_activity a) {
        return a.isStopped;
    }

    static int messageCount(page1_activity a) {
        return a.messageCount;
    }

    static void setLastMsgDates(Map<String, String> dates) {
        lastMsgDates = dates;
    }

    final Map<String, String> loadLastMsgDates() {
        Map<String, String> dates = new HashMap<>();
        // Reads the file saveLastMessageDate writes; every value is turned into text.
        for (Map.Entry<String, ?> entry : getSharedPreferences("lastMsgDates", 0).getAll().entrySet())
            dates.put(entry.getKey(), String.valueOf(entry.getValue()));
        return dates;
    }

    final void saveLastMessageDate() {
        SharedPreferences.Editor editor = getSharedPreferences("lastMsgDates", 0).edit();
        for (MapModels.MapItem item : vehicleItems) {
            // Unread messages stay unread: their vehicle's mark stops just before the first of them.
            long mark = item.unreadCount == 0 ? item.endTime : item.unreadTime - 1000L;
            // A vehicle whose mark works out to 0 or less keeps its old mark.
            if (mark > 0) {
                // Keyed by the vehicle's SN, the level that fetchMessages sends and looks marks up
                // by.
                lastMsgDates.put(String.valueOf(item.level), TerminalUtils.formatDate(mark));
                editor.putString(String.valueOf(item.level), TerminalUtils.formatDate(mark));
            }
        }
        // apply writes the file in the background; lastMsgDates already holds the new marks.
        editor.apply();
    }

    /**
     * Runs the fetch on the calling thread.
     */
    static void fetchMessages(page1_activity a, MapModels.MapItem item, int limit, long fromTime, long toTime,
                              boolean refreshList, boolean scrollToEnd, boolean playSound, boolean stopRefresh) {
        new FetchMessagesTask(a, limit, fromTime, toTime, item, refreshList, scrollToEnd, playSound, stopRefresh).run();
    }

    /**
     * Runs the fetch on a thread of its own.
     */
    final void fetchMessages(MapModels.MapItem item, int limit, long fromTime, long toTime,
                             boolean refreshList, boolean scrollToEnd, boolean playSound, boolean stopRefresh) {
        new Thread(new FetchMessagesTask(this, limit, fromTime, toTime, item, refreshList, scrollToEnd, playSound, stopRefresh)).start();
    }

    /**
     * Loads the messages from fromTime to toTime (all vehicles' when item is null, at most the
     * latest limit when limit > 0) into their vehicles' lists in time order. New incoming messages
     * after the vehicle's read mark count as unread when the fetch looks for new ones (scrollToEnd
     * or playSound); a known message whose status changed counts in pendingCount.
     */
    final boolean fetchMessages(List<MapModels.MapItem> items, int limit, long fromTime, long toTime, MapModels.MapItem item,
                                boolean refreshList, boolean scrollToEnd, boolean playSound) {
        String data = "<OKRESOD>" + TerminalUtils.formatDate(fromTime) + "</OKRESOD><OKRESDO>" + TerminalUtils.formatDate(toTime) + "</OKRESDO>";
        // Without an item, every vehicle's messages are asked for.
        if (item != null) data = data.concat("<SN>" + item.level + "</SN>");
        // A limit of 0 or less asks for no cap.
        if (limit > 0) data = data.concat("<ILOSC>" + limit + "</ILOSC>");
        BoxHolders.Single<String> reply = new BoxHolders.Single<>("");
        // On failure no list is touched.
        if (!TerminalUtils.postCommandXml(this, "PobierzKomunikatyMobile", data, reply)) return false;
        List<String> lines = Arrays.asList(reply.value.split("\r\n"));
        List<String> block = new ArrayList<>();
        BoxHolders.Pair<Integer, Integer> range = new BoxHolders.Pair<>(0, 0);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The request runs outside the lock; only the merge into the lists holds listLock.
        synchronized (listLock) {
            while (TerminalUtils.extractTaggedLines(lines, "KOMUNIKAT", block, range)) {
                // The next search starts where this block ended; without this the same block would
                // be found again.
                range.first = range.second;
                String text = String.join("", block);
                BoxHolders.Single<String> value = new BoxHolders.Single<>("");
                TerminalUtils.getXmlTagValue(text, "SN", value);
                // The "0" prefix makes an empty SN parse as 0 instead of throwing: "" becomes "0",
                // and "12" becomes "012", that is 12. Letters or a sign still throw
                // NumberFormatException.
                MapModels.MapItem owner = TerminalUtils.findWaypointById(Integer.parseInt("0" + value.value.trim()), items);
                // Messages of vehicles not in items are dropped.
                if (owner == null) continue;
                MapModels.TrackPoint msg = new MapModels.TrackPoint();
                TerminalUtils.getXmlTagValue(text, "TR", value);
                msg.name = value.value;
                TerminalUtils.getXmlTagValue(text, "DT", value);
                msg.time = TerminalUtils.parseDateMillis(value.value, format);
                TerminalUtils.getXmlTagValue(text, "KIER", value);
                // Anything but "1" gives 0; only y == 0 messages can count as unread below.
                msg.y = value.value.equals("1") ? 1 : 0;
                TerminalUtils.getXmlTagValue(text, "ST", value);
                // An empty ST gives status 0.
                msg.colorIndex = Integer.parseInt("0" + value.value.trim());
                // The list is replaced, not changed, so the UI thread may go through the old one.
                List<MapModels.TrackPoint> messages = new ArrayList<>(owner.messages);
                int index = messages.size();
                boolean known = false;
                for (int i = 0; i < messages.size(); i++) {
                    MapModels.TrackPoint m = messages.get(i);
                    // A message is known by its time, direction and text; its status is not part
                    // of the match.
                    if (m.time == msg.time && m.y == msg.y && m.name.equals(msg.name)) {
                        known = true;
                        // A known message with a new status is updated in place and counted in
                        // pendingCount.
                        if (m.colorIndex != msg.colorIndex) {
                            m.colorIndex = msg.colorIndex;
                            owner.pendingCount++;
                        }
                        break;
                    }
                    // The first message later than msg fixes the slot, keeping time order; equal
                    // times go after. Example: times 10, 20 and 30 with a new 25 give index 2.
                    if (m.time > msg.time && index == messages.size()) index = i;
                }
                if (known) continue;
                messages.add(index, msg);
                // The whole list is published at once.
                owner.messages = messages;
                // distance holds the earliest message time and endTime the newest.
                owner.distance = messages.get(0).time;
                owner.endTime = messages.get(messages.size() - 1).time;
                // lastMessageTime is the newest time over all vehicles, and the periodic fetch
                // goes on from it.
                if (msg.time > lastMessageTime) lastMessageTime = msg.time;
                String mark = lastMsgDates.get(String.valueOf(owner.level));
                if ((scrollToEnd || playSound) && msg.y == 0
                        && msg.time > (mark == null ? 0L : TerminalUtils.parseDateMillis(mark, format))) {
                    // unreadTime keeps the earliest unread time, and saveLastMessageDate places
                    // the mark just before it.
                    if (owner.unreadCount == 0 || msg.time < owner.unreadTime) owner.unreadTime = msg.time;
                    owner.unreadCount++;
                }
            }
        }
        return true;
    }

    /**
     * Loads the vehicle's messages newer than fromTime, up to four hours ahead of now as the
     * refresh loop's windows run; a vehicle not on the list is refused.
     */
    final boolean fetchNewMessages(List<MapModels.MapItem> items, long fromTime, int sn) {
        MapModels.MapItem item = TerminalUtils.findWaypointById(sn, items);
        // The window ends four hours past now cut to whole seconds: now 1,000,000,500 ms gives
        // 1,000,000,000 + 14,400,000 = 1,014,400,000. With scrollToEnd and playSound false,
        // nothing found here counts as unread.
        return item != null && fetchMessages(items, 0, fromTime, System.currentTimeMillis() / 1000L * 1000L + 4 * 3600 * 1000L,
                item, false, false, false);
    }

    /**
     * Runs the list refresher on the calling thread.
     */
    static void refreshMessageList(page1_activity a) {
        new MessageListRefresher(a).run();
    }

    /**
     * Runs the list refresher on a thread of its own.
     */
    static void loadMessages(page1_activity a) {
        new Thread(new MessageListRefresher(a)).start();
    }

    final void showMessageCount(int count) {
        msgsCount.setText(String.valueOf(count));
        msgsCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The info window of the selected vehicle shows its unread count, so it is drawn anew.
     */
    final void updateMsgsNotify() {
        if (selectedMarker != null && selectedMarker.isInfoWindowShown()) selectedMarker.showInfoWindow();
    }

    /**
     * Asks the refresh loop for a marker refresh at its next tick.
     */
    final void requestMarkerRefresh(boolean now) {
        // With now false nothing is requested.
        if (now) TerminalConstants.refreshRequested.set(1);
    }

    /**
     * Runs on the refresh thread: after an account change the new account's vehicles replace the
     * old ones, then the areas are loaded and drawn.
     */
    final void refreshTerminalState() {
        if (TerminalConstants.accountChanged) {
            // Cleared before the fetch and set again on failure, so a failed fetch is retried at a
            // later call.
            TerminalConstants.accountChanged = false;
            final List<MapModels.MapItem> items = new ArrayList<>();
            if (TerminalUtils.fetchAvailableVehicles(this, items))
                runOnUiThread(() -> {
                    for (MapModels.MapItem item : vehicleItems)
                        if (item.marker != null) item.marker.remove();
                    cameraFollowing = false;
                    TerminalUtils.clearRoute(followedTrack);
                    // The selection is cleared before the list is swapped, so no old index points
                    // into the new list.
                    selectedIndex = -1;
                    vehicleItems = items;
                    updateTitle(this, mapSettings.trailMode);
                    // Asks the refresh loop to place markers for the new vehicles.
                    TerminalConstants.refreshRequested.set(1);
                });
            else TerminalConstants.accountChanged = true;
        }
        // The areas are loaded at every call, whether or not the account changed.
        if (TerminalUtils.loadPolygonAreas(this, areaList))
            runOnUiThread(() -> drawAreas(this, mapSettings.areasMode));
    }

    /**
     * Runs on the refresh thread in trail mode 1: the followed vehicle's track is loaded anew.
     */
    final void reloadTrack(int mode) {
        MapModels.MapItem item = selectedItem();
        // routeLoading keeps a second load from starting while one runs; here the load runs on the
        // calling thread.
        if (mode == 1 && cameraFollowing && item != null && !routeLoading)
            new RouteLoadTask(this, item, followButton).run();
    }

    static void updateTerminalView(final page1_activity a) {
        a.runOnUiThread(() -> updateTitle(a, a.mapSettings.trailMode));
    }

    /**
     * The title shows the followed vehicle, otherwise the account.
     */
    static void updateTitle(page1_activity a, int mode) {
        MapModels.MapItem item = a.selectedItem();
        ((TextView) a.findViewById(R.id.toolbar_title)).setText(a.cameraFollowing && item != null ? item.key
                : TerminalConstants.settings.name);
    }

    /**
     * Draws the track line (trail mode 1).
     */
    static void drawTrack(page1_activity a, int mode) {
        if (mode != 1 || a.map == null) return;
        List<LatLng> points = new ArrayList<>();
        // Copied under the list's own lock, since the refresh thread extends the track in trail
        // mode 1.
        synchronized (a.followedTrack.points) {
            for (MapModels.RoutePoint point : a.followedTrack.points) points.add(point.latLng);
        }
        // The polyline is made once, and later calls only replace its points.
        if (a.followedTrack.polyline == null)
            a.followedTrack.polyline = a.map.addPolyline(new PolylineOptions()
                    .color(ContextCompat.getColor(a, R.color.main_track)).width(TerminalConstants.trailSettings.trailWidth));
        a.followedTrack.polyline.setPoints(points);
    }

    /**
     * After RouteLoadTask: the track is drawn while following and the view shows whether it is on.
     */
    static void highlightView(page1_activity a, View view) {
        if (a.cameraFollowing) drawTrack(a, 1);
        view.setSelected(a.cameraFollowing);
    }

    static void toggleCameraFollow(page1_activity a) {
        MapModels.MapItem item = a.selectedItem();
        // Following turns on only with a vehicle selected; without one it stays off.
        a.cameraFollowing = !a.cameraFollowing && item != null;
        // The track is cleared whether following starts or stops.
        TerminalUtils.clearRoute(a.followedTrack);
        // RouteLoadTask highlights the view once the track is in
        if (a.cameraFollowing) {
            // Reset, so an animation state left at 1 cannot keep the camera from centering.
            a.animationState.set(0);
            centerOnFollowed(a);
            // A load already running is not started twice.
            if (!a.routeLoading) new Thread(new RouteLoadTask(a, item, a.followButton)).start();
        } else highlightView(a, a.followButton);
        updateTitle(a, a.mapSettings.trailMode);
    }

    /**
     * Keeps the camera on the followed vehicle, one animation at a time.
     */
    static void centerOnFollowed(page1_activity a) {
        MapModels.MapItem item = a.selectedItem();
        // compareAndSet(0, 1) lets only one one-second animation run at a time.
        if (item != null && item.marker != null && a.animationState.compareAndSet(0, 1))
            a.map.animateCamera(CameraUpdateFactory.newLatLng(item.marker.getPosition()), 1000, new AnimationCallback(a));
    }

    /**
     * Marker order and labels, worked out on the refresh thread: mode 1 labels every vehicle with
     * its name, mode 2 only the selected one.
     */
    static void prepareMapItems(page1_activity a) {
        // A sorted copy, so the order of vehicleItems, and with it selectedIndex, stays as it is.
        List<MapModels.MapItem> items = new ArrayList<>(vehicleItems);
        Collections.sort(items, new MarkerOrderComparator(a));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(TerminalUtils.scaleForFont(12));
        // A label is never narrower than the default icon.
        int minWidth = a.iconCache.get(TerminalConstants.iconDefault).getWidth();
        for (int i = 0; i < items.size(); i++) {
            MapModels.MapItem item = items.get(i);
            item.order = i;
            Bitmap icon = null;
            if (a.mapSettings.vehicleViewMode == 1 || (a.mapSettings.vehicleViewMode == 2 && item.selected)) {
                int height = TerminalUtils.scaleForFont(16);
                // Four pixels of margin on each side: text 50 px wide gives a 58 px label, unless
                // the default icon is wider.
                icon = Bitmap.createBitmap(Math.max(minWidth, (int) paint.measureText(item.key) + 8), height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(icon);
                canvas.drawColor(Color.WHITE);
                // The baseline sits so that descenders end two pixels above the bottom edge.
                canvas.drawText(item.key, 4, height - paint.descent() - 2, paint);
            }
            // In the other cases the label is cleared to null.
            item.icon = icon;
        }
    }

    /**
     * The marker's icon key: by state, and for a driving vehicle by the direction from its last
     * position (a vehicle that did not move keeps its last key).
     */
    static String iconKey(MapModels.MapItem item, BoxHolders.Single<Float> iconOffset) {
        iconOffset.value = 0f;
        switch (item.event.viewMode) {
            case 1:
                LatLng position = item.marker.getPosition();
                // (0, 0) is where a new marker starts, not a position the vehicle came from
                if (item.location != null && !item.location.equals(position) && !item.location.equals(new LatLng(0.0, 0.0))) {
                    int bearing = TerminalUtils.computeBearing(position, item.location);
                    String[] keys = {TerminalConstants.iconAngle0, TerminalConstants.iconAngle45, TerminalConstants.iconAngle90,
                            TerminalConstants.iconAngle135, TerminalConstants.iconAngle180, TerminalConstants.iconAngle225,
                            TerminalConstants.iconAngle270, TerminalConstants.iconAngle315};
                    // Each key covers a 45-degree sector starting at its own angle: bearing 44
                    // gives iconAngle0, 100 gives iconAngle90, and 360 wraps to iconAngle0.
                    item.itemName = keys[bearing / 45 % 8];
                }
                break;
            case 2:
                // stopped: the engine on (ignition bit) or parked
                item.itemName = (item.event.inParam & 1) != 0 ? TerminalConstants.iconStopping : TerminalConstants.iconStop;
                break;
            case 3:
                item.itemName = TerminalConstants.iconFailure;
                break;
            case 4:
                item.itemName = TerminalConstants.iconStandby;
                break;
            default:
                item.itemName = TerminalConstants.iconDefault;
        }
        return item.itemName;
    }

    static void applyMapItem(page1_activity a, MapModels.MapItem item) {
        item.marker.setTitle(item.key);
        item.marker.setSnippet(item.address);
        // the selected vehicle on top, the rest in MarkerOrderComparator's order
        item.marker.setZIndex(item.selected ? vehicleItems.size() : item.order);
    }

    /**
     * Draws the areas saved by TerminalUtils.loadPolygonAreas when the areas option is on.
     */
    static void drawAreas(page1_activity a, int type) {
        // Old polygons are removed and the list is emptied even when areas are off or the map is
        // missing.
        for (MapModels.PolygonArea area : a.areaList)
            if (area.polygon != null) area.polygon.remove();
        a.areaList.clear();
        if (type == 0 || a.map == null) return;
        List<String> lines = Arrays.asList(TerminalUtils.readTextFile(a.getFilesDir().toString().concat("/")
                .concat(TerminalConstants.settings.hostname).concat("/obszary.xml")).split("\r\n"));
        List<String> block = new ArrayList<>();
        BoxHolders.Pair<Integer, Integer> range = new BoxHolders.Pair<>(0, 0);
        while (TerminalUtils.extractTaggedLines(lines, "OBSZAR", block, range)) {
            range.first = range.second;
            MapModels.PolygonArea area = TerminalUtils.parseArea(block);
            // Fewer than three vertices make no polygon, so such areas are skipped.
            if (area.vertices.size() < 3) continue;
            area.polygon = a.map.addPolygon(new PolygonOptions().addAll(area.vertices)
                    .fillColor(area.id).strokeColor(area.id | 0xff000000).strokeWidth(2f));
            a.areaList.add(area);
        }
    }

    /**
     * The first camera settle fits the country once (BoundsIdleListener).
     */
    static void setupMapUi(page1_activity a) {
        a.map.setOnCameraIdleListener(new BoundsIdleListener(a));
    }

    /**
     * The refresh loop starts placing markers once the map has been drawn.
     */
    static void onMapFullyLoaded(page1_activity a) {
        a.mapReady = true;
    }

    /**
     * Opens rides_intervals_activity for the selected vehicle and today; it holds both the trip
     * animation and the exploitation summary, so every entry opens it.
     */
    final void handleRideMenuChoice(String choice) {
        MapModels.MapItem item = selectedItem();
        // Midnight today in the device's time zone; the milliseconds keep their current value.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        Intent intent = new Intent(this, rides_intervals_activity.class);
        // Without a selected vehicle, -1 and a null name are sent.
        intent.putExtra("snPojazdu", item == null ? -1 : item.level);
        intent.putExtra("nazwa", item == null ? null : item.key);
        intent.putExtra("czasOd", today.getTimeInMillis());
        intent.putExtra("czasDo", System.currentTimeMillis());
        startActivity(intent);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        for (MapModels.MapItem item : vehicleItems)
            if (item.marker == marker) selectItem(item);
        // Returning true keeps the map from its default centering and info window; selectItem does
        // both itself.
        return true;
    }

    @Override
    public void onMapClick(LatLng point) {
    }

    @Override
    public void onMapLongClick(LatLng point) {
    }

    /**
     * A drag cancels the follow animation, which then leaves its flag set; the drag clears it.
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        // Only user gestures reset it; camera moves started by the app leave it as it is.
        if (reason == REASON_GESTURE) animationState.set(0);
    }

    @Override
    public void onCameraIdle() {
    }

    final class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
        @Override
        public View getInfoWindow(Marker marker) {
            // Null keeps the default frame and fills it from getInfoContents.
            return null;
        }

        /**
         * Name, detail, speed and unread messages of the vehicle.
         */
        @Override
        public View getInfoContents(Marker marker) {
            for (MapModels.MapItem item : vehicleItems) {
                if (item.marker != marker) continue;
                TextView text = new TextView(page1_activity.this);
                text.setTextColor(Color.BLACK);
                text.setText(item.key + (item.address.equals("") ? "" : "\n" + item.address) + "\n" + item.event.vv + " km/h"
                        + (item.unreadCount > 0 ? "\n" + getString(R.string.main_unread) + " " + item.unreadCount : ""));
                return text;
            }
            // A marker that belongs to no vehicle gets the default contents.
            return null;
        }
    }

    /**
     * A tap on the info window follows its vehicle.
     */
    final class InfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener {
        @Override
        public void onInfoWindowClick(Marker marker) {
            // Tapping while following does not stop it.
            if (!cameraFollowing) toggleCameraFollow(page1_activity.this);
        }
    }
}
