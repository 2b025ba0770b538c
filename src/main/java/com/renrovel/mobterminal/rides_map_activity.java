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

//Activity to show route
public class rides_map_activity extends AppCompatActivity
        implements OnChartValueSelectedListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnInfoWindowCloseListener, GoogleMap.OnMarkerClickListener {

    public static List<MapModels.MapSettings> points;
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
    List<RideItem> fuelEvents;
    private TextView durationText;
    int stopCount;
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
    List<MapModels.MarkerInfo> cursorPoints;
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
    private ListViewCompat rideListView;
    private View carPanel;
    ExpandableListView summaryList;
    ProgressBar progressBar;
    SeekBar positionSeekBar;
    TextView positionLabel;
    LineChart rideChart;
    private LineDataSet activeDataSet;
    private GoogleMap.CancelableCallback cameraCallback;
    GoogleMap map;
    Marker currentMarker;
    private Polyline routePolyline;
    private MapModels.MarkerInfo currentMarkerInfo;
    RidesSummaryExpandableAdapter summaryAdapter;
    private TerminalConstants.ViewState viewState;
    TerminalConstants.ConnectionFlags connectionFlags;
    TerminalConstants.RetryPolicy retryPolicy;
    String lastIconKey;
    HashMap<String, Bitmap> iconBitmaps;
    private int[] cellIndexes;
    int heightIndex;
    private TextView altitudeText;
    private LineDataSet altitudeSeries;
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
    /**
     * Thread-safe counter, so increments from background callbacks never lose a value.
     */
    AtomicInteger requestCounter = new AtomicInteger();
    /**
     * Zoom level 18 is the default when the camera centres on a single position instead of fitting
     * bounds.
     */
    private float defaultZoom = 18.0F;

    // Animates the camera so that all route points are visible
    final void fitCameraToPoints() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int pointCount = 0;
        for (MapModels.MapSettings point : points) {
            // The point's scale field is used as latitude and its tilt field as longitude;
            // swapping them here would place the route elsewhere on the map.
            builder.include(new LatLng(point.scale, point.tilt));
            pointCount++;
        }
        if (pointCount != 0) {
            // The count guard exists because LatLngBounds.Builder.build() throws
            // IllegalStateException when no point was included, so an empty list must skip the
            // camera move entirely. A null list is not guarded and fails in the loop.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), TerminalUtils.boundsPadding(30));
            // The camera animates over 1000 ms and reports to cameraCallback when it finishes or
            // is cancelled, so callers get no result synchronously.
            map.animateCamera(cameraUpdate, 1000, cameraCallback);
        }
    }

}
