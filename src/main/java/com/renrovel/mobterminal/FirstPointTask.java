package com.renrovel.mobterminal;

/**
 * Asks for the address of the ride's first point, for the summary's start label.
 */
final class FirstPointTask implements Runnable {
    final rides_map_activity activity;
    final MapModels.RidePoint point;

    FirstPointTask(rides_map_activity activity, MapModels.RidePoint point) {
        this.activity = activity;
        this.point = point;
    }

    @Override
    public final void run() {
        // Request kind 1 marks the reply as the start address; LastPointTask uses 2.
        rides_map_activity.requestAddress(activity, activity.new RideMessageHandler((byte) 0), 1, point.latitude, point.longitude);
    }
}
