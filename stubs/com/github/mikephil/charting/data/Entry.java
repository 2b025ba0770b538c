// Stand-in for MPAndroidChart's Entry, written for this app because the library is not available here.
package com.github.mikephil.charting.data;

/** One chart point: an x and a y value. */
public class Entry {
    /**
     * These fields are final here. The library's Entry also has setX and setY.
     */
    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
