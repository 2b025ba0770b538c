// Stand-in for MPAndroidChart's YAxis, written for this app because the library is not available here.
package com.github.mikephil.charting.components;

/** Only the axis-side enum is used by the app; LineChart.centerViewTo takes it. */
public class YAxis {
    /**
     * The library also has RIGHT.
     */
    public enum AxisDependency { LEFT }
}
