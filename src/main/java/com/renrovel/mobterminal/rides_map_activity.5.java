package com.renrovel.mobterminal;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import pl.com.ekotrade.mobterminal.R;

/**
 * Ride summary screen. It combines the chart, the map markers and an expandable summary list for
 * one recorded route.
 */
public class rides_map_activity extends AppCompatActivity
        implements OnChartValueSelectedListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnInfoWindowCloseListener, GoogleMap.OnMarkerClickListener {

    double fuelRefueled;
    long driveTime;
    double avgConsumption;
    long totalTime;
    List<FuelEvent> fuelEvents;
    int lkmEnd;
    private TextView fuelValueText;
    double fuelGone;
    int distanceKm;
    long stopsTime;
    private TextView gearValueText;
    double adblueRefueled;
    int refuelCount;
    long timeOffset;
    private TextView gearUnitText;
    int rpmMax;
    double adblueFuelGone;
    int fuelGoneCount;
    double totalLiters;
    private int stopCount;
    private int adblueStopCount;
    int adblueRefuelCount;
    private TextView lossValueText;
    double averageSpeed;
    ExpandableListView summaryList;
    GoogleMap map;
    Marker currentMarker;
    RidesSummaryExpandableAdapter rideSummaryAdapter;
    HashMap<String, Bitmap> iconBitmaps;
    int vmaxCount;

    // Places the car, start, finish, fuel, AdBlue and stop markers on the map and fills the ride summary list.
    static void showRideSummary(rides_map_activity activity) {
        // With the filter on "all", the chart is drawn without an argument. Otherwise it is drawn
        // with index 0.
        if (activity.markerFilter.showAll) {
            activity.drawChart();
        } else {
            activity.drawChart(0);
        }
        // The selection is set to the first route point before any markers exist.
        activity.selectPoint(0, true);
        activity.summaryShown = true;
        activity.setValuesBarHeight((int) activity.getResources()
                .getDimension(R.dimen.rides_car_valuesbar_height));
        activity.findViewById(R.id.wysuwakDolny).setVisibility(View.VISIBLE);
        // Start, finish and car markers need at least two points. With fewer, no route markers are
        // placed, and totalTime and stopsTime keep their previous values.
        if (routePoints != null
                && routePoints.size() >= 2) {
            MapModels.RoutePoint first = routePoints.get(0);
            BitmapDescriptor carIcon = BitmapDescriptorFactory.fromBitmap(activity.iconBitmaps.get(MapIconKeys.CAR));
            // The car icon is anchored at its centre so it sits on the point itself. The start and
            // finish pins are anchored at their bottom edge instead.
            activity.currentMarker = activity.map.addMarker(new MarkerOptions()
                    .position(new LatLng(first.latitude,
                    first.longitude)).icon(carIcon)
                    .anchor(0.5F, 0.5F));
            MapModels.RouteMarker startMarker = new MapModels.RouteMarker();
            BitmapDescriptor startIcon = BitmapDescriptorFactory.fromBitmap(activity.iconBitmaps.get(MapIconKeys.START));
            startMarker.marker = activity.map.addMarker(new MarkerOptions()
                    .position(new LatLng(first.latitude,
                    first.longitude)).icon(startIcon)
                    .anchor(0.5F, 1.0F));
            startMarker.point = first;
            // The marker type and the z-index use the same number. Finish (60) is drawn above
            // start (50), which is drawn above every event marker (1 to 6).
            startMarker.type = 50;
            startMarker.marker.setTitle(activity.getString(R.string.rides_route_start));
            // Snippet times are shifted by timeOffset before formatting. Every marker below uses
            // the same shift.
            startMarker.marker.setSnippet(TimeUtils.formatTime(first.time
                    - activity.timeOffset));
            startMarker.marker.setZIndex(50.0F);
            // The address starts as the "determining address" placeholder and is filled in later.
            startMarker.address = activity.getString(R.string.address_determination);
            activity.routeMarkers.add(startMarker);
            MapModels.RouteMarker finishMarker = new MapModels.RouteMarker();
            MapModels.RoutePoint last = routePoints.get(routePoints.size()
                    - 1);
            BitmapDescriptor finishIcon = BitmapDescriptorFactory.fromBitmap(activity.iconBitmaps.get(MapIconKeys.FINISH));
            finishMarker.marker = activity.map.addMarker(new MarkerOptions()
                    .position(new LatLng(last.latitude,
                    last.longitude)).icon(finishIcon)
                    .anchor(0.5F, 1.0F));
            finishMarker.point = last;
            finishMarker.type = 60;
            finishMarker.marker.setTitle(activity.getString(R.string.rides_route_finish));
            finishMarker.marker.setSnippet(TimeUtils.formatTime(last.time
                    - activity.timeOffset));
            finishMarker.marker.setZIndex(60.0F);
            finishMarker.address = activity.getString(R.string.address_determination);
            activity.routeMarkers.add(finishMarker);
        }
        // The AdBlue totals are reset here because the loop below adds to them. Without the reset,
        // a second call would double them. The fuel totals are not changed anywhere in this
        // method.
        activity.adblueRefuelCount = 0;
        activity.adblueFuelGoneCount = 0;
        activity.adblueRefueled = 0.0;
        activity.adblueFuelGone = 0.0;
        if (routePoints != null
                && routePoints.size() >= 2) {
            BitmapDescriptor refuelIcon = BitmapDescriptorFactory.fromBitmap(activity.iconBitmaps.get(MapIconKeys.REFUEL));
            BitmapDescriptor lossIcon = BitmapDescriptorFactory.fromBitmap(activity.iconBitmaps.get(MapIconKeys.LOSS));
            BitmapDescriptor stopIcon = BitmapDescriptorFactory.fromBitmap(activity.iconBitmaps.get(MapIconKeys.STOP));
            BitmapDescriptor stoppingIcon = BitmapDescriptorFactory.fromBitmap(activity.iconBitmaps.get(MapIconKeys.STOPPING));
            BitmapDescriptor adblueRefuelIcon = BitmapDescriptorFactory.fromBitmap(activity.iconBitmaps.get(MapIconKeys.ADBLUE_REFUEL));
            BitmapDescriptor adblueLossIcon = BitmapDescriptorFactory.fromBitmap(activity.iconBitmaps.get(MapIconKeys.ADBLUE_LOSS));
            String addressPending = activity.getString(R.string.address_determination);
            long startMillis = System.currentTimeMillis();
            MapModels.RoutePoint point = null;
            MapModels.RouteMarker stopMarker = null;
            MapModels.RoutePoint stopPoint = null;
            for (int i = 0; i < routePoints.size(); i++) {
                point = routePoints.get(i);
                // One point can carry an AdBlue event, a fuel event and a stop at the same time.
                // Each of these gets its own marker at the same position.
                if (point.adblue != null) {
                    MapModels.RouteMarker eventMarker = new MapModels.RouteMarker();
                    eventMarker.point = point;
                    eventMarker.marker = activity.map.addMarker(new MarkerOptions()
                            .position(new LatLng(point.latitude,
                            point.longitude)).anchor(0.5F, 1.0F));
                    // A positive amount counts as a refuel. Zero or a negative amount is treated
                    // as a loss.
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
                        eventMarker.marker.setTitle(activity.getString(R.string.rides_route_refueling)
                                .concat(": ")
                                .concat(String.format(Locale.US, "%.1f",
                                point.adblue).concat("l")));
                        eventMarker.marker.setSnippet(TimeUtils.formatTime(point.time
                                - activity.timeOffset));
                        eventMarker.address = addressPending;
                        // Visibility is taken from the current filter when the marker is created.
                        eventMarker.marker.setVisible(activity.markerFilter.showAdblueRefuels);
                        // Only AdBlue refuels and losses are summed and counted in this loop.
                        activity.adblueRefueled += point.adblue;
                        activity.adblueRefuelCount++;
                    } else {
                        eventMarker.marker.setIcon(adblueLossIcon);
                        eventMarker.type = 5;
                        eventMarker.marker.setZIndex(5.0F);
                        FuelEvent event = activity.new FuelEvent();
                        event.latitude = point.latitude;
                        event.longitude = point.longitude;
                        // The absolute value is written back into the point, so later readers see
                        // a positive loss. For example, -12.5 becomes 12.5 and the title reads
                        // "...: 12.5l".
                        point.adblue = Math.abs(point.adblue.floatValue());
                        event.amount = point.adblue.floatValue();
                        event.type = 5;
                        activity.fuelEvents.add(event);
                        eventMarker.marker.setTitle(activity.getString(R.string.rides_route_loss)
                                .concat(": ")
                                .concat(String.format(Locale.US, "%.1f",
                                point.adblue).concat("l")));
                        eventMarker.marker.setSnippet(TimeUtils.formatTime(point.time
                                - activity.timeOffset));
                        eventMarker.address = addressPending;
                        eventMarker.marker.setVisible(activity.markerFilter.showAdblueLosses);
                        activity.adblueFuelGone += point.adblue;
                        activity.adblueFuelGoneCount++;
                    }
                    activity.routeMarkers.add(eventMarker);
                }
                if (point.fuel != null) {
                    MapModels.RouteMarker eventMarker = new MapModels.RouteMarker();
                    eventMarker.point = point;
                    eventMarker.marker = activity.map.addMarker(new MarkerOptions()
                            .position(new LatLng(point.latitude,
                            point.longitude)).anchor(0.5F, 1.0F));
                    // Fuel follows the same sign rule as AdBlue: above zero is a refuel, anything
                    // else is a loss.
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
                        eventMarker.marker.setSnippet(TimeUtils.formatTime(point.time
                                - activity.timeOffset));
                        eventMarker.address = addressPending;
                        eventMarker.marker.setVisible(activity.markerFilter.showRefuels);
                    } else {
                        eventMarker.marker.setIcon(lossIcon);
                        eventMarker.type = 3;
                        eventMarker.marker.setZIndex(3.0F);
                        FuelEvent event = activity.new FuelEvent();
                        event.latitude = point.latitude;
                        event.longitude = point.longitude;
                        // The loss amount is stored back into point.fuel as a positive value, in
                        // the same way as for AdBlue.
                        point.fuel = Math.abs(point.fuel.floatValue());
                        event.amount = point.fuel.floatValue();
                        event.type = 3;
                        activity.fuelEvents.add(event);
                        eventMarker.marker.setTitle(activity.getString(R.string.rides_route_loss)
                                .concat(": ")
                                .concat(String.format(Locale.US, "%.1f",
                                Double.valueOf(event.amount))
                                .concat("l")));
                        eventMarker.marker.setSnippet(TimeUtils.formatTime(point.time
                                - activity.timeOffset));
                        eventMarker.address = addressPending;
                        eventMarker.marker.setVisible(activity.markerFilter.showLosses);
                    }
                    activity.routeMarkers.add(eventMarker);
                }
                // Any non-null stopType closes the stop that is currently open, including types
                // other than 0 and 1. Only types 0 and 1 open a new stop marker.
                if (point.stopType != null) {
                    // The previous stop lasts until this point; its duration is appended to its title.
                    if (stopPoint != null && stopMarker != null) {
                        // The duration is the difference between the two point times. For example,
                        // with times 2100 and 3600, the value 1500 is formatted and appended after
                        // " - ".
                        long duration = point.time
                                - stopPoint.time;
                        stopMarker.marker.setTitle(stopMarker.marker.getTitle()
                                .concat(" - ")
                                .concat(TimeUtils.formatShortDuration(duration)));
                        stopMarker = null;
                        stopPoint = null;
                    }
                    // Type 0 produces a stop marker and type 1 produces a stopping marker. They
                    // differ in icon, z-index, title and filter flag.
                    if (point.stopType.byteValue() == 0
                            || point.stopType.byteValue() == 1) {
                        stopMarker = new MapModels.RouteMarker();
                        stopMarker.point = point;
                        stopMarker.marker = activity.map.addMarker(new MarkerOptions()
                                .position(new LatLng(point.latitude,
                                point.longitude)).anchor(0.5F, 1.0F));
                        if (point.stopType.byteValue() == 0) {
                            stopMarker.marker.setIcon(stopIcon);
                            stopMarker.type = 2;
                            stopMarker.marker.setZIndex(2.0F);
                            stopMarker.marker.setTitle(activity.getString(R.string.rides_route_stop));
                            stopMarker.marker.setSnippet(TimeUtils.formatTime(point.time
                                    - activity.timeOffset));
                            stopMarker.address = addressPending;
                            stopMarker.marker.setVisible(activity.markerFilter.showStops);
                        } else {
                            stopMarker.marker.setIcon(stoppingIcon);
                            stopMarker.type = 1;
                            stopMarker.marker.setZIndex(1.0F);
                            stopMarker.marker.setTitle(activity.getString(R.string.rides_route_stopping));
                            stopMarker.marker.setSnippet(TimeUtils.formatTime(point.time
                                    - activity.timeOffset));
                            stopMarker.address = addressPending;
                            stopMarker.marker.setVisible(activity.markerFilter.showStoppings);
                        }
                        activity.routeMarkers.add(stopMarker);
                        // stopPoint and stopMarker stay set until the next stopType point or the
                        // end of the route.
                        stopPoint = point;
                    }
                }
            }
            // A stop still open after the loop ends at the last route point. At this point,
            // `point` holds that last point.
            if (stopPoint != null && stopMarker != null) {
                long duration = point.time
                        - stopPoint.time;
                stopMarker.marker.setTitle(stopMarker.marker.getTitle()
                        .concat(" - ")
                        .concat(TimeUtils.formatShortDuration(duration)));
            }
            String.valueOf(System.currentTimeMillis() - startMillis);
            MapModels.RoutePoint first = routePoints.get(0);
            // totalTime spans the first to the last point. stopsTime is whatever part of it was
            // not driving. For example, 7200 - 5400 = 1800.
            activity.totalTime = routePoints.get(routePoints.size()
                    - 1).time
                    - first.time;
            activity.stopsTime = activity.totalTime
                    - activity.driveTime;
        }
        activity.summaryList = (ExpandableListView) activity.findViewById(R.id.rides_summaryList);
        // LinkedHashMap keeps the groups in insertion order. The order is: details, refuels, fuel
        // losses, AdBlue refuels, AdBlue losses, exceedings. The adapter and expandGroup(0) depend
        // on this order.
        LinkedHashMap map = new LinkedHashMap<>();
        List detailsItems = new ArrayList<>();
        List refuelItems = new ArrayList<>();
        List fuelGoneItems = new ArrayList<>();
        List adblueRefuelItems = new ArrayList<>();
        List adblueFuelGoneItems = new ArrayList<>();
        List exceedingItems = new ArrayList<>();
        map.put(new RidesSummaryExpandableAdapter.Group(activity.getString(R.string.rides_summary_details_data),
                ""), detailsItems);
        // The first argument is the child id: 0 to 11 for the fixed rows below. The -1 means the
        // row has no icon drawable, whereas event rows pass a drawable.
        detailsItems.add(new RidesSummaryExpandableAdapter.Child(0,
                -1, activity.getString(R.string.rides_average_speed),
                String.format(Locale.US, "%.1f",
                Double.valueOf(activity.averageSpeed))
                .concat("km/h")));
        detailsItems.add(new RidesSummaryExpandableAdapter.Child(1,
                -1, activity.getString(R.string.rides_summary_drive_time),
                TimeUtils.formatDuration(activity.driveTime)));
        detailsItems.add(new RidesSummaryExpandableAdapter.Child(2,
                -1, activity.getString(R.string.rides_summary_stops_time),
                TimeUtils.formatDuration(activity.stopsTime)));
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
        // Each event group header shows its count. The rows themselves are added in the event loop
        // below.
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
        // The exceeding group has no header value, so null is passed instead of a count.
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
        // Events are visited in the order they were added, which is route order with AdBlue before
        // fuel at the same point. Types other than 3 to 6 are skipped and get no childId.
        for (FuelEvent event : activity.fuelEvents) {
            if (event.type == 4) {
                // Storing the row id on the event links a list row to its map event. For example,
                // a route with two refuels and one fuel loss assigns ids 12, 13 and 14 in route
                // order.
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
        // The first and last points are handed to delayed tasks after 100 ms and 200 ms. The
        // last-point task is posted only when the route has more than one point.
        if (routePoints != null) {
            if (routePoints.size() > 0) {
                MapModels.RoutePoint first = routePoints.get(0);
                new Handler().postDelayed(new FirstPointTask(activity, first), 100L);
            }
            if (routePoints.size() > 1) {
                MapModels.RoutePoint last = routePoints.get(routePoints.size()
                        - 1);
                new Handler().postDelayed(new LastPointTask(activity, last), 200L);
            }
        }
        // The adapter receives the groups as entries in the same order they were inserted into the
        // map.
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
                .setText(TimeUtils.formatDuration(activity.totalTime));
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
        // Group 0 is the details group. It can only be expanded after the adapter has been set.
        activity.summaryList.expandGroup(0);
        // SummaryShownTask runs 600 ms later, after the address tasks posted above.
        new Handler().postDelayed(new SummaryShownTask(activity), 600L);
    }
}
