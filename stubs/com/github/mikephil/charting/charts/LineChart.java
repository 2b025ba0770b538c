// Stand-in for MPAndroidChart's LineChart, written for this app because the library is not available here.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import java.util.List;

/**
 * A plain line chart. Every data set of the current LineData is drawn as a straight polyline in
 * its colour and width, scaled so the x and y ranges of all entries fill the view (inside its
 * padding). A highlight is drawn as a vertical line at its x, styled by its data set. A tap
 * selects the entry of data set 0 nearest by x. There is no zoom or scrolling and no axis, grid,
 * legend or value drawing.
 */
public class LineChart extends View {
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private LineData data;
    private Highlight highlight;
    private OnChartValueSelectedListener listener;
    // Value ranges and the plot area, refreshed by computeLayout().
    private float minX, maxX, minY, maxY;
    private float left, top, right, bottom;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Replaces the data; the current highlight is kept. Call invalidate() to redraw. */
    public void setData(LineData data) {
        this.data = data;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Highlights h (null clears the highlight) and redraws. With callListener the listener gets
     * the entry nearest h's x in h's data set, or onNothingSelected when there is none.
     */
    public void highlightValue(Highlight h, boolean callListener) {
        highlight = h;
        invalidate();
        if (callListener && listener != null) {
            Entry e = h == null ? null : nearestEntry(dataSet(h.getDataSetIndex()), h.getX());
            if (e == null) {
                listener.onNothingSelected();
            } else {
                listener.onValueSelected(e, h);
            }
        }
    }

    /** Does nothing: the stand-in always shows the whole x and y range, so there is nothing to scroll. */
    public void centerViewTo(float xValue, float yValue, YAxis.AxisDependency axis) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!computeLayout()) {
            return;
        }
        paint.setPathEffect(null);
        for (ILineDataSet set : data.getDataSets()) {
            if (set == null || set.getEntries().isEmpty()) {
                continue;
            }
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth());
            List<Entry> entries = set.getEntries();
            float x0 = toPixelX(entries.get(0).getX());
            float y0 = toPixelY(entries.get(0).getY());
            if (entries.size() == 1) {
                canvas.drawPoint(x0, y0, paint);
                continue;
            }
            path.reset();
            path.moveTo(x0, y0);
            for (int i = 1; i < entries.size(); i++) {
                path.lineTo(toPixelX(entries.get(i).getX()), toPixelY(entries.get(i).getY()));
            }
            canvas.drawPath(path, paint);
        }
        ILineDataSet style = highlight == null ? null : dataSet(highlight.getDataSetIndex());
        if (style == null) {
            style = dataSet(0);
        }
        if (highlight != null && style != null && highlight.getX() >= minX && highlight.getX() <= maxX) {
            paint.setColor(style.getHighLightColor());
            paint.setStrokeWidth(style.getHighlightLineWidth());
            paint.setPathEffect(style.getDashPathEffectHighlight());
            float x = toPixelX(highlight.getX());
            canvas.drawLine(x, top, x, bottom, paint);
            paint.setPathEffect(null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
            // Every ACTION_UP selects here, including the end of a drag. MPAndroidChart reacts
            // only to a single tap.
            selectAt(event.getX());
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Highlights the entry of data set 0 nearest the tapped pixel x and tells the listener. */
    private void selectAt(float pixelX) {
        ILineDataSet first = dataSet(0);
        if (first == null || first.getEntries().isEmpty() || !computeLayout()) {
            if (listener != null) {
                listener.onNothingSelected();
            }
            return;
        }
        float x = minX + (pixelX - left) / (right - left) * (maxX - minX);
        Entry e = nearestEntry(first, x);
        // Tapping the entry that is already highlighted keeps it highlighted in this stub. In
        // MPAndroidChart the same tap clears the highlight and calls onNothingSelected.
        Highlight h = new Highlight(e.getX(), e.getY(), 0);
        highlight = h;
        invalidate();
        if (listener != null) {
            listener.onValueSelected(e, h);
        }
    }

    private ILineDataSet dataSet(int index) {
        if (data == null || index < 0 || index >= data.getDataSets().size()) {
            return null;
        }
        return data.getDataSets().get(index);
    }

    private static Entry nearestEntry(ILineDataSet set, float x) {
        Entry best = null;
        if (set != null) {
            for (Entry e : set.getEntries()) {
                if (best == null || Math.abs(e.getX() - x) < Math.abs(best.getX() - x)) {
                    best = e;
                }
            }
        }
        return best;
    }

    /**
     * Computes the value ranges over all entries of all data sets (a zero-width range is widened
     * by 1 each way) and the plot area: the view minus its padding, inset by half the widest line.
     * Returns false when there is nothing to draw.
     */
    private boolean computeLayout() {
        if (data == null || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        boolean any = false;
        float inset = 0f;
        for (ILineDataSet set : data.getDataSets()) {
            if (set == null) {
                continue;
            }
            inset = Math.max(inset, Math.max(set.getLineWidth(), set.getHighlightLineWidth()) / 2f);
            for (Entry e : set.getEntries()) {
                if (!any) {
                    minX = maxX = e.getX();
                    minY = maxY = e.getY();
                    any = true;
                }
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (!any) {
            return false;
        }
        if (maxX == minX) {
            minX -= 1f;
            maxX += 1f;
        }
        if (maxY == minY) {
            minY -= 1f;
            maxY += 1f;
        }
        left = getPaddingLeft() + inset;
        top = getPaddingTop() + inset;
        right = Math.max(left + 1f, getWidth() - getPaddingRight() - inset);
        bottom = Math.max(top + 1f, getHeight() - getPaddingBottom() - inset);
        return true;
    }

    private float toPixelX(float x) {
        return left + (x - minX) / (maxX - minX) * (right - left);
    }

    private float toPixelY(float y) {
        return bottom - (y - minY) / (maxY - minY) * (bottom - top);
    }
}
