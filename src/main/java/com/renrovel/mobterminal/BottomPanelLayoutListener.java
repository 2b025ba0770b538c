package com.renrovel.mobterminal;

import android.view.View;

/**
 * Watches the bottom panel: the value cells are sized from its width, so they are laid out again
 * whenever the width changes.
 */
final class BottomPanelLayoutListener implements View.OnLayoutChangeListener {
    final rides_map_activity activity;

    BottomPanelLayoutListener(rides_map_activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom,
                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a width change triggers relayout. Height-only changes, and layout passes that keep
        // the width, do not call applyLayoutSizes again.
        if (right - left != oldRight - oldLeft) {
            activity.applyLayoutSizes();
        }
    }
}
