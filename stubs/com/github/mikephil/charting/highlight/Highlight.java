// Stand-in for MPAndroidChart's Highlight, written for this app because the library is not available here.
package com.github.mikephil.charting.highlight;

/**
 * A highlighted x value on the data set at dataSetIndex. The stand-in matches highlights by x
 * alone, so the y argument is accepted but not kept.
 */
public class Highlight {
    private final float x;
    private final int dataSetIndex;

    public Highlight(float x, float y, int dataSetIndex) {
        this.x = x;
        this.dataSetIndex = dataSetIndex;
    }

    public float getX() {
        return x;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
