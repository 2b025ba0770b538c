package com.renrovel.mobterminal;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import pl.com.ekotrade.mobterminal.R;
import android.support.v4.content.ContextCompat;

public class rides_map_activity extends AppCompatActivity implements
        OnChartValueSelectedListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnInfoWindowCloseListener,
        GoogleMap.OnMarkerClickListener {

    double refuelingSum;
    int selectedIndex;
    long drivingTimeMillis;
    private TextView carKmCounterText;
    double avgConsumption;
    private TextView carSpeedText;
    List<RideItem> fuelEvents;
    private TextView chartTemp6Text;
    int kmCounterEnd;
    private TextView carTemp5Text;
    private TextView chartTemp3Text;
    private TextView chartSatsText;
    private TextView chartTemp4Text;
    double lossesTotal;
    int totalDistance;
    private TextView carVoltageText;
    private TextView chartFuelCanText;
    double adblueRefueled;
    int refuelCount;
    long timeZoneOffset;
    private TextView carRpmText;
    private TextView chartSpeedText;
    int maxRpm;
    private TextView carAdBlueText;
    double adblueFuelGone;
    int lossesCount;
    private TextView carFuelCanText;
    double fuelConsumption;
    private int selectedTabId;
    private long rangeEndMillis;
    private View bottomSpacer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rides_map_activity);
        Intent activityIntent = getIntent();
        activityIntent.getExtras();

        String tripName = activityIntent.getStringExtra("nazwa");
        // Missing range extras default to 0, so the subtitle would show the epoch start formatted
        // in the local time zone.
        rangeStartMillis = activityIntent.getLongExtra("czasOd", 0L);
        rangeEndMillis = activityIntent.getLongExtra("czasDo", 0L);
        totalDistance = activityIntent.getIntExtra("sum_distance", 0);
        fuelConsumption = activityIntent.getDoubleExtra("sum_fuelCon", 0.0);
        avgConsumption = activityIntent.getDoubleExtra("sum_avFuelCon", 0.0);
        averageSpeed = activityIntent.getDoubleExtra("sum_avSpeed", 0.0);
        // The extra carries whole minutes; widening to long before multiplying keeps large values
        // from overflowing int, e.g. 90 min becomes 5,400,000 ms.
        drivingTimeMillis = (long) activityIntent.getIntExtra("sum_drivTime", 0) * 60L * 1000L;
        refuelingSum = activityIntent.getDoubleExtra("sum_refueling", 0.0);
        lossesTotal = activityIntent.getDoubleExtra("sum_losses", 0.0);
        refuelCount = activityIntent.getIntExtra("sum_refuelingCntr", 0);
        lossesCount = activityIntent.getIntExtra("sum_lossesCntr", 0);
        maxSpeed = activityIntent.getIntExtra("sum_speedMax", 0);
        maxSpeedCount = activityIntent.getIntExtra("sum_speedMaxContr", 0);
        maxRpm = activityIntent.getIntExtra("sum_rpmMax", 0);
        maxRpmCount = activityIntent.getIntExtra("sum_rpmMaxCntr", 0);
        totalFuelConsumption = activityIntent.getDoubleExtra("sum_FuelConTotal", 0.0);
        kmCounterStart = activityIntent.getIntExtra("sum_kmCounterStart", 0);
        kmCounterEnd = activityIntent.getIntExtra("sum_kmCounterEnd", 0);

        // Each of the six buffers takes its text straight from extras t1 to t6; a missing extra
        // leaves that buffer's text null.
        channelBuffers = new TerminalConstants.ChannelBuffers();
        channelBuffers.inputBuffer.text = activityIntent.getStringExtra("t1");
        channelBuffers.outputBuffer.text = activityIntent.getStringExtra("t2");
        channelBuffers.errorBuffer.text = activityIntent.getStringExtra("t3");
        channelBuffers.warningBuffer.text = activityIntent.getStringExtra("t4");
        channelBuffers.debugBuffer.text = activityIntent.getStringExtra("t5");
        channelBuffers.scratchBuffer.text = activityIntent.getStringExtra("t6");

        Toolbar toolbar = (Toolbar) findViewById(R.id.rides_toolbar);
        setSupportActionBar(toolbar);
        getDelegate().getSupportActionBar().setTitle("");
        TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_customtitle);
        titleView.setText(getString(R.string.rides_trip_animation));

        // The subtitle is only filled when a trip name was passed; otherwise it keeps its layout
        // text and the time range is not shown.
        if (tripName != null) {
            TextView subtitleView = (TextView) toolbar.findViewById(R.id.toolbar_customsubtitle);
            subtitleView.setText(tripName.concat("\n")
                    .concat(DateFormat.format("yyyy-MM-dd HH:mm", rangeStartMillis).toString())
                    .concat(" - ")
                    .concat(DateFormat.format("yyyy-MM-dd HH:mm", rangeEndMillis).toString()));
        }

        Button button = (Button) toolbar.findViewById(R.id.toolbar_button);
        button.setText(getString(R.string.btn_back));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                rides_map_activity.this.onBackPressed();
            }
        });

        TerminalConstants.displayDensity = getResources().getDisplayMetrics().density;
        mapSettings = new TerminalConstants.MapSettings();
        routeOptions = new TerminalConstants.RouteOptions();
        TerminalUtils.loadMapSettings(this, "rides_map_cfg", mapSettings);

        // routeOptions was just constructed, so this branch always runs; every preference falls
        // back to its default when the key is absent.
        if (routeOptions != null) {
            SharedPreferences prefs = getSharedPreferences("rides_options", 0);
            routeOptions.allRouteEnabled = prefs.getBoolean("allRouteEnabled", true);
            routeOptions.tailsEnabled = prefs.getBoolean("tailsEnabled", false);
            routeOptions.stopsEnabled = prefs.getBoolean("stopsEnabled", true);
            routeOptions.stoppingEnabled = prefs.getBoolean("stoppingEnabled", true);
            routeOptions.refuelingEnabled = prefs.getBoolean("refuelingEnabled", true);
            routeOptions.lossesEnabled = prefs.getBoolean("lossesEnabled", true);
            routeOptions.refuelingAdBlueEnabled = prefs.getBoolean("refuelingAdBlueEnabled", true);
            routeOptions.lossesAdBlueEnabled = prefs.getBoolean("lossesAdBlueEnabled", true);
            // tails are shown only while the whole route is hidden
            routeOptions.tailsEnabled = !routeOptions.allRouteEnabled;
        }

        TerminalUtils.applyConfig(this, TerminalConstants.config);
        bottomPanel = findViewById(R.id.dolnyPanel);
        bottomSpacer = findViewById(R.id.dolnySpacer);
        // The bottom panel starts collapsed to zero before the layout listener registered below
        // can resize it.
        resizePanel(0);
        findViewById(R.id.wysuwakDolny).setVisibility(View.GONE);

        stepCounter.set(0);
        // The table has a fixed size of 74 entries and is filled by initLookupTable before any
        // cell lookup uses it.
        cellIndexes = new int[74];
        TerminalUtils.initLookupTable(cellIndexes);

        // The first icon key is the plain marker, matching the entry stored under markerKey in
        // iconBitmaps.
        lastIconKey = TerminalConstants.markerKey;
        // The offset is taken once for the current instant, so times on either side of a daylight
        // saving change use the same offset.
        timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        routeTraceColor = ContextCompat.getColor(this, R.color.rides_route_trace_color);
        trackPoints = new ArrayList<>();
        fuelEvents = new ArrayList<>();
        carEventTimeText = (TextView) findViewById(R.id.rides_car_event_time);
        carGeoPosText = (TextView) findViewById(R.id.rides_car_geo_pos);
        carSpeedText = (TextView) findViewById(R.id.rides_car_cell_speed);
        carKmCounterText = (TextView) findViewById(R.id.rides_car_cell_km_counter);
        carVoltageText = (TextView) findViewById(R.id.rides_car_cell_voltage);
        carRpmText = (TextView) findViewById(R.id.rides_car_cell_rpm);
        carFuelCanText = (TextView) findViewById(R.id.rides_car_cell_fuelCAN);
        carSatsText = (TextView) findViewById(R.id.rides_car_cell_sats);
        carEngTempText = (TextView) findViewById(R.id.rides_car_cell_eng_temp);
        carAdBlueText = (TextView) findViewById(R.id.rides_car_cell_adblue);

        carTemp1Text = (TextView) findViewById(R.id.rides_car_cell_temp1);
        carTemp2Text = (TextView) findViewById(R.id.rides_car_cell_temp2);
        carTemp3Text = (TextView) findViewById(R.id.rides_car_cell_temp3);
        carTemp4Text = (TextView) findViewById(R.id.rides_car_cell_temp4);
        carTemp5Text = (TextView) findViewById(R.id.rides_car_cell_temp5);
        carTemp6Text = (TextView) findViewById(R.id.rides_car_cell_temp6);

        chartSpeedText = (TextView) findViewById(R.id.rides_chart_cell_speed);
        chartRpmText = (TextView) findViewById(R.id.rides_chart_cell_rpm);
        chartTemp1Text = (TextView) findViewById(R.id.rides_chart_cell_temp1);
        chartTemp2Text = (TextView) findViewById(R.id.rides_chart_cell_temp2);
        chartTemp3Text = (TextView) findViewById(R.id.rides_chart_cell_temp3);
        chartTemp4Text = (TextView) findViewById(R.id.rides_chart_cell_temp4);
        chartTemp5Text = (TextView) findViewById(R.id.rides_chart_cell_temp5);
        chartTemp6Text = (TextView) findViewById(R.id.rides_chart_cell_temp6);
        chartFuelCanText = (TextView) findViewById(R.id.rides_chart_cell_fuelCAN);
        chartSatsText = (TextView) findViewById(R.id.rides_chart_cell_sats);
        chartVoltageText = (TextView) findViewById(R.id.rides_chart_cell_voltage);
        chartEngTempText = (TextView) findViewById(R.id.rides_chart_cell_eng_temp);

        positionSeekBar = (SeekBar) findViewById(R.id.rides_seekBar);
        progressBar = (ProgressBar) findViewById(R.id.rides_geo_progress);
        rideChart = (LineChart) findViewById(R.id.rides_chart);

        // All marker bitmaps are decoded once here and looked up by key later; initResources runs
        // first so shared resources exist before decoding.
        iconBitmaps = new HashMap<>();
        TerminalUtils.initResources(this);

        iconBitmaps.put(TerminalConstants.markerKey, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik));
        iconBitmaps.put(TerminalConstants.akt0Key, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_akt_0));
        iconBitmaps.put(TerminalConstants.akt45Key, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_akt_45));
        iconBitmaps.put(TerminalConstants.akt90Key, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_akt_90));
        iconBitmaps.put(TerminalConstants.akt135Key, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_akt_135));
        iconBitmaps.put(TerminalConstants.akt180Key, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_akt_180));
        iconBitmaps.put(TerminalConstants.akt225Key, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_akt_225));
        iconBitmaps.put(TerminalConstants.akt270Key, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_akt_270));
        iconBitmaps.put(TerminalConstants.akt315Key, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_akt_315));
        iconBitmaps.put(TerminalConstants.standbyKey, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_czuwanie));
        iconBitmaps.put(TerminalConstants.stopKey, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_postoj));
        iconBitmaps.put(TerminalConstants.stoppingKey, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_zatrzymanie));
        iconBitmaps.put(TerminalConstants.finishKey, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_finish));
        iconBitmaps.put(TerminalConstants.startKey, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_start));
        iconBitmaps.put(TerminalConstants.refuelingKey, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_tankowanie));
        iconBitmaps.put(TerminalConstants.lossKey, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_ubytek));
        iconBitmaps.put(TerminalConstants.refuelingAdBlueKey, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_tankowanie_adblue));
        iconBitmaps.put(TerminalConstants.lossAdBlueKey, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_ubytek_adblue));

        // selectedTabId has not been assigned in onCreate yet, so on a fresh instance it is 0 and
        // the default branch selects the car tab.
        switch (selectedTabId) {
            case R.id.rides_CarBtn:
                selectTab(R.id.rides_CarBtn);
                break;
            case R.id.rides_ChartBtn:
                selectTab(R.id.rides_ChartBtn);
                break;
            case R.id.rides_SummaryBtn:
                selectTab(R.id.rides_SummaryBtn);
                break;
            case R.id.rides_SettingsBtn:
                selectTab(R.id.rides_SettingsBtn);
                break;
            default:
                selectTab(R.id.rides_CarBtn);
        }

        // Every failure case shows a dialog and leaves servicesOk false, which skips all map, seek
        // bar, settings and chart setup below.
        boolean servicesOk;
        String title = getString(R.string.msg_gms);
        // The default branch covers any other result code, including ones not listed, with a
        // generic error message.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        switch (resultCode) {
            case ConnectionResult.SUCCESS:
                servicesOk = true;
                break;
            case ConnectionResult.SERVICE_MISSING:
                servicesOk = false;
                TerminalUtils.showOnUiThread(this, title, getString(R.string.msg_gsm_missing), getString(R.string.msg_close));
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                servicesOk = false;
                TerminalUtils.showOnUiThread(this, title, getString(R.string.msg_gms_tooold), getString(R.string.msg_close));
                break;
            case ConnectionResult.SERVICE_DISABLED:
                servicesOk = false;
                TerminalUtils.showOnUiThread(this, title, getString(R.string.msg_gms_disabled), getString(R.string.msg_close));
                break;
            case ConnectionResult.SERVICE_INVALID:
                servicesOk = false;
                TerminalUtils.showOnUiThread(this, title, getString(R.string.msg_gms_no_auth), getString(R.string.msg_close));
                break;
            default:
                servicesOk = false;
                TerminalUtils.showOnUiThread(this, title, getString(R.string.unknown_error), getString(R.string.msg_close));
                break;
        }

        if (servicesOk) {
            // The map is obtained asynchronously; code that needs the GoogleMap must run from the
            // callback, not right after this call.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.rides_mapa);
            if (mapFragment != null) {
                // The camera listener is created before requesting the map so it exists when the
                // async callback attaches it.
                cameraListener = new rides_map_activity$17(this);
                mapFragment.getMapAsync(new rides_map_activity$14(this));
            } else {
                RideItem.writeLog("(initGoogleMaps) map fragment = null", null);
            }

            positionSeekBar.setProgress(0);
            // -1 marks that no track point is selected yet.
            selectedIndex = -1;
            // With fewer than two points there is nothing to scrub through, so the bar gets a
            // dummy maximum of 1 and no change listener; with n points the range is 0 to n-1.
            if (points == null || points.size() < 2) {
                positionSeekBar.setMax(1);
            } else {
                positionSeekBar.setMax(points.size() - 1);
                positionSeekBar.setOnSeekBarChangeListener(new rides_map_activity$19(this));
            }

            // The layout listener is attached to the bottom panel itself so its size changes can
            // be tracked after the initial resizePanel(0).
            findViewById(R.id.dolnyPanel).addOnLayoutChangeListener(new rides_map_activity$12(this));

            // The order of these entries follows routeOptions field order; the adapter and
            // listener may rely on positions, so keep it in sync when adding settings.
            List<RidesSettingsPanel.RideSetting> settingsList = new ArrayList<>();
            // Entries without an icon pass 0 as the drawable id.
            settingsList.add(new RidesSettingsPanel.RideSetting(this, routeOptions.allRouteEnabled, 0, R.string.rides_route_all_route));
            settingsList.add(new RidesSettingsPanel.RideSetting(this, routeOptions.tailsEnabled, 0, R.string.rides_route_show_tails));
            settingsList.add(new RidesSettingsPanel.RideSetting(this, routeOptions.stopsEnabled, R.drawable.wskaznik_postoj, R.string.rides_route_stops));
            settingsList.add(new RidesSettingsPanel.RideSetting(this, routeOptions.stoppingEnabled, R.drawable.wskaznik_zatrzymanie, R.string.rides_route_stoppings));
            settingsList.add(new RidesSettingsPanel.RideSetting(this, routeOptions.refuelingEnabled, R.drawable.wskaznik_tankowanie, R.string.rides_route_refuelings));
            settingsList.add(new RidesSettingsPanel.RideSetting(this, routeOptions.lossesEnabled, R.drawable.wskaznik_ubytek, R.string.rides_route_losses));
            settingsList.add(new RidesSettingsPanel.RideSetting(this, routeOptions.refuelingAdBlueEnabled, R.drawable.wskaznik_tankowanie_adblue, R.string.rides_route_refuelings_adblue));
            settingsList.add(new RidesSettingsPanel.RideSetting(this, routeOptions.lossesAdBlueEnabled, R.drawable.wskaznik_ubytek_adblue, R.string.rides_route_losses_adblue));

            RidesSettingsPanel settingsPanel = new RidesSettingsPanel(this);
            RidesSettingsPanel.RidesSettingsAdapter adapter = settingsPanel.new RidesSettingsAdapter(settingsList, new SettingsListener((byte) 0));
            rideListView = (ListViewCompat) findViewById(R.id.rides_settings_lv);
            rideListView.setAdapter(adapter);
            rideListView.setTextFilterEnabled(false);

            // both seek buttons share one listener that repeats while held
            ImageButton leftBtn = (ImageButton) findViewById(R.id.rides_seek_left);
            // A single listener instance serves both buttons, so it must tell them apart from the
            // touched view rather than from its own state.
            RepeatTouchListener repeatListener = new RepeatTouchListener(new RepeatHandler((byte) 0), new rides_map_activity$8(this));
            leftBtn.setOnTouchListener(repeatListener);
            ((ImageButton) findViewById(R.id.rides_seek_right)).setOnTouchListener(repeatListener);
            // Posted to the UI thread so it runs after onCreate has finished wiring the views.
            runOnUiThread(new rides_map_activity$16(this));
            // The chart starts on the speed series by simulating a click on that cell.
            rides_chart_cell_onClick(findViewById(R.id.rides_chart_speed));
        }
    }
}
