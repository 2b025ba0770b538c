// Stand-in for MPAndroidChart's LineDataSet, written for this app because the library is not available here.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.util.ArrayList;
import java.util.List;

/**
 * A labelled list of entries with its line and highlight styling. Widths are in pixels. Circles,
 * value labels and the mode are only stored: the stand-in always draws plain straight lines.
 */
public class LineDataSet implements ILineDataSet {
    public enum Mode { LINEAR }

    private final List<Entry> entries;
    private final String label;
    private int color = Color.BLACK;
    private float lineWidth = 1f;
    private int highLightColor = Color.GRAY;
    private float highlightLineWidth = 1f;
    private DashPathEffect highlightDash;
    private Mode mode = Mode.LINEAR;
    private boolean drawCircles = true;
    private boolean drawValues = true;

    /** Keeps the given list itself; a null list is treated as empty. */
    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries == null ? new ArrayList<>() : entries;
        this.label = label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setDrawCircles(boolean drawCircles) {
        this.drawCircles = drawCircles;
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    /**
     * The library clamps this to 0.2–10 and converts dp to pixels. This stub keeps the value as
     * given.
     */
    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setHighLightColor(int highLightColor) {
        this.highLightColor = highLightColor;
    }

    /**
     * This is pixels here too. The library converts from dp.
     */
    public void setHighlightLineWidth(float highlightLineWidth) {
        this.highlightLineWidth = highlightLineWidth;
    }

    /** Draws the highlight line dashed: lineLength px on, spaceLength px off, starting at phase. */
    public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) {
        highlightDash = new DashPathEffect(new float[] {lineLength, spaceLength}, phase);
    }

    @Override
    public List<Entry> getEntries() {
        return entries;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    @Override
    public int getHighLightColor() {
        return highLightColor;
    }

    @Override
    public float getHighlightLineWidth() {
        return highlightLineWidth;
    }

    @Override
    public DashPathEffect getDashPathEffectHighlight() {
        return highlightDash;
    }
}
