package com.renrovel.mobterminal;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Expands a view from zero to targetHeight over the animation.
 */
final class rides_intervals_activity$3 extends Animation {
    final rides_intervals_activity val$activity;
    final View val$view;
    final int val$targetHeight;

    rides_intervals_activity$3(rides_intervals_activity this$0, View view, int n) {
        val$activity = this$0;
        val$view = view;
        val$targetHeight = n;
    }

    @Override
    protected final void applyTransformation(float f, Transformation transformation) {
        // On the last frame the height goes back to WRAP_CONTENT (-2) so later content changes can
        // resize the view.
        val$view.getLayoutParams().height = f == 1.0f ? -2 : (int)((float)val$targetHeight * f);
        val$view.requestLayout();
    }

    @Override
    public final boolean willChangeBounds() {
        return true;
    }
}
