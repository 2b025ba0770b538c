package com.renrovel.mobterminal;

/**
 * Runs once the views are wired: a tap on the chart is passed to the activity, which moves the
 * seek bar to the tapped point.
 */
final class ChartListenerSetup implements Runnable {
    final rides_map_activity activity;

    ChartListenerSetup(rides_map_activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The activity itself is the listener, and rideChart must already exist when this runs.
        activity.rideChart.setOnChartValueSelectedListener(activity);
    }
}
