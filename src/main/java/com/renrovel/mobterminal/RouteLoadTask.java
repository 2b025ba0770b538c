/*
 * Fetches the followed track's segments for the item's level, then hands a highlight of the given
 * view to the UI thread.
 */
package com.renrovel.mobterminal;

import android.view.View;

import com.renrovel.mobterminal.MapModels.MapItem;

final class RouteLoadTask implements Runnable {
    final page1_activity activity;
    final MapItem item;
    final View view;

    RouteLoadTask(page1_activity p, MapItem item, View view) {
        this.activity = p;
        this.item = item;
        this.view = view;
    }

    @Override
    public final void run() {
        // routeLoading is true only around the fetch. It is cleared as soon as the highlight is
        // posted, which may be before the highlight has run.
        this.activity.routeLoading = true;
        TerminalUtils.fetchTrackSegments(this.activity, this.item.level, this.activity.followedTrack);
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                page1_activity.highlightView(RouteLoadTask.this.activity, RouteLoadTask.this.view);
            }
        });
        this.activity.routeLoading = false;
    }
}
