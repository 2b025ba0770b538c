// Stand-in for MPAndroidChart's OnChartValueSelectedListener, written for this app because the library is not available here.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/** Told by LineChart when a tap selects an entry, or selects nothing because the chart has no data. */
public interface OnChartValueSelectedListener {
    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}
