/*
 * Sets the activity's animationState back to 0 when a map camera animation finishes; a cancelled
 * animation leaves it unchanged.
 */
package com.renrovel.mobterminal;

import com.google.android.gms.maps.GoogleMap;

final class AnimationCallback implements GoogleMap.CancelableCallback {
    final page1_activity activity;

    AnimationCallback(page1_activity p) {
        this.activity = p;
    }

    @Override
    public final void onFinish() {
        this.activity.animationState.set(0);
    }

    @Override
    public final void onCancel() {
    }
}
