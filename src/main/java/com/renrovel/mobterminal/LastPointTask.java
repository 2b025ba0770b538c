package com.renrovel.mobterminal;

/**
 * Asks for the address of the ride's last point, for the summary's end label.
 */
final class LastPointTask implements Runnable {
    final rides_map_activity activity;
    final MapModels.RidePoint point;

    LastPointTask(rides_map_activity activity, MapModels.RidePoint point) {
        this.activity = activity;
        this.point = point;
    }

    @Override
    public final void run() {
        // Request kind 2 marks the reply as the end address; FirstPointTask uses 1.
        rides_map_activity.requestAddress(activity, activity.new RideMessageHandler((byte) 0), 2, point.latitude, point.longitude);
    }
}
