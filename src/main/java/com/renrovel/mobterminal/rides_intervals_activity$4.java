package com.renrovel.mobterminal;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Collapses a view from startHeight to zero.
 */
final class rides_intervals_activity$4 extends Animation {
    final rides_intervals_activity val$activity;
    final View val$view;
    final int val$startHeight;

    rides_intervals_activity$4(rides_intervals_activity this$0, View view, int n) {
        val$activity = this$0;
        val$view = view;
        val$startHeight = n;
    }

    @Override
    protected final void applyTransformation(float f, Transformation transformation) {
        if (f == 1.0f) {
            // On the final frame the view is set GONE (8) instead of height 0, so it takes no
            // layout space.
            val$view.setVisibility(8);
        } else {
            // Example: startHeight 200 at f 0.25 gives 200 - 50 = 150.
            val$view.getLayoutParams().height = val$startHeight - (int)((float)val$startHeight * f);
            val$view.requestLayout();
        }
    }

    @Override
    public final boolean willChangeBounds() {
        return true;
    }
}
