package com.renrovel.mobterminal;

/**
 * Runs once the views are wired: a tap on the chart is passed to the activity, which moves the
 * seek bar to the tapped point.
 */
final class rides_map_activity$16 implements Runnable {
    final rides_map_activity activity;

    rides_map_activity$16(rides_map_activity this$0) {
        activity = this$0;
    }

    @Override
    public final void run() {
        activity.rideChart.setOnChartValueSelectedListener(activity);
    }
}
