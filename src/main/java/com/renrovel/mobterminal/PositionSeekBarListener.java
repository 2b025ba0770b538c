package com.renrovel.mobterminal;

import android.widget.SeekBar;

/**
 * Seek bar over the ride's points: every position shows that point; a drag also moves the chart
 * highlight (steps made in code set it themselves), and the address is asked for on release.
 */
final class PositionSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final rides_map_activity activity;

    PositionSeekBarListener(rides_map_activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs on every change, whether from a drag or from code, so positions set in code also
        // show their point.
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
        // One address request per release instead of one per progress step.
        activity.dispatchPendingSelection();
    }
}
