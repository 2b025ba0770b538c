package com.renrovel.mobterminal;

import com.google.android.gms.maps.GoogleMap;

/**
 * Completion callback of the activity's camera animations. The camera state is followed through
 * the activity's move-started and idle listeners, so nothing is left to do here.
 */
final class rides_map_activity$17 implements GoogleMap.CancelableCallback {
    final rides_map_activity activity;

    rides_map_activity$17(rides_map_activity this$0) {
        activity = this$0;
    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final void onCancel() {
    }
}
