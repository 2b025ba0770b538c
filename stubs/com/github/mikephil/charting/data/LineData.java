// Stand-in for MPAndroidChart's LineData, written for this app because the library is not available here.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.util.ArrayList;
import java.util.List;

/** The data sets a LineChart shows, in drawing order. */
public class LineData {
    private final List<ILineDataSet> dataSets;

    /** Keeps a copy of the list; null elements are kept as given and skipped when drawing. */
    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets == null ? new ArrayList<>() : new ArrayList<>(dataSets);
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }
}
