/*
 * Handles picks in the time range spinner. It saves the chosen index, shows or hides the dates
 * view depending on whether the custom range was picked, and applies the selection in the
 * activity.
 */
package com.renrovel.mobterminal;

import android.view.View;
import android.widget.AdapterView;

import pl.com.ekotrade.mobterminal.R;

/**
 * Spinner listener for the time range selection; a programmatic selection can be skipped by
 * setting selectionSuppressed first.
 */
final class TimeRangeSelectedListener implements AdapterView.OnItemSelectedListener {
    final rides_intervals_activity activity;

    TimeRangeSelectedListener(rides_intervals_activity this$0) {
        activity = this$0;
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int n, long l) {
        // A suppressed selection skips saving and the dates view toggle, but it still reaches
        // applySelection below.
        if (!activity.selectionSuppressed) {
            activity.session.selectedRange = n;
            TerminalUtils.saveRangeOptions(activity, activity.session);
            String string = activity.getTimeRangeLabel(n);
            if (!string.isEmpty()) {
                View datesView = activity.findViewById(R.id.rides_intervals_dates);
                // Visibility 8 is GONE and 0 is VISIBLE; the checks call showRangeView or
                // hideRangeView only when the view is not already in the wanted state.
                if (string.equals(activity.getString(R.string.rides_tr_customRange))) {
                    if (datesView.getVisibility() == 8) {
                        rides_intervals_activity.showRangeView(activity, datesView);
                    }
                } else {
                    if (datesView.getVisibility() == 0) {
                        rides_intervals_activity.hideRangeView(activity, datesView);
                    }
                }
            }
        }
        rides_intervals_activity.applySelection(activity, n);
        // The flag is cleared after each call, so one suppression covers only the next selection
        // event.
        activity.selectionSuppressed = false;
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
