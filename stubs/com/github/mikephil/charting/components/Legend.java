// Stand-in for MPAndroidChart's Legend, written for this app because the library is not available here.
package com.github.mikephil.charting.components;

/** The chart legend. The stand-in only keeps the enabled flag; it does not draw a legend. */
public class Legend {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
