/*
 * Moves and fades the activity's side button as the drawer slides; the open, closed and
 * state-change events are ignored.
 */
package com.renrovel.mobterminal;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.FrameLayout;

final class SideSlideListener implements DrawerLayout.DrawerListener {
    final page1_activity activity;

    SideSlideListener(page1_activity p) {
        this.activity = p;
    }

    // Keeps the side button attached to the drawer edge and fades it out as the drawer opens.
    @Override
    public final void onDrawerSlide(View drawerView, float slideOffset) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.activity.sideSlideButton.getLayoutParams();
        // Sets the button's left edge one pixel inside the drawer's right edge, so it overlaps the
        // drawer slightly and follows it at every offset.
        params.leftMargin = drawerView.getRight() - 1;
        this.activity.sideSlideButton.setLayoutParams(params);
        // slideOffset runs from 0 when closed to 1 when open, so alpha goes from 1 to 0, for
        // example 0.75 at a quarter open.
        this.activity.sideSlideButton.setAlpha(1.0f - slideOffset);
    }

    @Override
    public final void onDrawerOpened(View drawerView) {
    }

    @Override
    public final void onDrawerClosed(View drawerView) {
    }

    @Override
    public final void onDrawerStateChanged(int newState) {
    }
}
