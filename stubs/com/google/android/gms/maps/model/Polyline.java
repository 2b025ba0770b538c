// Stand-in for the Google Maps Android API class Polyline (Play services maps), written for this
// app, because the real map needs the Play services app.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** A line through points, made by GoogleMap.addPolyline. Changes redraw the map. */
public final class Polyline {
    private final MapHost host;
    private List<LatLng> points;
    private int color;
    private float width;

    /** Stand-in plumbing, not part of the Maps API: polylines are made by GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options, MapHost host) {
        this.host = host;
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
    }

    /** A copy of the points. */
    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    public void remove() { host.remove(this); }
    public void setPoints(List<LatLng> points) { this.points = new ArrayList<>(points); host.invalidate(); }
    public void setColor(int color) { this.color = color; host.invalidate(); }
    public void setWidth(float width) { this.width = width; host.invalidate(); }

    /** Stand-in plumbing: draws the line; {@code project} gives each point's screen position. */
    public void draw(Canvas canvas, Function<LatLng, PointF> project) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        // Round caps and joins here; the Maps API defaults to butt caps and mitred joins.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        canvas.drawPath(path(points, project), paint);
    }

    static Path path(List<LatLng> points, Function<LatLng, PointF> project) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            PointF p = project.apply(points.get(i));
            if (i == 0) path.moveTo(p.x, p.y);
            else path.lineTo(p.x, p.y);
        }
        return path;
    }
}
