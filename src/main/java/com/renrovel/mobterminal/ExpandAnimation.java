/*
 * Grows a view's height linearly from zero to a given height over the animation.
 */
package com.renrovel.mobterminal;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

final class ExpandAnimation extends Animation {
    final rides_intervals_activity activity;
    final View animatedView;
    final int targetHeight;

    ExpandAnimation(rides_intervals_activity this$0, View view, int n) {
        activity = this$0;
        animatedView = view;
        targetHeight = n;
    }

    @Override
    protected final void applyTransformation(float f, Transformation transformation) {
        // Part way through, a target of 200 at f 0.5 gives a height of 100; at the end it becomes
        // WRAP_CONTENT (-2), so the view can size to its content.
        animatedView.getLayoutParams().height = f == 1.0f ? -2 : (int)((float)targetHeight * f);
        animatedView.requestLayout();
    }

    @Override
    public final boolean willChangeBounds() {
        return true;
    }
}
