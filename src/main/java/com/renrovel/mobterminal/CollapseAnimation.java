/*
 * Shrinks a view's height linearly to zero over the animation and then hides it.
 */
package com.renrovel.mobterminal;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

final class CollapseAnimation extends Animation {
    final rides_intervals_activity activity;
    final View animatedView;
    final int startHeight;

    CollapseAnimation(rides_intervals_activity this$0, View view, int n) {
        activity = this$0;
        animatedView = view;
        startHeight = n;
    }

    @Override
    protected final void applyTransformation(float f, Transformation transformation) {
        // At the end the view is set to GONE (8) rather than left at zero height, so it stops
        // taking layout space.
        if (f == 1.0f) {
            animatedView.setVisibility(8);
        } else {
            // For example, startHeight 200 at f 0.25 gives 200 - 50 = 150.
            animatedView.getLayoutParams().height = startHeight - (int)((float)startHeight * f);
            animatedView.requestLayout();
        }
    }

    @Override
    public final boolean willChangeBounds() {
        return true;
    }
}
