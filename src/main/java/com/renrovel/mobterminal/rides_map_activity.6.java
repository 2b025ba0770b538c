package com.renrovel.mobterminal;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class rides_map_activity extends android.support.v7.app.AppCompatActivity implements GoogleMap.OnMarkerClickListener, OnChartValueSelectedListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnInfoWindowCloseListener {

    LineChart rideChart;
    private LineDataSet speedSeries;     private LineDataSet maxSpeedSeries;
    private LineDataSet averageSpeedSeries;
    private LineDataSet altitudeSeries;
    private LineDataSet distanceSeries;

    private LineDataSet paceDataSet;
    private LineDataSet slopeDataSet;
    private LineDataSet heartRateSeries;
    private LineDataSet cadenceDataSet;
    private LineDataSet consumptionSeries;
    private LineDataSet engTempDataSet;
    private LineDataSet baroDataSet;
    private LineDataSet activeDataSet;

    SeekBar positionSeekBar;

    GoogleMap map;
    double mapLatitude;
    double mapLongitude;
    Marker currentMarker;

    private static void setViewWidth(View anchorView, int width) {
        ViewGroup.LayoutParams layoutParams = anchorView.getLayoutParams();
        // The params are set back on the view so the new width is applied at the next layout.
        layoutParams.width = width;
        anchorView.setLayoutParams(layoutParams);
    }
    // The value counts quarter hours.
    private static void formatDurationMinutes(int minutes, TextView targetLabel) {
        // Each unit is 15 minutes, so 9 gives 2 full hours and 1 × 15 minutes, shown as "2h 15m";
        // 3 gives "45m".
        int fullHours = minutes/4;
        int onlyMinutes = (minutes%4)*15;
        // Below one hour the hours part is left out rather than shown as "0h".
        if(fullHours > 0) {
            targetLabel.setText(String.format(Locale.US, "%dh %02dm", fullHours, onlyMinutes));
        } else {
            targetLabel.setText(String.format(Locale.US, "%02dm", onlyMinutes));
        }
    }
    final void highlightChartIndex(int value) {
        // Without an active data set the chart has had no data set from applyVisibleDataSets, so
        // nothing is highlighted.
        if(activeDataSet != null) {
            // The y value is NaN so the highlight is matched by x index alone, on data set index
            // 0, which is the first visible series in the order built by applyVisibleDataSets.
            Highlight chartHighLight = new Highlight(value, Float.NaN, 0);
            // Passing false keeps onValueSelected from firing, so highlighting from code does not
            // loop back through the chart listener.
            rideChart.highlightValue(chartHighLight, false);
            // This keeps the highlighted index centred horizontally, with the vertical centre at
            // 0.5 on the left axis.
            rideChart.centerViewTo(value, 0.5f, YAxis.AxisDependency.LEFT);
        }
    }
    final void dispatchPendingSelection() {
        if(pendingSelection != -1 && points != null && points.size() > 0 && pendingSelection < points.size()
                && points != null && points.size() > 0 && positionSeekBar.getProgress() < points.size()) {
            MapModels.MapSettings mapPoint = points.get(pendingSelection);
            startRideTask(new RideMessageHandler((byte) 0), 0, mapPoint.scale, mapPoint.tilt, null);
        }
        // The pending index is cleared in every case, so each selection is handled at most once,
        // even when it was out of range.
        pendingSelection = -1;
    }
    int pendingSelection;

    static void centerMapOnMarker(rides_map_activity activity) {
        if(activity.currentMarker != null) {
            // The map is recentred on the marker at the current zoom level, so only the position
            // changes.
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(activity.currentMarker.getPosition(),
                    activity.map.getCameraPosition().zoom);
            activity.map.moveCamera(update);
        }
    }

    // The last selected data set becomes the active one.
    static void applyVisibleDataSets(rides_map_activity activity, boolean showSpeed, boolean showMaxSpeed,
            boolean showAverageSpeed, boolean showAltitude, boolean showDistance, boolean showPace,
            boolean showSlope, boolean showHeartRate, boolean showCadence, boolean showConsumption,
            boolean showEngTemp, boolean showBaro) {
        // The order of the checks below sets both the chart's draw order and which series ends up
        // active.
        List<ILineDataSet> list = new ArrayList<>();
        if(showSpeed) {
            activity.activeDataSet = activity.speedSeries;
            list.add(activity.speedSeries);
        }
        if(showMaxSpeed) {
            activity.activeDataSet = activity.maxSpeedSeries;
            list.add(activity.maxSpeedSeries);
        }
        if(showAverageSpeed) {
            activity.activeDataSet = activity.averageSpeedSeries;
            list.add(activity.averageSpeedSeries);
        }
        if(showAltitude) {
            activity.activeDataSet = activity.altitudeSeries;
            list.add(activity.altitudeSeries);
        }
        if(showDistance) {
            activity.activeDataSet = activity.distanceSeries;
            list.add(activity.distanceSeries);
        }
        if(showPace) {
            activity.activeDataSet = activity.paceDataSet;
            list.add(activity.paceDataSet);
        }
        if(showSlope) {
            activity.activeDataSet = activity.slopeDataSet;
            list.add(activity.slopeDataSet);
        }
        if(showHeartRate) {
            activity.activeDataSet = activity.heartRateSeries;
            list.add(activity.heartRateSeries);
        }
        if(showCadence) {
            activity.activeDataSet = activity.cadenceDataSet;
            list.add(activity.cadenceDataSet);
        }
        if(showConsumption) {
            activity.activeDataSet = activity.consumptionSeries;
            list.add(activity.consumptionSeries);
        }
        if(showEngTemp) {
            activity.activeDataSet = activity.engTempDataSet;
            list.add(activity.engTempDataSet);
        }
        if(showBaro) {
            activity.activeDataSet = activity.baroDataSet;
            list.add(activity.baroDataSet);
        }
        // activeDataSet is not cleared at the start, so if every flag is false, an earlier active
        // set still lets this block run and install an empty LineData.
        if(activity.activeDataSet != null) {
            LineData data = new LineData(list);
            activity.rideChart.setData(data);
            activity.rideChart.invalidate();
        }
    }
}
