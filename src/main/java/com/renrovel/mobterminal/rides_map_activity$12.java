package com.renrovel.mobterminal;

import android.view.View;

/**
 * Watches the bottom panel: the value cells are sized from its width, so they are laid out again
 * whenever the width changes.
 */
final class rides_map_activity$12 implements View.OnLayoutChangeListener {
    final rides_map_activity activity;

    rides_map_activity$12(rides_map_activity this$0) {
        activity = this$0;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom,
                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft) {
            activity.applyLayoutSizes();
        }
    }
}
