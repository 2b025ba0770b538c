/*
 * Replays one recorded vehicle ride held in the static points list. A seek bar position picks a
 * record, and setRouteSlider then moves the car marker, refills the car and chart value cells and,
 * with tails on, redraws the trail behind the car. showRideSummary places start, finish, fuel,
 * AdBlue and stop markers, collects fuel events and builds the expandable summary, while
 * fillChartData and applyVisibleDataSets plot one chosen value against record index. Addresses
 * come from AddressLookupThread instances started by startAddressLookup and return through
 * RideMessageHandler, whose arg1 decides which label, marker or summary row gets the text. Route
 * options, map type and trail settings are kept in shared preferences and applied to the map as
 * soon as they change.
 */
package com.renrovel.mobterminal;

import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListViewCompat;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import android.widget.ImageButton;
import pl.com.ekotrade.mobterminal.R;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import android.view.ViewGroup;
import com.google.android.gms.maps.model.PolylineOptions;

import android.os.Handler;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.util.DisplayMetrics;

import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.RelativeLayout;
import android.support.v4.content.ContextCompat;
import org.apmem.tools.layouts.FlowLayout;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.widget.Button;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.SupportMapFragment;
import java.util.TimeZone;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ToggleButton;

import android.widget.CompoundButton;

import android.os.Message;

//Activity to show route
public class rides_map_activity extends AppCompatActivity
        implements OnChartValueSelectedListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnInfoWindowCloseListener, GoogleMap.OnMarkerClickListener {

    /**
     * Static, so the list outlives a single activity instance, including a recreation after a
     * screen turn; onDestroy sets it to null only when the activity is finishing. Each index is
     * one ride record, and seek bar positions, chart x values and marker lookups all use that same
     * index. Most readers check it for null first; fitCameraToPoints and fillChartData expect it
     * to be non-null.
     */
    public static List<MapModels.RidePoint> points;
    double averagePower;
    int powerSampleCount;
    long powerTimestamp;
    private TextView powerLabel;
    private LineDataSet powerDataSet;
    double averageCadence;
    private int cadenceSampleCount;
    long cadenceTimestamp;
    private TextView cadenceLabel;
    private LineDataSet cadenceDataSet;
    /**
     * Holds one entry per fuel or AdBlue record, filled by showRideSummary in record order. Its
     * type repeats the marker type: 3 fuel loss, 4 refuel, 5 AdBlue loss, 6 AdBlue refuel. The
     * summary tab starts one kind 4 address lookup per entry and passes its childId so the reply
     * can find its summary row.
     */
    List<FuelEvent> fuelEvents;
    private TextView durationText;
    // id of the currently selected tab button, 0 when none is selected
    int currentTabId;
    private TextView stopCountText;
    private TextView lapTimeText;
    private TextView tempLabel;
    private TextView tempValueText;
    double averageSpeed;
    int speedSampleCount;
    long speedTimestamp;
    private TextView speedUnitText;
    private LineDataSet averageSpeedSeries;
    private TextView rpmUnitText;
    double averageHeartRate;
    int heartRateSampleCount;
    long heartRateTimestamp;
    private TextView heartRateText;
    private LineDataSet heartRateSeries;
    private TextView gearUnitText;
    int maxRpm;
    private TextView rpmValueText;
    private LineDataSet rpmDataSet;
    /**
     * True from the start of a gesture or API animation until the camera goes idle; moves of any
     * other reason leave it as it is.
     */
    private boolean cameraMoving;
    double averageTemperature;
    int temperatureSampleCount;
    private TextView temperatureText;
    private LineDataSet engTempDataSet;
    double averageVoltage;
    private int voltageSampleCount;
    private long voltageTimestamp;
    private View infoPanel;
    private TextView voltageValueText;
    private LineDataSet voltageDataSet;
    /**
     * Every route marker placed by showRideSummary, with its record, type and address text. Types:
     * 1 stopping, 2 stop, 3 fuel loss, 4 refuel, 5 AdBlue loss, 6 AdBlue refuel, 50 start, 60
     * finish. onMarkerClick, CalloutAdapter and applyMarkerVisibility find markers by walking this
     * list; the car marker is not in it.
     */
    List<MapModels.MarkerInfo> routeMarkers;
    /**
     * Collapsed height of the bottom panel for the current tab, read from a dimension in
     * selectTab. slideBottomPanel animates to it, except that when it equals the summary tab's
     * dimension the screen height is used instead.
     */
    private int panelBaseHeight;
    private TextView loadUnitText;
    int gearIndex;
    private TextView gearValueText;
    private LineDataSet gearDataSet;
    private TextView voltageUnitText;
    private TextView pressureUnitText;
    private TextView rightLapValueText;
    double elapsedTime;
    private long lastUpdateTime;
    private ListViewCompat settingsListView;
    private View bottomPanel;
    ExpandableListView summaryList;
    ProgressBar progressBar;
    SeekBar positionSeekBar;
    TextView positionLabel;
    LineChart rideChart;
    /**
     * Series the chart highlight follows, set by applyVisibleDataSets to the last series it adds;
     * while it is null, highlightChartIndex does nothing.
     */
    private LineDataSet activeDataSet;
    /**
     * Created in onCreate and passed to every animateCamera call here, so all camera animations
     * report to the same object.
     */
    private GoogleMap.CancelableCallback cameraCallback;
    /**
     * Every method here that adds markers or polylines or moves the camera uses this without a
     * null check, so those methods need it set first.
     */
    GoogleMap map;
    Marker currentMarker; // current (selected) marker
    private Polyline routePolyline;
    /**
     * Route marker whose info window onMarkerClick opened last; onInfoWindowClose clears it. A
     * kind 3 address reply is written into it and its window is reopened so the new text shows.
     */
    private MapModels.MarkerInfo infoWindowMarker;
    RidesSummaryExpandableAdapter summaryAdapter;
    /**
     * Holds six labels taken from the t1 to t6 intent extras; label1 to label6 name the chart
     * series for cell codes 9, 10, 11, 12, 54 and 55.
     */
    TerminalConstants.ThermometerState channelBuffers;
    /**
     * Display flags for the route, the tails and each marker type. They are loaded from and saved
     * to the rides_options preferences, and allRouteEnabled and tailsEnabled are kept opposite to
     * each other.
     */
    TerminalConstants.RouteOptions routeOptions;
    /**
     * Holds the map type, 0 for normal and 1 for satellite as MapTypeListener sets it, stored
     * under rides_map_cfg.
     */
    TerminalConstants.MapViewSettings mapSettings;
    String lastIconKey;  // Icon key of last marker
    HashMap<String, Bitmap> iconBitmaps;  //<icon key, Bitmap>
    /**
     * Lookup table of 74 entries, filled by TerminalUtils.initLookupTable in onCreate. It is
     * passed to every scanTableCodes and readFieldValue call that reads a coded value from a
     * record's cellData.
     */
    private int[] cellIndexes;
    int heightIndex;
    private TextView altitudeText;
    private LineDataSet altitudeSeries;
    /**
     * Flipped by slideBottomPanel: it becomes false after a call with expand true and true after a
     * call with expand false. openCloseVSliderOnClick reads it to pick the next direction.
     */
    boolean panelExpanded;
    double averageElevation;
    int elevationSampleCount;
    private TextView elevationText;
    private LineDataSet elevationSeries;
    int refuelCount;
    private TextView fuelValueText;
    private LineDataSet refuelDataSet;
    private TextView temperatureUnitText;
    private TextView lossIconView;
    int lossCount;
    private TextView lossCountText;
    int adblueRefuelCount;
    private TextView adblueText;
    private LineDataSet adblueDataSet;
    private TextView clockText;
    AtomicInteger requestCounter = new AtomicInteger();
    private float defaultZoom = 18.0F;

    // Animates the camera so that all route points are visible
    final void fitCameraToPoints() {
        // The bounds grow to contain every record, so points must be non-null here.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int pointCount = 0;
        for (MapModels.RidePoint point : points) {
            // Latitude goes first and longitude second; swapping them here would place the route
            // elsewhere on the map.
            builder.include(new LatLng(point.latitude, point.longitude));
            pointCount++;
        }
        // LatLngBounds.Builder.build throws when nothing was included, so an empty ride leaves the
        // camera where it is. Otherwise the camera animates for 1000 ms to the bounds, padded by
        // the value from TerminalUtils.scaleForFont(30), and reports to cameraCallback.
        if (pointCount != 0) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), TerminalUtils.scaleForFont(30));
            map.animateCamera(cameraUpdate, 1000, cameraCallback);
        }
    }

    double primaryValue;
    double secondaryValue;

    /**
     * Switches the bottom panel to the tab whose button id is given. The previous button is
     * deselected, the new one is selected and stored in currentTabId, and panelBaseHeight and the
     * visibility of six content views are set for that tab. An id with no view only clears the old
     * selection and leaves currentTabId at 0, and then nothing else runs.
     */
    private void selectTab(int view) {
        ImageButton btn = (ImageButton) findViewById(view);

        if (currentTabId != 0) {
            ImageButton lastBtn = (ImageButton) findViewById(currentTabId);

            if (lastBtn != null)
                lastBtn.setSelected(false);

            currentTabId = 0;
        }

        if (btn != null) {
            // currentTabId keeps the button id; 0 means nothing is selected.
            currentTabId = btn.getId();

            btn.setSelected(true);

            // On the car and chart tabs the raw position and geodata rows show. On each of the
            // four known tabs exactly one of the car cells, chart cells, settings list and summary
            // layout is visible.
            View viewRaw = findViewById(R.id.rides_raw_position), viewGeodata = findViewById(R.id
                    .rides_geodata);
            View viewCar = findViewById(R.id.rides_car_cells_group_sv), viewChart = findViewById(R.id.rides_chart_cells_group_sv);
            View viewSettings = findViewById(R.id.rides_settings_lv), viewSummary = findViewById(R.id.rides_summary_llay);

            switch (btn.getId()) {
                case R.id.rides_CarBtn:
                    panelBaseHeight = (int) getResources().getDimension(R.dimen.rides_car_valuesbar_height);

                    viewRaw.setVisibility(View.VISIBLE);
                    viewGeodata.setVisibility(View.VISIBLE);
                    viewCar.setVisibility(View.VISIBLE);
                    viewChart.setVisibility(View.GONE);
                    viewSettings.setVisibility(View.GONE);
                    viewSummary.setVisibility(View.GONE);
                    break;
                case R.id.rides_ChartBtn:
                    panelBaseHeight = (int) getResources().getDimension(R.dimen.rides_chart_valuesbar_height);

                    viewRaw.setVisibility(View.VISIBLE);
                    viewGeodata.setVisibility(View.VISIBLE);
                    viewCar.setVisibility(View.GONE);
                    viewChart.setVisibility(View.VISIBLE);
                    viewSettings.setVisibility(View.GONE);
                    viewSummary.setVisibility(View.GONE);
                    break;
                case R.id.rides_SummaryBtn:
                    // slideBottomPanel compares panelBaseHeight with this same dimension and, when
                    // they match, collapses to the full screen height instead.
                    panelBaseHeight = (int) getResources().getDimension(R.dimen.rides_summary_valuesbar_height);

                    // Each time the summary tab is chosen, one lookup per fuel event starts again.
                    // Each reply rewrites the text of the summary row whose id equals that event's
                    // childId.
                    viewRaw.setVisibility(View.GONE);
                    viewGeodata.setVisibility(View.GONE);
                    viewCar.setVisibility(View.GONE);
                    viewChart.setVisibility(View.GONE);
                    viewSettings.setVisibility(View.GONE);
                    viewSummary.setVisibility(View.VISIBLE);

                    // 4: summary data message
                    for (FuelEvent item : fuelEvents)
                        startAddressLookup(new RideMessageHandler(), 4, item
                                .latitude, item.longitude, item.childId);

                    break;
                case R.id.rides_SettingsBtn:
                    panelBaseHeight = (int) getResources().getDimension(R.dimen.rides_settings_valuesbar_height);

                    viewRaw.setVisibility(View.GONE);
                    viewGeodata.setVisibility(View.GONE);
                    viewCar.setVisibility(View.GONE);
                    viewChart.setVisibility(View.GONE);
                    viewSettings.setVisibility(View.VISIBLE);
                    viewSummary.setVisibility(View.GONE);
                    break;
                // Any other id keeps the earlier visibilities and panelBaseHeight.
                default:
                    break;
            }

            // Runs after currentTabId and the visibilities are set, because the widths it applies
            // depend on the selected tab.
            applyLayoutSizes();
        }

    }

    // Installs the camera idle listener and moves the map to its initial position.
    static void setupInitialCamera(final rides_map_activity activity) {
        // The listener only forwards to onCameraIdle, which clears cameraMoving.
        activity.map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                activity.onCameraIdle();
            }
        });
        // A fixed position at zoom 15 is shown without animation until another camera move
        // replaces it.
        activity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.697467,
                21.086017), 15.0F));
    }

	double iconKeyBearing90To135;
	double iconKeyBearing45To90;
	double iconKeyBearing135To180;
	double iconKeyBearing180To225;
	double iconKeyBearing225To270;
	double iconKeyStart;
	private int iconKeyBearing0To45;
	double iconKeyPause;

	int iconKeyBearing315To360;
	double iconKeyBearing270To315;
	int iconKeyStopped;

	// Moves the current marker to the ride point at the given index and picks its icon by movement direction
	static void updateCurrentMarker(rides_map_activity activity, int index) {
		// Nothing happens unless the car marker exists, there are at least two records and index
		// is below the list size.
		if (activity.currentMarker != null
				&& rides_map_activity.points != null
				&& rides_map_activity.points.size() >= 2
				&& index < rides_map_activity.points.size()) {
			MapModels.RidePoint point = rides_map_activity.points.get(index);
			activity.currentMarker.setPosition(new LatLng(point.latitude, point.longitude));
			String iconKey = TerminalConstants.iconDefault;
			// A direction icon also needs a next record, so the last index keeps iconDefault, and
			// so does every index when there are only two records. Example: with three records,
			// index 1 is checked for a direction, but index 2 is not.
			if (rides_map_activity.points != null
					&& rides_map_activity.points.size() > 2
					&& index < rides_map_activity.points.size()
					&& index + 1 < rides_map_activity.points.size()) {
				MapModels.RidePoint current = rides_map_activity.points.get(index);
				MapModels.RidePoint previous = null;
				// At index 0 there is no previous record, so even a record with status 1 gets
				// iconDefault.
				if (index > 0) {
					previous = rides_map_activity.points.get(index - 1);
				}
				// Status 1 picks a direction icon, and status 0 picks the standby icon. Any other
				// status leaves iconDefault, and so does a moving record at the same coordinates
				// as the previous one.
				if (current.status == 1) {
					if (previous != null && (current.latitude != previous.latitude
							|| current.longitude != previous.longitude)) {
						// The bearing is the direction of travel from the previous point to this one.
						int bearing = TerminalUtils.computeBearing(new LatLng(current.latitude, current.longitude),
								new LatLng(previous.latitude, previous.longitude));
						// Each icon covers a 45 degree band of the integer bearing; for example, a
						// bearing of 100 lies in 90 to 134 and gives iconAngle90. A value outside
						// 0 to 360 keeps lastIconKey, so the icon does not change.
						if (bearing >= 0 && bearing < 45) {
							iconKey = TerminalConstants.iconAngle0;
						} else if (bearing >= 45 && bearing < 90) {
							iconKey = TerminalConstants.iconAngle45;
						} else if (bearing >= 90 && bearing < 135) {
							iconKey = TerminalConstants.iconAngle90;
						} else if (bearing >= 135 && bearing < 180) {
							iconKey = TerminalConstants.iconAngle135;
						} else if (bearing >= 180 && bearing < 225) {
							iconKey = TerminalConstants.iconAngle180;
						} else if (bearing >= 225 && bearing < 270) {
							iconKey = TerminalConstants.iconAngle225;
						} else if (bearing >= 270 && bearing < 315) {
							iconKey = TerminalConstants.iconAngle270;
						} else if (bearing >= 315 && bearing <= 360) {
							iconKey = TerminalConstants.iconAngle315;
						} else {
							iconKey = activity.lastIconKey;
						}
					} else {
						iconKey = TerminalConstants.iconDefault;
					}
				} else if (current.status == 0) {
					iconKey = TerminalConstants.iconStandby;
				}
			}
			// The icon is replaced only when the key changes, so stepping along a straight stretch
			// builds no new BitmapDescriptor. lastIconKey changes only together with setIcon.
			if (!iconKey.equals(activity.lastIconKey)) {
				BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(activity.iconBitmaps.get(iconKey));
				if (descriptor != null) {
					activity.currentMarker.setIcon(descriptor);
					activity.lastIconKey = iconKey;
				}
			}
		}
	}

    double totalDistance;
    double avgConsumption;
    private int routeColor;

    /**
     * Sets widths for the value cells of the car tab or the chart tab and leaves other tabs alone.
     * All cells get one width: the minimum cell width dimension, or, when at least three cells
     * fit, the panel width divided by the number of whole cells that fit.
     */
    final void applyLayoutSizes() {
        int minWidth = (int) getResources().getDimension(R.dimen.rides_value_min_cell_width);
        if (currentTabId == R.id.rides_CarBtn || currentTabId == R.id.rides_ChartBtn) {
            float availWidth = findViewById(R.id.dolnyPanel).getWidth();
            // Example: a 1000 px panel and a 300 px minimum give 3.33, which is truncated to 3, so
            // each cell becomes 333 px. A 500 px panel gives 1.67, and the cells keep 300 px.
            float cellsPerRow = availWidth / minWidth;
            // przy co najmniej trzech kolumnach komórki wypełniają całą szerokość panelu
            if (cellsPerRow >= 3.0F)
                minWidth = (int) (availWidth / (int) cellsPerRow);
            setViewWidth(positionLabel, minWidth);
            // The address view takes the width left after the position label: 1000 - 333 = 667 px
            // in the example above.
            setViewWidth(findViewById(R.id.rides_lay_geo_pos), Math.round(availWidth - minWidth));
        }
        if (currentTabId == R.id.rides_CarBtn) {
            setViewWidth(findViewById(R.id.rides_car_status), minWidth);
            setViewWidth(findViewById(R.id.rides_car_speed), minWidth);
            setViewWidth(findViewById(R.id.rides_car_km_counter), minWidth);
            setViewWidth(findViewById(R.id.rides_car_voltage), minWidth);
            setViewWidth(findViewById(R.id.rides_car_rpm), minWidth);
            setViewWidth(findViewById(R.id.rides_car_fuelCAN), minWidth);
            setViewWidth(findViewById(R.id.rides_car_sats), minWidth);
            setViewWidth(findViewById(R.id.rides_car_eng_temp), minWidth);
            setViewWidth(findViewById(R.id.rides_car_adblue), minWidth);
            setViewWidth(findViewById(R.id.rides_car_temp1), minWidth);
            setViewWidth(findViewById(R.id.rides_car_temp2), minWidth);
            setViewWidth(findViewById(R.id.rides_car_temp3), minWidth);
            setViewWidth(findViewById(R.id.rides_car_temp4), minWidth);
            setViewWidth(findViewById(R.id.rides_car_temp5), minWidth);
            setViewWidth(findViewById(R.id.rides_car_temp6), minWidth);
        } else if (currentTabId == R.id.rides_ChartBtn) {
            setViewWidth(findViewById(R.id.rides_chart_speed), minWidth);
            setViewWidth(findViewById(R.id.rides_chart_rpm), minWidth);
            setViewWidth(findViewById(R.id.rides_chart_fuelCAN), minWidth);
            setViewWidth(findViewById(R.id.rides_chart_sats), minWidth);
            setViewWidth(findViewById(R.id.rides_chart_voltage), minWidth);
            setViewWidth(findViewById(R.id.rides_chart_eng_temp), minWidth);
            setViewWidth(findViewById(R.id.rides_chart_temp1), minWidth);
            setViewWidth(findViewById(R.id.rides_chart_temp2), minWidth);
            setViewWidth(findViewById(R.id.rides_chart_temp3), minWidth);
            setViewWidth(findViewById(R.id.rides_chart_temp4), minWidth);
            setViewWidth(findViewById(R.id.rides_chart_temp5), minWidth);
            setViewWidth(findViewById(R.id.rides_chart_temp6), minWidth);
        }
    }

    /**
     * Writes the height into the view's own layout params and sets them back, which requests a new
     * layout. The view must already have layout params.
     */
    private static void applyViewHeight(View view, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = height;
        view.setLayoutParams(lp);
    }

    /**
     * The panel and its spacer always get the same height; onCreate passes 0, and showRideSummary
     * passes the car values bar height.
     */
    final void resizePanel(int height) {
        applyViewHeight(bottomPanel, height);
        applyViewHeight(spacerView, height);
    }

    /**
     * Replaces the route line with one through every record in list order. The old polyline is
     * removed first, even when the list is too short to draw, so at most one route line exists,
     * and a ride with fewer than two records shows none.
     */
    final void redrawRoute() {
        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }
        if (points == null || points.size() < 2) return;
        PolylineOptions lineOptions = new PolylineOptions();
        for (MapModels.RidePoint point : points) {
            // Color, width and the geodesic flag are the same on every pass; geodesic false draws
            // straight segments on the map rather than great circle arcs.
            lineOptions.color(routeColor).width(TerminalConstants.trailSettings.trailWidth).geodesic(false);
            lineOptions.add(new LatLng(point.latitude, point.longitude));
        }
        routePolyline = map.addPolyline(lineOptions);
    }

    /**
     * Draws the trail that ends at record startIndex, walking back while records lie inside the
     * tail window. An index of 0 or less, or one past the end, removes the old line and draws
     * nothing, so a call with 0 only clears the route.
     */
    final void redrawRouteFrom(int startIndex) {
        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }
        if (points == null || points.size() < 2) return;
        if (startIndex > points.size() - 1 || startIndex <= 0) return;
        PolylineOptions lineOptions = new PolylineOptions();
        // okno czasowe polilinii: 15 minut * (ustawienie + 1)
        long interval = 60000L * (15 * (TerminalConstants.trailSettings.tailLength + 1));
        MapModels.RidePoint startPoint = points.get(startIndex);
        MapModels.RidePoint endPoint;
        // The time test runs after a record is added, so the first record older than the window is
        // drawn too, and records go in newest first. Example with a 30 minute window: records at
        // 100, 80 and 60 minutes, from index 10 down, add 10 and 9 inside the window, and 8 is
        // added before its 40 minute gap ends the loop.
        do {
            //dodanie punktu do polilinii
            endPoint = points.get(startIndex);
            lineOptions.color(routeColor).width(TerminalConstants.trailSettings.trailWidth).geodesic(false);
            lineOptions.add(new LatLng(endPoint.latitude, endPoint.longitude));
            startIndex--;
        } while ((startPoint.time - endPoint.time <= interval) && (startIndex >= 0));
        routePolyline = map.addPolyline(lineOptions);
    }


    double fuelRefueled;
    /**
     * Drive time in milliseconds, converted in onCreate from the sum_drivTime extra, which is
     * given in minutes.
     */
    long driveTime;
    long totalTime;
    int lkmEnd;
    double fuelGone;
    int distanceKm;
    /**
     * totalTime minus driveTime, set in showRideSummary.
     */
    long stopsTime;
    double adblueRefueled;
    /**
     * Offset of the default time zone from UTC in milliseconds, taken once in onCreate. It is
     * subtracted from record times before TerminalUtils.formatDate builds marker snippets.
     */
    long timeOffset;
    int rpmMax;
    double adblueFuelGone;
    int fuelGoneCount;
    double totalLiters;
    private int adblueStopCount;
    private TextView lossValueText;
    RidesSummaryExpandableAdapter rideSummaryAdapter;
    int vmaxCount;
    int vmax;
    int rpmMaxCount;
    double fuelConsTotal;
    int lkmStart;
    int adblueFuelGoneCount;
    /**
     * Set by showRideSummary; until then selectChartCell does not dispatch a pending address
     * lookup.
     */
    boolean summaryShown;

    // Places the car, start, finish, fuel, AdBlue and stop markers on the map and fills the ride summary list.
    static void showRideSummary(rides_map_activity activity) {
        // With tails on, redrawRouteFrom(0) returns before drawing, because it needs an index
        // above 0, so no trail shows until the slider moves.
        if (activity.routeOptions.allRouteEnabled) {
            activity.redrawRoute();
        } else {
            activity.redrawRouteFrom(0);
        }
        // Fills the cells for the first record and, because the refresh is full, starts its kind 0
        // address lookup at once.
        activity.updateRideRow(0, true);
        activity.summaryShown = true;
        // The panel opens at the car values bar height, and the wysuwakDolny view becomes visible.
        activity.resizePanel((int) activity.getResources()
                .getDimension(R.dimen.rides_car_valuesbar_height));
        activity.findViewById(R.id.wysuwakDolny).setVisibility(View.VISIBLE);
        if (points != null
                && points.size() >= 2) {
            MapModels.RidePoint first = points.get(0);
            // The car marker is anchored at its centre so it sits on the record, while the pin
            // markers below are anchored at their bottom centre. It is kept only in currentMarker,
            // not in routeMarkers, so clicking it falls through to the map's default handling.
            BitmapDescriptor carIcon = BitmapDescriptorFactory.fromBitmap(activity.iconBitmaps.get(TerminalConstants.iconDefault));
            activity.currentMarker = activity.map.addMarker(new MarkerOptions()
                    .position(new LatLng(first.latitude,
                    first.longitude)).icon(carIcon)
                    .anchor(0.5F, 0.5F));
            MapModels.MarkerInfo startMarker = new MapModels.MarkerInfo();
            BitmapDescriptor startIcon = BitmapDescriptorFactory.fromBitmap(activity.iconBitmaps.get(TerminalConstants.iconStart));
            startMarker.marker = activity.map.addMarker(new MarkerOptions()
                    .position(new LatLng(first.latitude,
                    first.longitude)).icon(startIcon)
                    .anchor(0.5F, 1.0F));
            startMarker.point = first;
            // Start and finish use types 50 and 60, and each z index equals its type, so they are
            // drawn above every event marker of types 1 to 6; applyMarkerVisibility never hides
            // them.
            startMarker.type = 50;
            startMarker.marker.setTitle(activity.getString(R.string.rides_route_start));
            startMarker.marker.setSnippet(TerminalUtils.formatDate(first.time
                    - activity.timeOffset));
            startMarker.marker.setZIndex(50.0F);
            startMarker.address = activity.getString(R.string.address_determination);
            activity.routeMarkers.add(startMarker);
            MapModels.MarkerInfo finishMarker = new MapModels.MarkerInfo();
            MapModels.RidePoint last = points.get(points.size()
                    - 1);
            BitmapDescriptor finishIcon = BitmapDescriptorFactory.fromBitmap(activity.iconBitmaps.get(TerminalConstants.iconFinish));
            finishMarker.marker = activity.map.addMarker(new MarkerOptions()
                    .position(new LatLng(last.latitude,
                    last.longitude)).icon(finishIcon)
                    .anchor(0.5F, 1.0F));
            finishMarker.point = last;
            finishMarker.type = 60;
            finishMarker.marker.setTitle(activity.getString(R.string.rides_route_finish));
            finishMarker.marker.setSnippet(TerminalUtils.formatDate(last.time
                    - activity.timeOffset));
            finishMarker.marker.setZIndex(60.0F);
            finishMarker.address = activity.getString(R.string.address_determination);
            activity.routeMarkers.add(finishMarker);
        }
        // The AdBlue totals are counted below from the records, so they are reset first. The fuel
        // totals and counts come from intent extras and are not touched here.
        activity.adblueRefuelCount = 0;
        activity.adblueFuelGoneCount = 0;
        activity.adblueRefueled = 0.0;
        activity.adblueFuelGone = 0.0;
        if (points != null
                && points.size() >= 2) {
            BitmapDescriptor refuelIcon = BitmapDescriptorFactory.fromBitmap(activity.iconBitmaps.get(TerminalConstants.iconRefuel));
            BitmapDescriptor lossIcon = BitmapDescriptorFactory.fromBitmap(activity.iconBitmaps.get(TerminalConstants.iconLoss));
            BitmapDescriptor stopIcon = BitmapDescriptorFactory.fromBitmap(activity.iconBitmaps.get(TerminalConstants.iconStop));
            BitmapDescriptor stoppingIcon = BitmapDescriptorFactory.fromBitmap(activity.iconBitmaps.get(TerminalConstants.iconStopping));
            BitmapDescriptor adblueRefuelIcon = BitmapDescriptorFactory.fromBitmap(activity.iconBitmaps.get(TerminalConstants.iconAdBlueRefuel));
            BitmapDescriptor adblueLossIcon = BitmapDescriptorFactory.fromBitmap(activity.iconBitmaps.get(TerminalConstants.iconAdBlueLoss));
            String addressPending = activity.getString(R.string.address_determination);
            long startMillis = System.currentTimeMillis();
            MapModels.RidePoint point = null;
            MapModels.MarkerInfo stopMarker = null;
            MapModels.RidePoint stopPoint = null;
            // One pass over the records. A record can carry an AdBlue amount, a fuel amount and a
            // stop type, and it gets one marker for each.
            for (int i = 0; i < points.size(); i++) {
                point = points.get(i);
                if (point.adblue != null) {
                    MapModels.MarkerInfo eventMarker = new MapModels.MarkerInfo();
                    eventMarker.point = point;
                    eventMarker.marker = activity.map.addMarker(new MarkerOptions()
                            .position(new LatLng(point.latitude,
                            point.longitude)).anchor(0.5F, 1.0F));
                    // A positive amount is a refill (type 6); zero or a negative amount is a loss
                    // (type 5). Example: adblue -2.5 is stored back as 2.5, so the title reads the
                    // loss label, a colon and 2.5l, and adblueFuelGone grows by 2.5.
                    if (point.adblue > 0.0F) {
                        eventMarker.marker.setIcon(adblueRefuelIcon);
                        eventMarker.type = 6;
                        eventMarker.marker.setZIndex(6.0F);
                        FuelEvent event = activity.new FuelEvent();
                        event.latitude = point.latitude;
                        event.longitude = point.longitude;
                        event.amount = point.adblue.floatValue();
                        event.type = 6;
                        activity.fuelEvents.add(event);
                        // Locale.US keeps a decimal point in the amount, whatever the device
                        // locale.
                        eventMarker.marker.setTitle(activity.getString(R.string.rides_route_refueling)
                                .concat(": ")
                                .concat(String.format(Locale.US, "%.1f",
                                point.adblue).concat("l")));
                        eventMarker.marker.setSnippet(TerminalUtils.formatDate(point.time
                                - activity.timeOffset));
                        eventMarker.address = addressPending;
                        // Initial visibility follows the option for this type;
                        // applyMarkerVisibility applies it again whenever an option changes.
                        eventMarker.marker.setVisible(activity.routeOptions.refuelingAdBlueEnabled);
                        activity.adblueRefueled += point.adblue;
                        activity.adblueRefuelCount++;
                    } else {
                        eventMarker.marker.setIcon(adblueLossIcon);
                        eventMarker.type = 5;
                        eventMarker.marker.setZIndex(5.0F);
                        FuelEvent event = activity.new FuelEvent();
                        event.latitude = point.latitude;
                        event.longitude = point.longitude;
                        // From here on the record holds the magnitude; only the marker type and
                        // the event type keep the sign.
                        point.adblue = Math.abs(point.adblue.floatValue());
                        event.amount = point.adblue.floatValue();
                        event.type = 5;
                        activity.fuelEvents.add(event);
                        eventMarker.marker.setTitle(activity.getString(R.string.rides_route_loss)
                                .concat(": ")
                                .concat(String.format(Locale.US, "%.1f",
                                point.adblue).concat("l")));
                        eventMarker.marker.setSnippet(TerminalUtils.formatDate(point.time
                                - activity.timeOffset));
                        eventMarker.address = addressPending;
                        eventMarker.marker.setVisible(activity.routeOptions.lossesAdBlueEnabled);
                        activity.adblueFuelGone += point.adblue;
                        activity.adblueFuelGoneCount++;
                    }
                    activity.routeMarkers.add(eventMarker);
                }
                if (point.fuel != null) {
                    MapModels.MarkerInfo eventMarker = new MapModels.MarkerInfo();
                    eventMarker.point = point;
                    eventMarker.marker = activity.map.addMarker(new MarkerOptions()
                            .position(new LatLng(point.latitude,
                            point.longitude)).anchor(0.5F, 1.0F));
                    // Fuel follows the same rule with types 4 and 3; unlike AdBlue, its sums and
                    // counts are not changed here.
                    if (point.fuel > 0.0F) {
                        eventMarker.marker.setIcon(refuelIcon);
                        eventMarker.type = 4;
                        eventMarker.marker.setZIndex(4.0F);
                        FuelEvent event = activity.new FuelEvent();
                        event.latitude = point.latitude;
                        event.longitude = point.longitude;
                        event.amount = point.fuel.floatValue();
                        event.type = 4;
                        activity.fuelEvents.add(event);
                        eventMarker.marker.setTitle(activity.getString(R.string.rides_route_refueling)
                                .concat(": ")
                                .concat(String.format(Locale.US, "%.1f",
                                point.fuel).concat("l")));
                        eventMarker.marker.setSnippet(TerminalUtils.formatDate(point.time
                                - activity.timeOffset));
                        eventMarker.address = addressPending;
                        eventMarker.marker.setVisible(activity.routeOptions.refuelingEnabled);
                    } else {
                        eventMarker.marker.setIcon(lossIcon);
                        eventMarker.type = 3;
                        eventMarker.marker.setZIndex(3.0F);
                        FuelEvent event = activity.new FuelEvent();
                        event.latitude = point.latitude;
                        event.longitude = point.longitude;
                        point.fuel = Math.abs(point.fuel.floatValue());
                        event.amount = point.fuel.floatValue();
                        event.type = 3;
                        activity.fuelEvents.add(event);
                        eventMarker.marker.setTitle(activity.getString(R.string.rides_route_loss)
                                .concat(": ")
                                .concat(String.format(Locale.US, "%.1f",
                                Double.valueOf(event.amount))
                                .concat("l")));
                        eventMarker.marker.setSnippet(TerminalUtils.formatDate(point.time
                                - activity.timeOffset));
                        eventMarker.address = addressPending;
                        eventMarker.marker.setVisible(activity.routeOptions.lossesEnabled);
                    }
                    activity.routeMarkers.add(eventMarker);
                }
                if (point.stopType != null) {
                    // The previous stop lasts until this point; its duration is appended to its title.
                    if (stopPoint != null && stopMarker != null) {
                        // Example: a stop opened at 10:00 and a record with a stop type at 10:25
                        // give the stop's title the label, a dash and formatDuration of 1,500,000
                        // ms.
                        long duration = point.time
                                - stopPoint.time;
                        stopMarker.marker.setTitle(stopMarker.marker.getTitle()
                                .concat(" - ")
                                .concat(TerminalUtils.formatDuration(duration)));
                        stopMarker = null;
                        stopPoint = null;
                    }
                    // Any non-null stop type closes the open stop, but only 0 (stop, marker type
                    // 2) and 1 (stopping, marker type 1) open a new one.
                    if (point.stopType.byteValue() == 0
                            || point.stopType.byteValue() == 1) {
                        stopMarker = new MapModels.MarkerInfo();
                        stopMarker.point = point;
                        stopMarker.marker = activity.map.addMarker(new MarkerOptions()
                                .position(new LatLng(point.latitude,
                                point.longitude)).anchor(0.5F, 1.0F));
                        if (point.stopType.byteValue() == 0) {
                            stopMarker.marker.setIcon(stopIcon);
                            stopMarker.type = 2;
                            stopMarker.marker.setZIndex(2.0F);
                            stopMarker.marker.setTitle(activity.getString(R.string.rides_route_stop));
                            stopMarker.marker.setSnippet(TerminalUtils.formatDate(point.time
                                    - activity.timeOffset));
                            stopMarker.address = addressPending;
                            stopMarker.marker.setVisible(activity.routeOptions.stopsEnabled);
                        } else {
                            stopMarker.marker.setIcon(stoppingIcon);
                            stopMarker.type = 1;
                            stopMarker.marker.setZIndex(1.0F);
                            stopMarker.marker.setTitle(activity.getString(R.string.rides_route_stopping));
                            stopMarker.marker.setSnippet(TerminalUtils.formatDate(point.time
                                    - activity.timeOffset));
                            stopMarker.address = addressPending;
                            stopMarker.marker.setVisible(activity.routeOptions.stoppingEnabled);
                        }
                        activity.routeMarkers.add(stopMarker);
                        stopPoint = point;
                    }
                }
            }
            // A stop still open after the last record is closed at the last record's time.
            if (stopPoint != null && stopMarker != null) {
                long duration = point.time
                        - stopPoint.time;
                stopMarker.marker.setTitle(stopMarker.marker.getTitle()
                        .concat(" - ")
                        .concat(TerminalUtils.formatDuration(duration)));
            }
            String.valueOf(System.currentTimeMillis() - startMillis);
            MapModels.RidePoint first = points.get(0);
            // totalTime spans the first to the last record, and stopsTime is what remains after
            // driveTime. Example: a 3 hour ride of 10,800,000 ms with sum_drivTime 150 gives
            // stopsTime 1,800,000 ms. With fewer than two records, neither value is computed here.
            activity.totalTime = points.get(points.size()
                    - 1).time
                    - first.time;
            activity.stopsTime = activity.totalTime
                    - activity.driveTime;
        }
        activity.summaryList = (ExpandableListView) activity.findViewById(R.id.rides_summaryList);
        // A LinkedHashMap keeps the groups in insertion order: details, refuels, fuel losses,
        // AdBlue refuels, AdBlue losses and exceedings.
        LinkedHashMap map = new LinkedHashMap<>();
        List detailsItems = new ArrayList<>();
        List refuelItems = new ArrayList<>();
        List fuelGoneItems = new ArrayList<>();
        List adblueRefuelItems = new ArrayList<>();
        List adblueFuelGoneItems = new ArrayList<>();
        List exceedingItems = new ArrayList<>();
        map.put(new RidesSummaryExpandableAdapter.Group(activity.getString(R.string.rides_summary_details_data),
                ""), detailsItems);
        // The fixed detail and exceeding rows use the numbers 0 to 11 and icon -1. The fuel event
        // rows below start at 12, so their ids never collide with these.
        detailsItems.add(new RidesSummaryExpandableAdapter.Child(0,
                -1, activity.getString(R.string.rides_average_speed),
                String.format(Locale.US, "%.1f",
                Double.valueOf(activity.averageSpeed))
                .concat("km/h")));
        detailsItems.add(new RidesSummaryExpandableAdapter.Child(1,
                -1, activity.getString(R.string.rides_summary_drive_time),
                TerminalUtils.formatDurationMinutes(activity.driveTime)));
        detailsItems.add(new RidesSummaryExpandableAdapter.Child(2,
                -1, activity.getString(R.string.rides_summary_stops_time),
                TerminalUtils.formatDurationMinutes(activity.stopsTime)));
        detailsItems.add(new RidesSummaryExpandableAdapter.Child(3,
                -1, activity.getString(R.string.rides_summary_fuel_cons_total),
                String.format(Locale.US, "%.1f",
                Double.valueOf(activity.fuelConsTotal))
                .concat("l")));
        detailsItems.add(new RidesSummaryExpandableAdapter.Child(4,
                -1, activity.getString(R.string.rides_summary_refueled),
                String.format(Locale.US, "%.1f",
                Double.valueOf(activity.fuelRefueled))
                .concat("l")));
        detailsItems.add(new RidesSummaryExpandableAdapter.Child(5,
                -1, activity.getString(R.string.rides_summary_fuel_gone),
                String.format(Locale.US, "%.1f",
                Double.valueOf(activity.fuelGone))
                .concat("l")));
        detailsItems.add(new RidesSummaryExpandableAdapter.Child(6,
                -1, activity.getString(R.string.rides_summary_adblue_refueled),
                String.format(Locale.US, "%.1f",
                Double.valueOf(activity.adblueRefueled))
                .concat("l")));
        detailsItems.add(new RidesSummaryExpandableAdapter.Child(7,
                -1, activity.getString(R.string.rides_summary_adblue_fuel_gone),
                String.format(Locale.US, "%.1f",
                Double.valueOf(activity.adblueFuelGone))
                .concat("l")));
        // Group headers show counts: fuel counts come from intent extras, and AdBlue counts come
        // from the loop above.
        map.put(new RidesSummaryExpandableAdapter.Group(activity.getString(R.string.rides_summary_refuel_numbers),
                String.valueOf(activity.refuelCount)),
                refuelItems);
        map.put(new RidesSummaryExpandableAdapter.Group(activity.getString(R.string.rides_summary_fuel_gone_numbers),
                String.valueOf(activity.fuelGoneCount)),
                fuelGoneItems);
        map.put(new RidesSummaryExpandableAdapter.Group(activity.getString(R.string.rides_summary_adblue_refuel_numbers),
                String.valueOf(activity.adblueRefuelCount)),
                adblueRefuelItems);
        map.put(new RidesSummaryExpandableAdapter.Group(activity.getString(R.string.rides_summary_adblue_fuel_gone_numbers),
                String.valueOf(activity.adblueFuelGoneCount)),
                adblueFuelGoneItems);
        map.put(new RidesSummaryExpandableAdapter.Group(activity.getString(R.string.rides_summary_exceeding),
                null), exceedingItems);
        exceedingItems.add(new RidesSummaryExpandableAdapter.Child(8,
                -1, activity.getString(R.string.rides_summary_vmax),
                String.valueOf(activity.vmax)
                .concat("km/h")));
        exceedingItems.add(new RidesSummaryExpandableAdapter.Child(9,
                -1, activity.getString(R.string.rides_summary_vmax_numbers),
                String.valueOf(activity.vmaxCount)));
        exceedingItems.add(new RidesSummaryExpandableAdapter.Child(10,
                -1, activity.getString(R.string.rides_summary_rpmmax),
                String.valueOf(activity.rpmMax)
                .concat("rpm")));
        exceedingItems.add(new RidesSummaryExpandableAdapter.Child(11,
                -1, activity.getString(R.string.rides_summary_rpmmax_numbers),
                String.valueOf(activity.rpmMaxCount)));
        // Each fuel event gets a child row in its group; the row id is stored back on the event.
        int childId = 12;
        // Events keep the order in which they were found in the records, so ids follow record
        // order. Example: a refuel, a fuel loss and an AdBlue refuel get 12, 13 and 14. Each row's
        // text starts as the address placeholder until a kind 4 reply replaces it.
        for (FuelEvent event : activity.fuelEvents) {
            if (event.type == 4) {
                event.childId = childId;
                refuelItems.add(new RidesSummaryExpandableAdapter.Child(childId,
                        R.drawable.wskaznik_tankowanie, activity.getString(R.string.address_determination),
                        String.format(Locale.US, "%.1f",
                        Double.valueOf(event.amount)).concat("l")));
                childId++;
                continue;
            }
            if (event.type == 3) {
                event.childId = childId;
                fuelGoneItems.add(new RidesSummaryExpandableAdapter.Child(childId,
                        R.drawable.wskaznik_ubytek, activity.getString(R.string.address_determination),
                        String.format(Locale.US, "%.1f",
                        Double.valueOf(event.amount)).concat("l")));
                childId++;
                continue;
            }
            if (event.type == 6) {
                event.childId = childId;
                adblueRefuelItems.add(new RidesSummaryExpandableAdapter.Child(childId,
                        R.drawable.wskaznik_tankowanie_adblue,
                        activity.getString(R.string.address_determination),
                        String.format(Locale.US, "%.1f",
                        Double.valueOf(event.amount)).concat("l")));
                childId++;
                continue;
            }
            if (event.type == 5) {
                event.childId = childId;
                adblueFuelGoneItems.add(new RidesSummaryExpandableAdapter.Child(childId,
                        R.drawable.wskaznik_ubytek_adblue,
                        activity.getString(R.string.address_determination),
                        String.format(Locale.US, "%.1f",
                        Double.valueOf(event.amount)).concat("l")));
                childId++;
            }
        }
        // Tasks for the first and last records are posted to this thread's looper 100 ms and 200
        // ms later; the second is posted only when the ride has at least two records.
        if (points != null) {
            if (points.size() > 0) {
                MapModels.RidePoint first = points.get(0);
                new Handler().postDelayed(new FirstPointTask(activity, first), 100L);
            }
            if (points.size() > 1) {
                MapModels.RidePoint last = points.get(points.size()
                        - 1);
                new Handler().postDelayed(new LastPointTask(activity, last), 200L);
            }
        }
        // The adapter gets the map entries as a list; RideMessageHandler later walks
        // adapter.groups and the value list of each entry when a kind 4 reply arrives.
        ArrayList groups = new ArrayList<>(map.entrySet());
        activity.rideSummaryAdapter = new RidesSummaryExpandableAdapter(activity,
                groups);
        activity.summaryList.setAdapter(activity.rideSummaryAdapter);
        ((TextView) activity.findViewById(R.id.rides_summary_km))
                .setText(String.valueOf(activity.distanceKm)
                .concat("km"));
        ((TextView) activity.findViewById(R.id.rides_summary_l))
                .setText(String.format(Locale.US, "%.1f",
                Double.valueOf(activity.totalLiters))
                .concat("l"));
        ((TextView) activity.findViewById(R.id.rides_summary_time))
                .setText(TerminalUtils.formatDurationMinutes(activity.totalTime));
        ((TextView) activity.findViewById(R.id.rides_summary_avl))
                .setText(String.format(Locale.US, "%.1f",
                Double.valueOf(activity.avgConsumption))
                .concat("/100km"));
        ((TextView) activity.findViewById(R.id.rides_summary_start_lkm))
                .setText(activity.getString(R.string.lkm).concat(" ")
                .concat(String.valueOf(activity.lkmStart)
                .concat("km")));
        ((TextView) activity.findViewById(R.id.rides_summary_end_lkm))
                .setText(activity.getString(R.string.lkm).concat(" ")
                .concat(String.valueOf(activity.lkmEnd)
                .concat("km")));
        // The details group opens, and SummaryShownTask is posted 600 ms later.
        activity.summaryList.expandGroup(0);
        new Handler().postDelayed(new SummaryShownTask(activity), 600L);
    }

    private LineDataSet speedSeries;     private LineDataSet maxSpeedSeries;
    private LineDataSet distanceSeries;

    private LineDataSet paceDataSet;
    private LineDataSet slopeDataSet;
    private LineDataSet consumptionSeries;
    private LineDataSet baroDataSet;

    double mapLatitude;
    double mapLongitude;

    /**
     * Same pattern as applyViewHeight, but for width.
     */
    private static void setViewWidth(View anchorView, int width) {
        ViewGroup.LayoutParams layoutParams = anchorView.getLayoutParams();
        layoutParams.width = width;
        anchorView.setLayoutParams(layoutParams);
    }
    // The value counts quarter hours.
    private static void formatDurationMinutes(int minutes, TextView targetLabel) {
        // Example: 5 gives fullHours 1 and onlyMinutes 15, shown as 1h 15m, and 3 gives 45m.
        // Callers pass the tail setting plus one, so setting 0 shows 15m.
        int fullHours = minutes/4;
        int onlyMinutes = (minutes%4)*15;
        if(fullHours > 0) {
            targetLabel.setText(String.format(Locale.US, "%dh %02dm", fullHours, onlyMinutes));
        } else {
            targetLabel.setText(String.format(Locale.US, "%02dm", onlyMinutes));
        }
    }
    /**
     * Highlights the entry at x value in data set 0, with NaN as y. The second argument, false,
     * keeps the chart from calling onValueSelected, so a move started by the buttons does not come
     * back through the chart listener. The view is then scrolled so the entry is centred.
     */
    final void highlightChartIndex(int value) {
        if(activeDataSet != null) {
            Highlight chartHighLight = new Highlight(value, Float.NaN, 0);
            rideChart.highlightValue(chartHighLight, false);
            rideChart.centerViewTo(value, 0.5f, YAxis.AxisDependency.LEFT);
        }
    }
    /**
     * Starts a kind 0 address lookup for the position stored by setRouteSlider, then clears it to
     * -1, so repeated calls without a new position start nothing more. The stored index must lie
     * inside the list, and so must the current seek bar progress.
     */
    final void dispatchPendingSelection() {
        if(pendingSelection != -1 && points != null && points.size() > 0 && pendingSelection < points.size()
                && points != null && points.size() > 0 && positionSeekBar.getProgress() < points.size()) {
            MapModels.RidePoint mapPoint = points.get(pendingSelection);
            startAddressLookup(new RideMessageHandler((byte) 0), 0, mapPoint.latitude, mapPoint.longitude, null);
        }
        pendingSelection = -1;
    }
    int pendingSelection;

    // Shows the ride at a seek bar position: the car marker, the car and chart cells and, with
    // tails on, the trail behind the car. The address follows once the position settles.
    final void setRouteSlider(int position) {
        // Storing the position first lets dispatchPendingSelection look up the address later.
        // updateRideRow runs without a full refresh, so it hides the address and shows the
        // progress bar without starting a lookup.
        pendingSelection = position;
        updateCurrentMarker(this, position);
        updateRideRow(position, false);
        if (routeOptions.tailsEnabled) {
            redrawRouteFrom(position);
        }
    }

    /**
     * Moves the camera to the car marker without animation, keeping the current zoom; with no
     * marker there is no move.
     */
    static void centerMapOnMarker(rides_map_activity activity) {
        if(activity.currentMarker != null) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(activity.currentMarker.getPosition(),
                    activity.map.getCameraPosition().zoom);
            activity.map.moveCamera(update);
        }
    }

    // The last selected data set becomes the active one.
    static void applyVisibleDataSets(rides_map_activity activity, boolean showSpeed, boolean showRpm,
            boolean showFuelCan, boolean showSats, boolean showVoltage, boolean showEngTemp,
            boolean showParam9, boolean showParam10, boolean showParam11, boolean showParam12,
            boolean showParam54, boolean showParam55) {
        // Only series built by fillChartData with the same flags are valid here.
        // rides_chart_cell_onClick passes exactly one true flag, so the chart then shows a single
        // series.
        List<ILineDataSet> list = new ArrayList<>();
        if(showSpeed) {
            activity.activeDataSet = activity.speedSeries;
            list.add(activity.speedSeries);
        }
        if(showRpm) {
            activity.activeDataSet = activity.rpmSeries;
            list.add(activity.rpmSeries);
        }
        if(showFuelCan) {
            activity.activeDataSet = activity.fuelCanSeries;
            list.add(activity.fuelCanSeries);
        }
        if(showSats) {
            activity.activeDataSet = activity.satsSeries;
            list.add(activity.satsSeries);
        }
        if(showVoltage) {
            activity.activeDataSet = activity.voltageSeries;
            list.add(activity.voltageSeries);
        }
        if(showEngTemp) {
            activity.activeDataSet = activity.engTempDataSet;
            list.add(activity.engTempDataSet);
        }
        if(showParam9) {
            activity.activeDataSet = activity.param9Series;
            list.add(activity.param9Series);
        }
        if(showParam10) {
            activity.activeDataSet = activity.param10Series;
            list.add(activity.param10Series);
        }
        if(showParam11) {
            activity.activeDataSet = activity.param11Series;
            list.add(activity.param11Series);
        }
        if(showParam12) {
            activity.activeDataSet = activity.param12Series;
            list.add(activity.param12Series);
        }
        if(showParam54) {
            activity.activeDataSet = activity.param54Series;
            list.add(activity.param54Series);
        }
        if(showParam55) {
            activity.activeDataSet = activity.param55Series;
            list.add(activity.param55Series);
        }
        // The chart gets new data and is redrawn only when some series is active.
        if(activity.activeDataSet != null) {
            LineData data = new LineData(list);
            activity.rideChart.setData(data);
            activity.rideChart.invalidate();
        }
    }

    /**
     * Animates bottomPanel's height to a target and, when the animation ends, shows wysuwakDolny only
     * if expand is false. When expand is true the target is the top bar height; otherwise it is
     * panelBaseHeight. If the current height already equals the target, nothing changes.
     */
    private void slideBottomPanel(final boolean expand) {

        ViewGroup.LayoutParams layoutParams = bottomPanel.getLayoutParams();

        int currentHeight = layoutParams.height;
        int newHeight = panelBaseHeight;
        // When panelBaseHeight still equals the values bar dimension, the screen height in pixels
        // is used as the collapsed target instead.
        if(newHeight == (int) getResources().getDimension(R.dimen.rides_summary_valuesbar_height)) {
            //trzeba wyznaczyć rozmiar widoku mapy
            DisplayMetrics displaymetrics = new DisplayMetrics();

            this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            newHeight = displaymetrics.heightPixels;
        }
        int diff;

        // Example: a top bar 120 px high, with the raw position row visible and 60 px high, gives
        // a target of 180 px.
        if(expand) {
            View topMapButtonsBar = findViewById(R.id.rides_buttons);
            int topBarHeight = topMapButtonsBar.getLayoutParams().height;
            // Overwritten below; the value that counts is topBarHeight, which also holds the
            // added raw position height.
            newHeight = topBarHeight;
            if(findViewById(R.id.rides_raw_position).getVisibility()==View.VISIBLE) {
                View rawPosHolder = findViewById(R.id.rides_raw_position_inner);
                newHeight += rawPosHolder.getLayoutParams().height;
                topBarHeight += rawPosHolder.getLayoutParams().height;
            }
            newHeight = topBarHeight;
            diff = newHeight - currentHeight;
            panelExpanded = false;
        } else {
            diff = newHeight - currentHeight;
            panelExpanded = true;
        }
        // panelExpanded has already flipped by now, so even a call that animates nothing changes
        // the direction of the next openCloseVSliderOnClick.
        if(diff == 0) {
            return;
        }
        boolean growing;
        if (diff < 0) {
            // view wants to be smaller
            diff *= -1;
            growing = false;
        } else {
            growing = true;
        }

        // When growing, the panel animates from its height to the target over 300 ms and the
        // spacer follows at the end. When shrinking, the spacer takes the target at once and the
        // panel then animates down. Either way the spacer holds the smaller of the two heights
        // while the panel moves. Example: 200 px to 350 px grows by 150, and 350 px to 180 px
        // shrinks by 170.
        if (growing) {
            //rozsuwamy, ze mniejszego do wiekszego
            //najpierw poprostu zmieniamy wysokość mapy
            ValueAnimator heightAnimator = ValueAnimator.ofInt(layoutParams.height, diff+layoutParams.height);
            heightAnimator
                    .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // ValueAnimator.ofInt yields Integer values. The layout params are
                            // fetched again on each frame and set back, so every frame requests a
                            // layout.
                            int val = (Integer) animation.getAnimatedValue();
                            ViewGroup.LayoutParams layoutParams = bottomPanel
                                    .getLayoutParams();
                            layoutParams.height = val;
                            bottomPanel.setLayoutParams(layoutParams);
                        }
                    });
            final boolean finalExpand = expand;
            final int targetHeight = newHeight;
            heightAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    // When growing, spacerView takes its new height only after the panel animation
                    // ends.
                    applyViewHeight(spacerView, targetHeight);
                    // wysuwakDolny is hidden after a call with expand true and shown after one
                    // with expand false; the shrinking branch below does the same.
                    View glBtn = findViewById(R.id.wysuwakDolny);

                    if (finalExpand) {
                        glBtn.setVisibility(View.GONE);
                    } else {
                        glBtn.setVisibility(View.VISIBLE);
                    }
                }
            });

            heightAnimator.setDuration(300);
            heightAnimator.start();
        } else {
            //zamykamy, wiec od wiekszego do mniejszego
            applyViewHeight(spacerView, newHeight);
            //zmiejszamy wielkosc panelu
            ValueAnimator heightAnimator = ValueAnimator.ofInt(layoutParams.height, layoutParams.height-diff);
            heightAnimator
                    .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int val = (Integer) animation.getAnimatedValue();
                            ViewGroup.LayoutParams layoutParams = bottomPanel
                                    .getLayoutParams();
                            layoutParams.height = val;
                            bottomPanel.setLayoutParams(layoutParams);
                        }
                    });
            final boolean finalExpand = expand;
            heightAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    View glBtn = findViewById(R.id.wysuwakDolny);
                    if (finalExpand) {
                        glBtn.setVisibility(View.GONE);
                    } else {
                        glBtn.setVisibility(View.VISIBLE);
                    }
                }
            });
            heightAnimator.setDuration(300);
            heightAnimator.start();
        }
    }
    private int mapLimitHeight;

    private View spacerView;
    double cursorLatitude;

    TextView addressText;

    private TextView cadenceTextA;
    private TextView heartRateTextA;
    private TextView temperatureTextD;
    private TextView altitudeTextA;

    private TextView distanceValueText;

    private TextView altitudeTextB;
    private TextView cadenceTextB;
    private TextView temperatureTextB;
    private TextView temperatureTextC;
    private TextView temperatureTextE;
    private TextView temperatureTextF;
    private TextView temperatureTextG;
    private TextView heartRateTextB;

    private TextView rpmValueTextB;

    private TextView temperatureTextA;
    private TextView cadenceTextC;

    long rideStartTime;//время начала поездки

    /**
     * Shows record tripPos in the position label and in the car and chart cells. An index out of
     * range, or a ride of fewer than two records, changes nothing. Both branches show the progress
     * bar and hide the address, but only a full refresh starts the lookup at once; otherwise
     * dispatchPendingSelection starts it later.
     */
    private void updateRideRow(int tripPos, boolean isFullRefresh) {
        if (points != null && points.size() >= 2 && tripPos < points.size()) {
            MapModels.RidePoint current = points.get(tripPos);
            // Time is counted from rideStartTime: a record 5,400,000 ms later shows formatDuration
            // of 90 minutes.
            positionLabel.setText(TerminalUtils.formatDuration(
                    current.time - rideStartTime));

            if (isFullRefresh) {
                progressBar.setVisibility(View.VISIBLE);
                addressText.setVisibility(View.GONE);
                //Запустить асинхронную загрузку данных поездки
                startAddressLookup(new RideMessageHandler((byte) 0),
                        0,
                        current.latitude,
                        current.longitude,
                        null);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                addressText.setVisibility(View.GONE);
            }

            // Direct record fields go through setCellText, which picks the format from the value's
            // boxed type.
            setCellText(current.speed, carSpeedText, "km/h", "-");
            setCellText(current.odometer, carKmCounterText, "km", "-");
            setCellText(current.voltage, carVoltageText, "V", "-");
            setCellText(current.rpm, carRpmText, "rpm", "-");
            setCellText(current.fuelCan, carFuelCanText, "l", "-");
            setCellText(current.satellites, carSatsText, "", "-");

            // Coded values are read from cellData by cell code: 13 feeds the engine temperature
            // cell, 42 the AdBlue cell, and 9 to 12, 54 and 55 the six temperature cells. A code
            // that is not found shows a dash.
            setCellValue(current, 13, carEngTempText, "℃", "-");
            setCellValue(current, 42, carAdBlueText, "l", "-");
            setCellValue(current, 9, carTemp1Text, "℃", "-");
            setCellValue(current, 10, carTemp2Text, "℃", "-");
            setCellValue(current, 11, carTemp3Text, "℃", "-");
            setCellValue(current, 12, carTemp4Text, "℃", "-");
            setCellValue(current, 54, carTemp5Text, "℃", "-");
            setCellValue(current, 55, carTemp6Text, "℃", "-");

            // The chart cells repeat the car cells, except the odometer and AdBlue, which have no
            // chart cell.
            setCellText(current.speed, chartSpeedText, "km/h", "-");
            setCellText(current.rpm, chartRpmText, "rpm", "-");
            setCellText(current.fuelCan, chartFuelCanText, "l", "-");
            setCellText(current.satellites, chartSatsText, "", "-");
            setCellText(current.voltage, chartVoltageText, "V", "-");

            setCellValue(current, 13, chartEngTempText, "℃", "-");
            setCellValue(current, 9, chartTemp1Text, "℃", "-");
            setCellValue(current, 10, chartTemp2Text, "℃", "-");
            setCellValue(current, 11, chartTemp3Text, "℃", "-");
            setCellValue(current, 12, chartTemp4Text, "℃", "-");
            setCellValue(current, 54, chartTemp5Text, "℃", "-");
            setCellValue(current, 55, chartTemp6Text, "℃", "-");
        }
    }

    //Фоновая загрузка запускается только если проверка терминала прошла успешно
    private void startAddressLookup(Handler handler, int kind,
                                    double latitude, double longitude, final Integer row) {
        if (TerminalUtils.isNetworkAvailable(this,
                new BoxHolders.Single<>(""))) {
            new AddressLookupThread(this, latitude, longitude, handler, kind, row).start();
        }
    }

    /**
     * Applies the shared chart look: straight lines, no point circles and no value labels, line
     * width 2, and a dashed highlight line of 8 on and 8 off with phase 10. A null series is
     * skipped.
     */
    private static void styleDataSet(LineDataSet lineDataSet, int color, int highlightColor) {
        if (lineDataSet != null) {
            lineDataSet.setColor(color);
            lineDataSet.setMode(LineDataSet.Mode.LINEAR);
            lineDataSet.setDrawCircles(false);
            lineDataSet.setDrawValues(false);
            lineDataSet.setLineWidth(2.0f);
            lineDataSet.setHighLightColor(highlightColor);
            lineDataSet.setHighlightLineWidth(1.2f);
            lineDataSet.enableDashedHighlightLine(8, 8, 10);
        }
    }

    double stoppingTotal;
    double stopsTotal;
    double refuelingTotal;
    double lossesTotal;
    double refuelingAdBlueTotal;
    double tailsTotal;

    double lossesAdBlueTotal;

    private void setCellValue(MapModels.RidePoint mapSettings, int cellIndex, TextView textView, String unit, String fallbackText) {
        // The parameter named mapSettings is the record, not the field of the same name.
        // scanTableCodes returns -1 when it finds no offset for cellIndex; otherwise the value
        // read there is shown with its unit, so 87 with ℃ gives 87℃.
        int offset = TerminalUtils.scanTableCodes(mapSettings.cellData, cellIndex, cellIndexes);
        if (offset != -1){
            textView.setText(String.valueOf(TerminalUtils.readFieldValue(mapSettings.cellData, offset, cellIndexes)).concat(unit));
        }
        else{
            textView.setText(fallbackText);
        }
    }

    // Shows or hides each map marker according to the option enabled for its type.
    static void applyMarkerVisibility(rides_map_activity activity) {
        for (MapModels.MarkerInfo item : activity.routeMarkers) {
            if (item.marker != null) {
                // Types 50 and 60 (start and finish), and any other type, fall to default and keep
                // their visibility; continue moves on to the next marker.
                switch (item.type) {
                    case 1:
                        item.marker.setVisible(activity.routeOptions.stoppingEnabled);
                        continue;
                    case 2:
                        item.marker.setVisible(activity.routeOptions.stopsEnabled);
                        continue;
                    case 3:
                        item.marker.setVisible(activity.routeOptions.lossesEnabled);
                        continue;
                    case 4:
                        item.marker.setVisible(activity.routeOptions.refuelingEnabled);
                        continue;
                    case 5:
                        item.marker.setVisible(activity.routeOptions.lossesAdBlueEnabled);
                        continue;
                    case 6:
                        item.marker.setVisible(activity.routeOptions.refuelingAdBlueEnabled);
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    static void requestAddress(rides_map_activity activity, Handler handler, int kind, double latitude, double longitude) {
        // Asks for the address with no summary row.
        activity.startAddressLookup(handler, kind, latitude, longitude, null);
    }

    // Highlights the clicked chart cell and clears the highlight of all others.
    static void selectChartCell(rides_map_activity activity, View view) {
        // Every child of the chart cell group must be a RelativeLayout whose background is a
        // LayerDrawable holding a GradientDrawable layer with id rides_cell_frame2, or the casts
        // fail.
        FlowLayout layout = (FlowLayout) activity.findViewById(R.id.rides_chart_cells_group);
        int transparentColor = ContextCompat.getColor(activity, R.color.transparent);
        int selectedColor = ContextCompat.getColor(activity, R.color.rides_chart_cell_selected);
        for (int i = 0; i < layout.getChildCount(); i++) {
            RelativeLayout childAt = (RelativeLayout) layout.getChildAt(i);
            GradientDrawable drawable = (GradientDrawable) ((LayerDrawable) childAt.getBackground())
                    .findDrawableByLayerId(R.id.rides_cell_frame2);
            if (childAt.getId() == view.getId()) {
                drawable.setColor(selectedColor);
                // Tag 1 marks the selected cell, and all others get 0; rides_chart_cell_onClick
                // ignores clicks on a cell tagged 1.
                childAt.setTag(Integer.valueOf(1));
                activity.setCellHighlighted(true, childAt);
            } else {
                drawable.setColor(transparentColor);
                childAt.setTag(Integer.valueOf(0));
                activity.setCellHighlighted(false, childAt);
            }
        }
        // Running setRouteSlider again at the current progress refreshes the marker, the cells and
        // the trail after the chart changes.
        activity.setRouteSlider(activity.positionSeekBar.getProgress());
        // Until the summary is shown (the cell chosen from onCreate), its full refresh asks for
        // the address itself.
        if (activity.summaryShown) activity.dispatchPendingSelection();
    }

    /**
     * Writes each option under the key onCreate reads it from. Mode 0 is MODE_PRIVATE, and commit
     * writes synchronously. A null options object writes nothing.
     */
    static void saveRidesOptions(rides_map_activity activity, TerminalConstants.RouteOptions options) {
        if (options != null) {
            SharedPreferences.Editor editor = activity.getSharedPreferences("rides_options", 0).edit();
            editor.putBoolean("allRouteEnabled", options.allRouteEnabled);
            editor.putBoolean("tailsEnabled", options.tailsEnabled);
            editor.putBoolean("stopsEnabled", options.stopsEnabled);
            editor.putBoolean("stoppingEnabled", options.stoppingEnabled);
            editor.putBoolean("refuelingEnabled", options.refuelingEnabled);
            editor.putBoolean("lossesEnabled", options.lossesEnabled);
            editor.putBoolean("refuelingAdBlueEnabled", options.refuelingAdBlueEnabled);
            editor.putBoolean("lossesAdBlueEnabled", options.lossesAdBlueEnabled);
            editor.commit();
        }
    }

    double distance;
    private LineDataSet fuelCanSeries;
    double maxSpeed;
    private LineDataSet rpmSeries;
    private LineDataSet satsSeries;
    double fuelConsumed;
    private LineDataSet voltageSeries;
    private LineDataSet param11Series;
    private long rideId;
    private LineDataSet param54Series;
    private LineDataSet param10Series;
    private LineDataSet param9Series;
    private LineDataSet param12Series;
    private LineDataSet param55Series;

    // Builds the chart series for every enabled value from the ride records; the legend is shown
    // only when one of the custom parameter series is enabled.
    static void fillChartData(rides_map_activity activity, boolean showSpeed, boolean showRpm, boolean showFuelCan,
            boolean showSats, boolean showVoltage, boolean showEngTemp, boolean showParam9, boolean showParam10,
            boolean showParam11, boolean showParam12, boolean showParam54, boolean showParam55) {
        // The legend starts off, and only the custom parameter branches below turn it on.
        Legend legend = activity.rideChart.getLegend();
        legend.setEnabled(false);
        // Lists exist only for enabled flags, and every later use is guarded by the same flag, so
        // a null list is never touched.
        List<Entry> speedEntries;
        if (showSpeed) {
            speedEntries = new ArrayList<>();
        } else {
            speedEntries = null;
        }
        List<Entry> rpmEntries;
        if (showRpm) {
            rpmEntries = new ArrayList<>();
        } else {
            rpmEntries = null;
        }
        List<Entry> fuelCanEntries;
        if (showFuelCan) {
            fuelCanEntries = new ArrayList<>();
        } else {
            fuelCanEntries = null;
        }
        List<Entry> satsEntries;
        if (showSats) {
            satsEntries = new ArrayList<>();
        } else {
            satsEntries = null;
        }
        List<Entry> voltageEntries;
        if (showVoltage) {
            voltageEntries = new ArrayList<>();
        } else {
            voltageEntries = null;
        }
        List<Entry> engTempEntries;
        if (showEngTemp) {
            engTempEntries = new ArrayList<>();
        } else {
            engTempEntries = null;
        }
        List<Entry> param9Entries;
        if (showParam9) {
            param9Entries = new ArrayList<>();
        } else {
            param9Entries = null;
        }
        List<Entry> param10Entries;
        if (showParam10) {
            param10Entries = new ArrayList<>();
        } else {
            param10Entries = null;
        }
        List<Entry> param11Entries;
        if (showParam11) {
            param11Entries = new ArrayList<>();
        } else {
            param11Entries = null;
        }
        List<Entry> param12Entries;
        if (showParam12) {
            param12Entries = new ArrayList<>();
        } else {
            param12Entries = null;
        }
        List<Entry> param54Entries;
        if (showParam54) {
            param54Entries = new ArrayList<>();
        } else {
            param54Entries = null;
        }
        List<Entry> param55Entries;
        if (showParam55) {
            param55Entries = new ArrayList<>();
        } else {
            param55Entries = null;
        }
        // The x value of every entry is the record's position in points, so all series share
        // one x axis and entry i of each series refers to the same record; every enabled series
        // therefore gets exactly one entry per record, including the zero fillers.
        int i = 0;
        // points must be non-null. Speed and rpm are plotted as ints, satellites as a byte,
        // fuelCan and voltage as floats, and a null field is plotted as 0.
        for (MapModels.RidePoint record : rides_map_activity.points) {
            if (showSpeed) {
                speedEntries.add(record.speed == null ? new Entry(i, 0.0F)
                        : new Entry(i, record.speed.intValue()));
            }
            if (showRpm) {
                rpmEntries.add(record.rpm == null ? new Entry(i, 0.0F)
                        : new Entry(i, record.rpm.intValue()));
            }
            if (showFuelCan) {
                fuelCanEntries.add(record.fuelCan == null ? new Entry(i, 0.0F)
                        : new Entry(i, record.fuelCan.floatValue()));
            }
            if (showSats) {
                satsEntries.add(record.satellites == null ? new Entry(i, 0.0F)
                        : new Entry(i, record.satellites.byteValue()));
            }
            if (showVoltage) {
                voltageEntries.add(record.voltage == null ? new Entry(i, 0.0F)
                        : new Entry(i, record.voltage.floatValue()));
            }
            // A parameter missing from the record's data (offset -1) is plotted as zero.
            if (showEngTemp) {
                int offset = TerminalUtils.scanTableCodes(record.cellData,
                        13, activity.cellIndexes);
                // Only a found offset is passed on to readFieldValue; the value read is an int, so
                // the point is whole-numbered.
                if (offset != -1) {
                    int value = TerminalUtils.readFieldValue(record.cellData,
                            offset,
                            activity.cellIndexes);
                    engTempEntries.add(new Entry(i, value));
                } else {
                    engTempEntries.add(new Entry(i, 0.0F));
                }
            }
            if (showParam9) {
                int offset = TerminalUtils.scanTableCodes(record.cellData,
                        9, activity.cellIndexes);
                if (offset != -1) {
                    int value = TerminalUtils.readFieldValue(record.cellData,
                            offset,
                            activity.cellIndexes);
                    param9Entries.add(new Entry(i, value));
                } else {
                    param9Entries.add(new Entry(i, 0.0F));
                }
            }
            if (showParam10) {
                int offset = TerminalUtils.scanTableCodes(record.cellData,
                        10, activity.cellIndexes);
                if (offset != -1) {
                    int value = TerminalUtils.readFieldValue(record.cellData,
                            offset,
                            activity.cellIndexes);
                    param10Entries.add(new Entry(i, value));
                } else {
                    param10Entries.add(new Entry(i, 0.0F));
                }
            }
            if (showParam11) {
                int offset = TerminalUtils.scanTableCodes(record.cellData,
                        11, activity.cellIndexes);
                if (offset != -1) {
                    int value = TerminalUtils.readFieldValue(record.cellData,
                            offset,
                            activity.cellIndexes);
                    param11Entries.add(new Entry(i, value));
                } else {
                    param11Entries.add(new Entry(i, 0.0F));
                }
            }
            if (showParam12) {
                int offset = TerminalUtils.scanTableCodes(record.cellData,
                        12, activity.cellIndexes);
                if (offset != -1) {
                    int value = TerminalUtils.readFieldValue(record.cellData,
                            offset,
                            activity.cellIndexes);
                    param12Entries.add(new Entry(i, value));
                } else {
                    param12Entries.add(new Entry(i, 0.0F));
                }
            }
            if (showParam54) {
                int offset = TerminalUtils.scanTableCodes(record.cellData,
                        54, activity.cellIndexes);
                if (offset != -1) {
                    int value = TerminalUtils.readFieldValue(record.cellData,
                            offset,
                            activity.cellIndexes);
                    param54Entries.add(new Entry(i, value));
                } else {
                    param54Entries.add(new Entry(i, 0.0F));
                }
            }
            if (showParam55) {
                int offset = TerminalUtils.scanTableCodes(record.cellData,
                        55, activity.cellIndexes);
                if (offset != -1) {
                    int value = TerminalUtils.readFieldValue(record.cellData,
                            offset,
                            activity.cellIndexes);
                    param55Entries.add(new Entry(i, value));
                } else {
                    param55Entries.add(new Entry(i, 0.0F));
                }
            }
            i++;
        }
        // A series field is replaced only when its flag is set, so a disabled series keeps
        // whatever object it held before.
        if (showSpeed) {
            activity.speedSeries = new LineDataSet(speedEntries,
                    activity.getString(R.string.rides_cell_speed));
            styleDataSet(activity.speedSeries,
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_speed),
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_highlight));
        }
        if (showRpm) {
            activity.rpmSeries = new LineDataSet(rpmEntries,
                    activity.getString(R.string.rides_cell_rpm));
            styleDataSet(activity.rpmSeries,
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_rpm),
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_highlight));
        }
        if (showFuelCan) {
            activity.fuelCanSeries = new LineDataSet(fuelCanEntries,
                    activity.getString(R.string.rides_cell_fuelCAN));
            styleDataSet(activity.fuelCanSeries,
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_fuelCAN),
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_highlight));
        }
        // Satellites, engine temperature and the six custom series use the rpm color for their
        // highlight line, and the custom series share the engine temperature line color. Speed,
        // rpm, fuel and voltage use rides_chart_highlight.
        if (showSats) {
            activity.satsSeries = new LineDataSet(satsEntries,
                    activity.getString(R.string.rides_cell_sats));
            styleDataSet(activity.satsSeries,
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_sats),
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_rpm));
        }
        if (showVoltage) {
            activity.voltageSeries = new LineDataSet(voltageEntries,
                    activity.getString(R.string.rides_cell_voltage));
            styleDataSet(activity.voltageSeries,
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_voltage),
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_highlight));
        }
        if (showEngTemp) {
            activity.engTempDataSet = new LineDataSet(engTempEntries,
                    activity.getString(R.string.rides_cell_eng_temperature));
            styleDataSet(activity.engTempDataSet,
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_eng_temp),
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_rpm));
        }
        if (showParam9) {
            // Any enabled custom parameter turns the legend on, since these series take their
            // labels from channelBuffers at run time.
            legend.setEnabled(true);
            // The label is the configured parameter name, so channelBuffers and its param9 entry
            // must be set before this series is enabled.
            activity.param9Series = new LineDataSet(param9Entries,
                    activity.channelBuffers.label1.value);
            styleDataSet(activity.param9Series,
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_eng_temp),
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_rpm));
        }
        if (showParam10) {
            legend.setEnabled(true);
            activity.param10Series = new LineDataSet(param10Entries,
                    activity.channelBuffers.label2.value);
            styleDataSet(activity.param10Series,
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_eng_temp),
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_rpm));
        }
        if (showParam11) {
            legend.setEnabled(true);
            activity.param11Series = new LineDataSet(param11Entries,
                    activity.channelBuffers.label3.value);
            styleDataSet(activity.param11Series,
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_eng_temp),
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_rpm));
        }
        if (showParam12) {
            legend.setEnabled(true);
            activity.param12Series = new LineDataSet(param12Entries,
                    activity.channelBuffers.label4.value);
            styleDataSet(activity.param12Series,
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_eng_temp),
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_rpm));
        }
        if (showParam54) {
            legend.setEnabled(true);
            activity.param54Series = new LineDataSet(param54Entries,
                    activity.channelBuffers.label5.value);
            styleDataSet(activity.param54Series,
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_eng_temp),
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_rpm));
        }
        if (showParam55) {
            legend.setEnabled(true);
            activity.param55Series = new LineDataSet(param55Entries,
                    activity.channelBuffers.label6.value);
            styleDataSet(activity.param55Series,
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_eng_temp),
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_rpm));
        }
    }

    /**
     * Formats by exact boxed class: Integer and Byte print as they are, Float prints with one
     * decimal in Locale.US, and null shows defaultValue. Any other class leaves the cell text
     * unchanged. Example: Float 12.46 with V gives 12.5V, and Byte 9 with an empty suffix gives 9.
     */
    private static void setCellText(Object val, TextView cell, String suffix, String defaultValue)
    {
        if (val == null)
        {
            cell.setText(defaultValue);
        } else if(val.getClass().equals(Integer.class) || val.getClass().equals(Byte.class))
        {
            cell.setText(String.valueOf(val).concat(suffix));
        } else if(val.getClass().equals(Float.class))
        {
            cell.setText(String.format(Locale.US, "%.1f", (float)(val)).concat(suffix));
        }
    }

    /**
     * Colors the caption and value of one chart cell, chosen by the cell's id; a cell id not
     * listed leaves both null and changes nothing. The temperature tests are separate ifs rather
     * than else branches, which gives the same result because the ids differ.
     */
    private void setCellHighlighted(boolean highlighted, View chart_cell)
    {
        int color1, color2;
        TextView caption = null,text = null;

        // caption and value share one color
        if(highlighted)
        {
            color1 = color2 = ContextCompat.getColor(rides_map_activity.this, R.color.rides_chart_cell_caption_selected);
        }else
        {
            color1 = color2 = ContextCompat.getColor(rides_map_activity.this, R.color.rides_cell_caption);
        }

        if(chart_cell.getId() == R.id.rides_chart_speed)
        {
            caption = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_caption_speed);
            text = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_speed);
        }else if(chart_cell.getId() == R.id.rides_chart_rpm)
        {
            caption = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_caption_rpm);
            text = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_rpm);
        }else if(chart_cell.getId() == R.id.rides_chart_fuelCAN)
        {
            caption = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_caption_fuelCAN);
            text = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_fuelCAN);
        }else if(chart_cell.getId() == R.id.rides_chart_sats)
        {
            caption = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_caption_sats);
            text = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_sats);
        }else if(chart_cell.getId() == R.id.rides_chart_voltage)
        {
            caption = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_caption_voltage);
            text = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_voltage);
        }else if(chart_cell.getId() == R.id.rides_chart_eng_temp)
        {
            caption = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_caption_eng_temp);
            text = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_eng_temp);
        }if(chart_cell.getId() == R.id.rides_chart_temp1)
        {
            caption = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_caption_temp1);
            text = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_temp1);
        }if(chart_cell.getId() == R.id.rides_chart_temp2)
        {
            caption = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_caption_temp2);
            text = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_temp2);
        }if(chart_cell.getId() == R.id.rides_chart_temp3)
        {
            caption = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_caption_temp3);
            text = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_temp3);
        }if(chart_cell.getId() == R.id.rides_chart_temp4)
        {
            caption = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_caption_temp4);
            text = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_temp4);
        }if(chart_cell.getId() == R.id.rides_chart_temp5)
        {
            caption = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_caption_temp5);
            text = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_temp5);
        }if(chart_cell.getId() == R.id.rides_chart_temp6)
        {
            caption = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_caption_temp6);
            text = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_temp6);
        }
        if((caption != null) && (text != null))
        {
            caption.setTextColor(color1);
            text.setTextColor(color2);
        }
    }

    @Override
    public void onCameraIdle() {
        // Cleared when the camera stops, whatever started the move.
        cameraMoving = false;
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Gestures and API animations set the flag; REASON_DEVELOPER_ANIMATION leaves it
        // unchanged.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            cameraMoving = true;
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
            cameraMoving = true;
        }
    }

    double refuelingSum;
    int selectedIndex;
    long drivingTimeMillis;
    private TextView carKmCounterText;
    private TextView carSpeedText;
    private TextView chartTemp6Text;
    int kmCounterEnd;
    private TextView carTemp5Text;
    private TextView chartTemp3Text;
    private TextView chartSatsText;
    private TextView chartTemp4Text;
    private TextView carVoltageText;
    private TextView chartFuelCanText;
    long timeZoneOffset;
    private TextView carRpmText;
    private TextView chartSpeedText;
    private TextView carAdBlueText;
    int lossesCount;
    private TextView carFuelCanText;
    double fuelConsumption;
    private int selectedTabId;
    private long rangeEndMillis;
    private View bottomSpacer;
    private TextView carSatsText;
    private TextView carEngTempText;
    private TextView carTemp1Text;
    private TextView carTemp2Text;
    private TextView carTemp3Text;
    private TextView carTemp4Text;
    private TextView carTemp6Text;
    private TextView chartRpmText;
    private TextView chartTemp1Text;
    private TextView chartTemp2Text;
    private TextView chartTemp5Text;
    private TextView chartVoltageText;
    private TextView chartEngTempText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the ride range, summary totals and six parameter labels from intent extras, loads
        // the map, route and trail settings, looks up views, decodes the marker icons and selects
        // a tab. The map, the seek bar listener, the settings list, the seek buttons and the first
        // chart are set up only when Google Play services report SUCCESS.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rides_map_activity);
        Intent activityIntent = getIntent();
        activityIntent.getExtras();

        // A missing extra falls back to 0 or null, and a null trip name leaves the subtitle
        // untouched.
        String tripName = activityIntent.getStringExtra("nazwa");
        rideStartTime = activityIntent.getLongExtra("czasOd", 0L);
        rangeEndMillis = activityIntent.getLongExtra("czasDo", 0L);
        distanceKm = activityIntent.getIntExtra("sum_distance", 0);
        totalLiters = activityIntent.getDoubleExtra("sum_fuelCon", 0.0);
        avgConsumption = activityIntent.getDoubleExtra("sum_avFuelCon", 0.0);
        averageSpeed = activityIntent.getDoubleExtra("sum_avSpeed", 0.0);
        // sum_drivTime is in minutes, and casting to long before multiplying keeps large values
        // from overflowing an int. Example: 150 becomes 9,000,000 ms.
        driveTime = (long) activityIntent.getIntExtra("sum_drivTime", 0) * 60L * 1000L;
        fuelRefueled = activityIntent.getDoubleExtra("sum_refueling", 0.0);
        fuelGone = activityIntent.getDoubleExtra("sum_losses", 0.0);
        refuelCount = activityIntent.getIntExtra("sum_refuelingCntr", 0);
        fuelGoneCount = activityIntent.getIntExtra("sum_lossesCntr", 0);
        vmax = activityIntent.getIntExtra("sum_speedMax", 0);
        vmaxCount = activityIntent.getIntExtra("sum_speedMaxContr", 0);
        rpmMax = activityIntent.getIntExtra("sum_rpmMax", 0);
        rpmMaxCount = activityIntent.getIntExtra("sum_rpmMaxCntr", 0);
        fuelConsTotal = activityIntent.getDoubleExtra("sum_FuelConTotal", 0.0);
        lkmStart = activityIntent.getIntExtra("sum_kmCounterStart", 0);
        lkmEnd = activityIntent.getIntExtra("sum_kmCounterEnd", 0);

        channelBuffers = new TerminalConstants.ThermometerState();
        // label1 to label6 later name the custom chart series, so they must be set before
        // fillChartData runs.
        channelBuffers.label1.value = activityIntent.getStringExtra("t1");
        channelBuffers.label2.value = activityIntent.getStringExtra("t2");
        channelBuffers.label3.value = activityIntent.getStringExtra("t3");
        channelBuffers.label4.value = activityIntent.getStringExtra("t4");
        channelBuffers.label5.value = activityIntent.getStringExtra("t5");
        channelBuffers.label6.value = activityIntent.getStringExtra("t6");

        Toolbar toolbar = (Toolbar) findViewById(R.id.rides_toolbar);
        setSupportActionBar(toolbar);
        getDelegate().getSupportActionBar().setTitle("");
        TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(getString(R.string.rides_trip_animation));

        if (tripName != null) {
            TextView subtitleView = (TextView) toolbar.findViewById(R.id.toolbar_customsubtitle);
            // DateFormat.format renders both ends of the range in the default time zone as
            // yyyy-MM-dd HH:mm, below the trip name.
            subtitleView.setText(tripName.concat("\n")
                    .concat(DateFormat.format("yyyy-MM-dd HH:mm", rideStartTime).toString())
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

        // The display density is stored in a shared constant before any map or trail setting is
        // loaded.
        TerminalConstants.density = getResources().getDisplayMetrics().density;
        mapSettings = new TerminalConstants.MapViewSettings();
        routeOptions = new TerminalConstants.RouteOptions();
        TerminalUtils.loadMapSettings(this, "rides_map_cfg", mapSettings);

        if (routeOptions != null) {
            SharedPreferences prefs = getSharedPreferences("rides_options", 0);
            // These defaults apply when nothing has been stored: whole route on, tails off and
            // every marker type on.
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

        TerminalUtils.loadTrailSettings(this, TerminalConstants.trailSettings);
        bottomPanel = findViewById(R.id.dolnyPanel);
        spacerView = findViewById(R.id.dolnySpacer);
        // The panel and spacer start at height 0 with wysuwakDolny hidden; showRideSummary opens
        // them.
        resizePanel(0);
        findViewById(R.id.wysuwakDolny).setVisibility(View.GONE);

        requestCounter.set(0);
        // cellIndexes must be filled before any cell or chart reading, because setCellValue and
        // fillChartData pass it along.
        cellIndexes = new int[74];
        TerminalUtils.initLookupTable(cellIndexes);

        // The first icon key is the plain marker, matching the entry stored under iconDefault in
        // iconBitmaps.
        lastIconKey = TerminalConstants.iconDefault;
        // The offset is taken once, for the current moment, and used for every record.
        timeOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        routeColor = ContextCompat.getColor(this, R.color.rides_route_trace_color);
        routeMarkers = new ArrayList<>();
        fuelEvents = new ArrayList<>();
        positionLabel = (TextView) findViewById(R.id.rides_car_event_time);
        addressText = (TextView) findViewById(R.id.rides_car_geo_pos);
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

        // All marker bitmaps are decoded once here and looked up by key later; cacheIconNames runs
        // first so shared resources exist before decoding.
        iconBitmaps = new HashMap<>();
        TerminalUtils.cacheIconNames(this);

        iconBitmaps.put(TerminalConstants.iconDefault, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik));
        iconBitmaps.put(TerminalConstants.iconAngle0, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_akt_0));
        iconBitmaps.put(TerminalConstants.iconAngle45, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_akt_45));
        iconBitmaps.put(TerminalConstants.iconAngle90, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_akt_90));
        iconBitmaps.put(TerminalConstants.iconAngle135, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_akt_135));
        iconBitmaps.put(TerminalConstants.iconAngle180, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_akt_180));
        iconBitmaps.put(TerminalConstants.iconAngle225, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_akt_225));
        iconBitmaps.put(TerminalConstants.iconAngle270, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_akt_270));
        iconBitmaps.put(TerminalConstants.iconAngle315, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_akt_315));
        iconBitmaps.put(TerminalConstants.iconStandby, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_czuwanie));
        iconBitmaps.put(TerminalConstants.iconStop, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_postoj));
        iconBitmaps.put(TerminalConstants.iconStopping, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_zatrzymanie));
        iconBitmaps.put(TerminalConstants.iconFinish, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_finish));
        iconBitmaps.put(TerminalConstants.iconStart, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_start));
        iconBitmaps.put(TerminalConstants.iconRefuel, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_tankowanie));
        iconBitmaps.put(TerminalConstants.iconLoss, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_ubytek));
        iconBitmaps.put(TerminalConstants.iconAdBlueRefuel, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_tankowanie_adblue));
        iconBitmaps.put(TerminalConstants.iconAdBlueLoss, BitmapFactory.decodeResource(getResources(), R.drawable.wskaznik_ubytek_adblue));

        // On a fresh instance selectedTabId is 0, so the default branch selects the car tab.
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

        boolean servicesOk;
        String title = getString(R.string.msg_gms);
        // Only SUCCESS goes on to set up the map and the controls; every other result shows a
        // dialog through TerminalUtils.showOnUiThread with a message for that result.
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
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.rides_mapa);
            if (mapFragment != null) {
                // cameraCallback must exist before any animateCamera call; getMapAsync delivers
                // the map later, through RidesMapReadyCallback.
                cameraCallback = new CameraAnimationCallback(this);
                mapFragment.getMapAsync(new RidesMapReadyCallback(this));
            } else {
                FileLogger.writeLog("(initGoogleMaps) map fragment = null", null);
            }

            positionSeekBar.setProgress(0);
            pendingSelection = -1;
            // With fewer than two records the seek bar gets max 1 and no listener, so dragging it
            // changes nothing on the map.
            if (points == null || points.size() < 2) {
                positionSeekBar.setMax(1);
            } else {
                positionSeekBar.setMax(points.size() - 1);
                positionSeekBar.setOnSeekBarChangeListener(new PositionSeekBarListener(this));
            }

            findViewById(R.id.dolnyPanel).addOnLayoutChangeListener(new BottomPanelLayoutListener(this));

            List<RidesSettingsPanel.RideSetting> settingsList = new ArrayList<>();
            // Rows follow the order of the routeOptions fields, and the first two have no icon
            // (0). RouteToggleListener finds the option by the row's label text, not by this
            // order.
            settingsList.add(new RidesSettingsPanel.RideSetting(this, routeOptions.allRouteEnabled, 0, R.string.rides_route_all_route));
            settingsList.add(new RidesSettingsPanel.RideSetting(this, routeOptions.tailsEnabled, 0, R.string.rides_route_show_tails));
            settingsList.add(new RidesSettingsPanel.RideSetting(this, routeOptions.stopsEnabled, R.drawable.wskaznik_postoj, R.string.rides_route_stops));
            settingsList.add(new RidesSettingsPanel.RideSetting(this, routeOptions.stoppingEnabled, R.drawable.wskaznik_zatrzymanie, R.string.rides_route_stoppings));
            settingsList.add(new RidesSettingsPanel.RideSetting(this, routeOptions.refuelingEnabled, R.drawable.wskaznik_tankowanie, R.string.rides_route_refuelings));
            settingsList.add(new RidesSettingsPanel.RideSetting(this, routeOptions.lossesEnabled, R.drawable.wskaznik_ubytek, R.string.rides_route_losses));
            settingsList.add(new RidesSettingsPanel.RideSetting(this, routeOptions.refuelingAdBlueEnabled, R.drawable.wskaznik_tankowanie_adblue, R.string.rides_route_refuelings_adblue));
            settingsList.add(new RidesSettingsPanel.RideSetting(this, routeOptions.lossesAdBlueEnabled, R.drawable.wskaznik_ubytek_adblue, R.string.rides_route_losses_adblue));

            RidesSettingsPanel settingsPanel = new RidesSettingsPanel(this);
            RidesSettingsPanel.RidesSettingsAdapter adapter = settingsPanel.new RidesSettingsAdapter(settingsList, new RouteToggleListener((byte) 0));
            settingsListView = (ListViewCompat) findViewById(R.id.rides_settings_lv);
            settingsListView.setAdapter(adapter);
            settingsListView.setTextFilterEnabled(false);

            // both seek buttons share one listener that repeats while held
            ImageButton leftBtn = (ImageButton) findViewById(R.id.rides_seek_left);
            // Both buttons hand their presses to SeekButtonListener, which reads the button id to
            // choose the direction.
            RepeatTouchListener repeatListener = new RepeatTouchListener(new SeekButtonListener(), new SeekButtonReleaseTask(this));
            leftBtn.setOnTouchListener(repeatListener);
            ((ImageButton) findViewById(R.id.rides_seek_right)).setOnTouchListener(repeatListener);
            // Called on the UI thread, runOnUiThread runs the task at once.
            runOnUiThread(new ChartListenerSetup(this));
            // Selects the speed cell first. Its tag is still null, so the speed series is built
            // and shown, and selectChartCell refreshes position 0 without an address lookup,
            // because summaryShown is still false.
            rides_chart_cell_onClick(findViewById(R.id.rides_chart_speed));
        }
    }

    /**
     * Odczyt szczegolowych informacji dla trasy
     */

    double routeSliderValue;
    double mapTypeSelection;
    double routeStartValue;
    double routeEndValue;
    double routeScaleValue;

	@Override
	protected void onDestroy() {
		// Drops the route points when the activity is finished; a screen turn keeps them.
		if (isFinishing()) points = null;
		super.onDestroy();
	}

	@Override
	public void onInfoWindowClose(Marker marker) {
		// This clears the target of kind 3 replies, so a reply that arrives after the window
		// closes changes no marker.
		infoWindowMarker = null;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		MapModels.MarkerInfo selected = null;
		if (marker != null && routeMarkers != null) {
			for (MapModels.MarkerInfo item : routeMarkers) {
				if (item.marker != null && marker.getId().equals(item.marker.getId())) {
					selected = item;
					break;
				}
			}
		}
		// A marker of type 0, or one not in routeMarkers, returns false so the map keeps its
		// default click handling.
		if (selected == null || selected.type == 0 || selected.marker == null) {
			return false;
		}
		// The lookup starts only while the address still holds the placeholder; once a reply has
		// filled it, later clicks reuse the stored text. The reply is handled on this thread's
		// looper after this method returns, so infoWindowMarker is already set by then.
		if (selected.point != null && getString(R.string.address_determination).equals(selected.address)) {
			startAddressLookup(new RideMessageHandler(), 3, selected.point.latitude, selected.point.longitude, null);
		}
		selected.marker.showInfoWindow();
		// Remembered until its info window closes, when onInfoWindowClose clears it.
		// Set after the window opens, as opening it closes the previous marker's window.
		infoWindowMarker = selected;
		return true;
	}

	@Override
	public void onNothingSelected() {
	}

	@Override
	public void onValueSelected(Entry e, Highlight h) {
		// The entry's x value is the record index, so it becomes the seek bar position;
		// dispatchPendingSelection then starts the lookup if a position is pending.
		positionSeekBar.setProgress((int) e.getX());
		dispatchPendingSelection();
	}

	public void openCloseVSliderOnClick(View view) {
		// The branches alternate: slideBottomPanel(false) sets panelExpanded to true, so the next
		// tap calls slideBottomPanel(true), which sets it back to false.
		if (panelExpanded) {
			slideBottomPanel(true);
		} else {
			slideBottomPanel(false);
		}
	}

	/**
	 * Dialog ustawien mapy
	 */
	public void rides_MapSettingsOnClick(View view) {
		// Builds and shows the map settings dialog with the map type toggles, the trail width and
		// the tail length, each saved as soon as it changes. AlertDialog views exist only after
		// show, so they are looked up afterwards.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(getLayoutInflater().inflate(R.layout.rides_map_settings, null));
		builder.setPositiveButton(R.string.msg_close, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dlg = builder.create();
		dlg.show();

		ToggleButton btnMapStandard = (ToggleButton) dlg.findViewById(R.id.rides_map_settings_standard);
		ToggleButton btnMapSat = (ToggleButton) dlg.findViewById(R.id.rides_map_settings_sat);
		if (mapSettings.mapType == 0) {
			btnMapStandard.setChecked(true);
			btnMapSat.setChecked(false);
		} else {
			btnMapStandard.setChecked(false);
			btnMapSat.setChecked(true);
		}

		btnMapStandard.setOnCheckedChangeListener(new MapTypeListener());
		btnMapSat.setOnCheckedChangeListener(new MapTypeListener());

		SeekBar seekTrailWidth = (SeekBar) dlg.findViewById(R.id.sladyGruboscSeek);
		seekTrailWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int sliderLast;
			TextView valWidth = null;
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label shows the progress plus one, so progress 0 reads 1, while the stored
				// trailWidth is the raw progress.
				progress = progress + 1;
				if (valWidth == null) {
					valWidth = (TextView) seekBar.getRootView().findViewById(R.id.sladyGruboscTxt);
				}
				valWidth.setText(String.valueOf(progress));
			}
			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
				sliderLast = seekBar.getProgress();
			}
			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
				// Settings are saved and the route redrawn only when the thumb ends at a new
				// value. With allRouteEnabled off, tails are on, so setRouteSlider redraws the
				// trail.
				if (seekBar.getProgress() != sliderLast) {
					SeekBar skb = (SeekBar) seekBar.getRootView().findViewById(R.id.sladyGruboscSeek);
					TerminalConstants.trailSettings.trailWidth = skb.getProgress();
					TerminalUtils.saveTrailSettings(rides_map_activity.this, TerminalConstants.trailSettings);

					// With allRouteEnabled the whole route is redrawn, otherwise it is redrawn at
					// the current position.
					if (routeOptions.allRouteEnabled) {
						redrawRoute();
					} else {
						setRouteSlider(positionSeekBar.getProgress());
						dispatchPendingSelection();
					}
				}
			}
		});
		// setProgress calls onProgressChanged only when the value changes, which is why both
		// labels are also set directly below.
		seekTrailWidth.setProgress(TerminalConstants.trailSettings.trailWidth);

		SeekBar seekTailLen = (SeekBar) dlg.findViewById(R.id.tailLengthSeek);
		seekTailLen.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int sliderLast;
			TextView valTail = null;
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (valTail == null) {
					valTail = (TextView) seekBar.getRootView().findViewById(R.id.tailLengthTxt);
				}
				// Progress counts quarter hours from 0, so progress 3 becomes 4 and shows 1h 00m.
				formatDurationMinutes(progress + 1, valTail);
			}
			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
				sliderLast = seekBar.getProgress();
			}
			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
				if (seekBar.getProgress() != sliderLast) {
					SeekBar skb = (SeekBar) seekBar.getRootView().findViewById(R.id.tailLengthSeek);
					TerminalConstants.trailSettings.tailLength = skb.getProgress();
					TerminalUtils.saveTrailSettings(rides_map_activity.this, TerminalConstants.trailSettings);
					// The trail is redrawn at the current position only while tails are on; the
					// pending address lookup is then dispatched.
					setRouteSlider(positionSeekBar.getProgress());
					dispatchPendingSelection();
				}
			}
		});
		seekTailLen.setProgress(TerminalConstants.trailSettings.tailLength);
		TextView label = (TextView) dlg.findViewById(R.id.sladyGruboscTxt);
		label.setText(String.valueOf(TerminalConstants.trailSettings.trailWidth + 1));
		TextView tailLabel = (TextView) dlg.findViewById(R.id.tailLengthTxt);
		formatDurationMinutes(TerminalConstants.trailSettings.tailLength + 1, tailLabel);
	}

	/**
	 * Pokazanie wszystkich tras
	 */
	public void rides_MapShowAllRouteOnClick(View view) {
		fitCameraToPoints();
	}

	double rideDistance;
	double rideDuration;
	double rideFuelUsed;
	double rideAvgSpeed;
	int rideStopCount;
	double rideMaxSpeed;
	double rideStopTime;
	int rideRefuelCount;
	int rideMaxRpm;
	double rideAvgConsumption;
	int ridePointCount;

	public void rides_chart_cell_onClick(View ch)
	{
		// A cell tagged 1 is already selected, so clicking it again rebuilds nothing, and an
		// unknown id returns without changes.
		Object tag = ch.getTag();
		if (tag == null || (Integer) tag != 1)
		{
			boolean speed = false, rpm = false, fuel = false, sats = false, voltage = false, engTemp = false,
				temp1 = false, temp2 = false, temp3 = false, temp4 = false, temp5 = false, temp6 = false;
			switch(ch.getId())
			{
				case R.id.rides_chart_speed: speed = true; break;
				case R.id.rides_chart_rpm: rpm = true; break;
				case R.id.rides_chart_fuelCAN: fuel = true; break;
				case R.id.rides_chart_sats: sats = true; break;
				case R.id.rides_chart_voltage: voltage = true; break;
				case R.id.rides_chart_eng_temp: engTemp = true; break;
				case R.id.rides_chart_temp1: temp1 = true; break;
				case R.id.rides_chart_temp2: temp2 = true; break;
				case R.id.rides_chart_temp3: temp3 = true; break;
				case R.id.rides_chart_temp4: temp4 = true; break;
				case R.id.rides_chart_temp5: temp5 = true; break;
				case R.id.rides_chart_temp6: temp6 = true; break;
				default : return;
			}

			// The flags are reassigned in the switch and so are not effectively final; these
			// copies let the anonymous classes capture them.
			boolean finalSpeed = speed, finalRpm = rpm, finalFuel = fuel, finalSats = sats, finalVoltage = voltage,
				finalEngTemp = engTemp, finalTemp1 = temp1, finalTemp2 = temp2, finalTemp3 = temp3, finalTemp4 = temp4,
				finalTemp5 = temp5, finalTemp6 = temp6;
			// run() is called, not start(), so fillChartData executes on the calling (UI) thread and
			// no new thread is started; runOnUiThread then runs the plot immediately on that same
			// thread.
			new Thread(new Runnable()
			{
				@Override
				public final void run()
				{
					fillChartData(rides_map_activity.this, finalSpeed, finalRpm, finalFuel, finalSats, finalVoltage, finalEngTemp, finalTemp1, finalTemp2, finalTemp3, finalTemp4, finalTemp5, finalTemp6);

					runOnUiThread(new Runnable()
					{
						@Override
						public final void run()
						{
							applyVisibleDataSets(rides_map_activity.this, finalSpeed, finalRpm, finalFuel, finalSats, finalVoltage, finalEngTemp, finalTemp1, finalTemp2, finalTemp3, finalTemp4, finalTemp5, finalTemp6);
							selectChartCell(rides_map_activity.this, ch);
						}
					});
				}
			}).run();
		}
	}

	public void rides_dolneMenuBtnsOnClick(View ch)
	{
		// The soft keyboard is hidden before the tab changes.
		TerminalUtils.toggleSoftKeyboard(this, false, null);
		selectTab(ch.getId());
		// The selected tab is read after selectTab has updated it, so this test uses the
		// newly chosen tab.
		if ((currentTabId == R.id.rides_CarBtn || currentTabId == R.id.rides_ChartBtn) && currentMarker != null)
		{	// center the map on the current marker
			CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(currentMarker.getPosition(), map.getCameraPosition().zoom);
			map.animateCamera(cu, 200, cameraCallback);
		}
		// The panel then collapses to the new tab's panelBaseHeight.
		slideBottomPanel(false);
	}

	// Выводит балун над точкой, создавая его с помощью адаптера
	final class CalloutAdapter implements GoogleMap.InfoWindowAdapter
	{
		private CalloutAdapter()
		{
		}

		CalloutAdapter(byte b)
		{
			this();
		}

		@Override
		public final View getInfoContents(Marker marker)
		{
			// Only markers found in routeMarkers get the custom callout. For any other marker,
			// such as the car marker, null is returned and the map uses its default contents. A
			// kind 3 reply calls showInfoWindow again, which runs this method anew with the stored
			// address.
			View view = null;
			if (routeMarkers != null)
			{
				for (MapModels.MarkerInfo markerInfo : routeMarkers)
				{
					if (markerInfo.marker != null)
					{
						if (marker.getId().equals(markerInfo.marker.getId()))
						{
							// compile custom view
							view = getLayoutInflater().inflate(R.layout.rides_custom_callout, null);

							TextView title = (TextView) view.findViewById(R.id.rides_callout_title);
							title.setText(markerInfo.marker.getTitle());

							TextView snippet = (TextView) view.findViewById(R.id.rides_callout_snippet);
							snippet.setText(markerInfo.marker.getSnippet());

							TextView geo = (TextView) view.findViewById(R.id.rides_callout_geo);
							// A null address leaves the layout's own text in place.
							if (markerInfo.address != null)	geo.setText(markerInfo.address);
							break;
						}
					}
				}
			}
			return view;
		}

		@Override
		public final View getInfoWindow(Marker m)
		{ // null keeps the default window frame, filled by getInfoContents
			return null;
		}
	}

	// Слушатель для чекбоксов отображения слоев карты
	private final class MapTypeListener implements CompoundButton.OnCheckedChangeListener
	{
		private MapTypeListener()
		{
		}

		@Override
		public final void onCheckedChanged(CompoundButton chb, boolean newState)
		{
			// isPressed tells a user tap apart from the setChecked calls below, which fire this
			// listener again and are then ignored. A tap on the button that is already checked
			// turns it off, so it is checked again; either way the choice is saved and applied to
			// the map at once.
			if (chb.isPressed())
			{	// if checked manually
				ToggleButton toUncheck;
				View popupView = chb.getRootView();

				if (chb.getId() == R.id.rides_map_settings_standard)
				{	// normal map
					toUncheck = (ToggleButton) popupView.findViewById(R.id.rides_map_settings_sat);
					mapSettings.mapType = 0;
				} else
				{	// click on satellite
					toUncheck = (ToggleButton) popupView.findViewById(R.id.rides_map_settings_standard);
					mapSettings.mapType = 1;
				}
				chb.setChecked(true);
				toUncheck.setChecked(false);

				TerminalUtils.saveMapViewSettings(rides_map_activity.this,
						"rides_map_cfg",
						mapSettings);
				TerminalUtils.applyMapType(map, mapSettings.mapType);
			}
		}
	}

	// Слушатель для кнопок изменения положения курсора на карте
	private final class SeekButtonListener implements View.OnClickListener
	{
		private SeekButtonListener()
		{
		}

		@Override
		public final void onClick(View btn)
		{
			int seekPos;
			// Left stops at 0 and right stops at the seek bar maximum, and a step past either end
			// is ignored. Setting the progress moves the thumb, and the chart highlight follows
			// without calling onValueSelected.
			if (btn.getId() == R.id.rides_seek_left)
			{	// step left
				seekPos = positionSeekBar.getProgress() - 1;
				if (seekPos >= 0)
				{
					positionSeekBar.setProgress(seekPos);	// moving thumb
					highlightChartIndex(seekPos);
				}
			} else
			{	// increase position
				seekPos = positionSeekBar.getProgress() + 1;
				if (seekPos <= positionSeekBar.getMax())
				{
					positionSeekBar.setProgress(seekPos);	// moving thumb
					highlightChartIndex(seekPos);
				}
			}
		}
	}

	/**
	 * Сообщения с адресами обратного геокодирования.
	 */
	final class RideMessageHandler extends Handler {
		private RideMessageHandler() {
		}

		RideMessageHandler(byte b) {
			this();
		}

		@Override
		public final void handleMessage(Message msg) {
			// Replies are dropped while the window's root view is not shown.
			if (rides_map_activity.this.getWindow().getDecorView().getRootView().isShown()) {
				String s = "";
				// Only what 1 carries an address, under the revgeo key; any other what leaves the
				// text empty, and the empty text is still written to the target.
				switch (msg.what) {
					case 1:
						s = msg.getData().getString("revgeo");
						break;
					default:
						break;
				}
				switch (msg.arg1) {
					// Kind 0 ends the wait started in updateRideRow: the progress bar hides and
					// the address shows.
					case 0:
						progressBar.setVisibility(View.GONE);
						addressText.setVisibility(View.VISIBLE);
						addressText.setText(s);
						break;
					// Kinds 1 and 2 fill the summary start and finish address fields, when those
					// views exist.
					case 1:
						TextView startPoint = (TextView) findViewById(R.id.rides_summary_start_geo);
						if (null != startPoint)
							startPoint.setText(s);
						break;
					case 2:
						TextView endPoint = (TextView) findViewById(R.id.rides_summary_stop_geo);
						if (null != endPoint)
							endPoint.setText(s);
						break;
					case 3:
						if (null != infoWindowMarker) {
							infoWindowMarker.address = s;
							if (null != infoWindowMarker.marker)
								infoWindowMarker.marker.showInfoWindow();
						}
						break;
					case 4:
						// msg.obj carries the row id that the caller passed to startAddressLookup
						// as row; the summary list redraws only while the summary tab is selected.
						Integer index = (Integer) (msg.obj);
						if (index != null) {
							if (null != rideSummaryAdapter) {
								RidesSummaryExpandableAdapter adapter = rideSummaryAdapter;
								int indexValue = index;
								getString(R.string.rides_summary_details_data);
								if (adapter.groups != null) {
									// Подпись получает первый элемент каждой группы с этим индексом
									for (int i = 0; i < adapter.groups.size(); i++) {
										List<RidesSummaryExpandableAdapter.Child> items = adapter.groups.get(i).getValue();
										for (int j = 0; j < items.size(); j++) {
											RidesSummaryExpandableAdapter.Child item = items.get(j);
											if (item.order == indexValue) {
												item.title = s;
												break;
											}
										}
									}
								}
								// The list is refreshed only when currentTabId equals the summary
								// button id, so otherwise the new labels appear on a later redraw.
								if (currentTabId == R.id.rides_SummaryBtn)
									rideSummaryAdapter.notifyDataSetChanged();
							}
						}
						break;
					default:
						break;
				}
			}
		}

	}

	/**
	 * Handles taps on the settings rows. It records the new check state in the adapter, updates
	 * the routeOptions flag that matches the row's label text, saves the options, and then either
	 * reapplies marker visibility or redraws the route.
	 */
	private final class RouteToggleListener implements CompoundButton.OnCheckedChangeListener {
		private RouteToggleListener() {
		}

		RouteToggleListener(byte b) {
			this();
		}

		@Override
		public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Only user taps count; check changes made in code, with the button not pressed, are
			// ignored.
			if (buttonView.isPressed()) {
				TextView rowLabel = (TextView) ((View) buttonView.getParent()).findViewById(R.id.rides_item_txt);
				int pos = (Integer) buttonView.getTag();
				boolean needReset = true, needRefresh = false;
				RidesSettingsPanel.RidesSettingsAdapter settingsAdapter = (RidesSettingsPanel.RidesSettingsAdapter) settingsListView.getAdapter();
				if (settingsAdapter.rides != null && pos < settingsAdapter.rides.size())
					settingsAdapter.rides.get(pos).checked = isChecked;
				// All route and tails are kept opposite, and the paired row's check mark is
				// updated to match. Example: unchecking all route with the slider at 40 turns
				// tails on and draws only the trail that ends at record 40.
				if (rowLabel.getText().equals(getText(R.string.rides_route_all_route))) {
					routeOptions.allRouteEnabled = isChecked;
					routeOptions.tailsEnabled = !routeOptions.allRouteEnabled;
					settingsAdapter.setRideChecked(R.string.rides_route_show_tails, routeOptions.tailsEnabled);
					settingsAdapter.notifyDataSetChanged();
					needReset = false;
					needRefresh = true;
				} else
					if (rowLabel.getText().equals(getText(R.string.rides_route_show_tails))) {
						routeOptions.tailsEnabled = isChecked;
						routeOptions.allRouteEnabled = !routeOptions.tailsEnabled;
						settingsAdapter.setRideChecked(R.string.rides_route_all_route, routeOptions.allRouteEnabled);
						settingsAdapter.notifyDataSetChanged();
						needReset = false;
						needRefresh = true;
					} else
						if (rowLabel.getText().equals(getText(R.string.rides_route_stops))) {
							routeOptions.stopsEnabled = isChecked;
						} else
							if (rowLabel.getText().equals(getText(R.string.rides_route_stoppings))) {
								routeOptions.stoppingEnabled = isChecked;
							} else
								if (rowLabel.getText().equals(getText(R.string.rides_route_refuelings))) {
									routeOptions.refuelingEnabled = isChecked;
								} else
									if (rowLabel.getText().equals(getText(R.string.rides_route_losses))) {
										routeOptions.lossesEnabled = isChecked;
									} else
										if (rowLabel.getText().equals(getText(R.string.rides_route_refuelings_adblue))) {
											routeOptions.refuelingAdBlueEnabled = isChecked;
										} else
											if (rowLabel.getText().equals(getText(R.string.rides_route_losses_adblue))) {
												routeOptions.lossesAdBlueEnabled = isChecked;
											} else {
												// A label that matches no option changes nothing,
												// but the options are still saved as they stand.
												needReset = false;
											}
				// The options are saved before any reset or refresh, so that both use the new
				// flags.
				saveRidesOptions(rides_map_activity.this, routeOptions);
				// Marker options change only marker visibility, while the two route options need
				// the route redrawn.
				if (needReset) {
					applyMarkerVisibility(rides_map_activity.this);
				} else
					if (needRefresh) {
						if (routeOptions.allRouteEnabled) {
							redrawRoute();
						} else {
							redrawRouteFrom(positionSeekBar.getProgress());
						}
					}
			}
		}

	}

	/**
	 * Fuel or AdBlue event collected by showRideSummary. type is 3 to 6 as in routeMarkers,
	 * latitude and longitude come from its record, amount is never negative, and childId is the
	 * summary row id, starting at 12.
	 */
	private final class FuelEvent {
		public byte type;
		public double latitude, longitude, amount;
		public int childId;

		private FuelEvent() {
		}

		FuelEvent(byte b) {
			this();
		}
	}

}
