package com.renrovel.mobterminal;

/**
 * Runs once the summary is in place: brings the car marker at the ride's start into view.
 */
final class SummaryShownTask implements Runnable {
    final rides_map_activity activity;

    SummaryShownTask(rides_map_activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Runs only after the summary is in place, so the start marker already exists.
        rides_map_activity.centerMapOnMarker(activity);
    }
}
