package com.renrovel.mobterminal;

import com.google.android.gms.maps.GoogleMap;

/**
 * Completion callback of the activity's camera animations. The camera state is followed through
 * the activity's move-started and idle listeners, so nothing is left to do here.
 */
final class CameraAnimationCallback implements GoogleMap.CancelableCallback {
    final rides_map_activity activity;

    CameraAnimationCallback(rides_map_activity activity) {
        this.activity = activity;
    }

    /**
     * A finished animation changes no state here.
     */
    @Override
    public final void onFinish() {
    }

    /**
     * A cancelled animation changes no state here either.
     */
    @Override
    public final void onCancel() {
    }
}
