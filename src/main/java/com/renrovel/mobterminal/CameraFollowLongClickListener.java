/*
 * Handles a long press by calling the activity's camera-follow toggle only while following is on;
 * returning true marks the press as consumed.
 */
package com.renrovel.mobterminal;

import android.view.View;

final class CameraFollowLongClickListener implements View.OnLongClickListener {
    final page1_activity activity;

    CameraFollowLongClickListener(page1_activity p) {
        this.activity = p;
    }

    @Override
    public final boolean onLongClick(View v) {
        if (this.activity.cameraFollowing) {
            page1_activity.toggleCameraFollow(this.activity);
        }
        return true;
    }
}
