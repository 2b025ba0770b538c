// Stand-in for MPAndroidChart's ILineDataSet, written for this app because the library is not available here.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.DashPathEffect;
import com.github.mikephil.charting.data.Entry;
import java.util.List;

/** What LineChart reads from a line data set to draw it. */
public interface ILineDataSet {
    List<Entry> getEntries();

    int getColor();

    float getLineWidth();

    int getHighLightColor();

    float getHighlightLineWidth();

    /** The dash pattern of the highlight line, or null for a solid line. */
    DashPathEffect getDashPathEffectHighlight();
}
