package com.renrovel.mobterminal;

import android.widget.SeekBar;

/**
 * Seek bar over the ride's points: every position shows that point; a drag also moves the chart
 * highlight (steps made in code set it themselves), and the address is asked for on release.
 */
final class rides_map_activity$19 implements SeekBar.OnSeekBarChangeListener {
    final rides_map_activity activity;

    rides_map_activity$19(rides_map_activity this$0) {
        activity = this$0;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        activity.setRouteSlider(progress);
        if (fromUser) {
            activity.highlightChartIndex(progress);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        activity.dispatchPendingSelection();
    }
}
