// Stand-in for the Google Maps Android API class Polygon (Play services maps), written for this
// app, because the real map needs the Play services app.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** A filled and outlined area, made by GoogleMap.addPolygon. */
public final class Polygon {
    private final MapHost host;
    private final PolygonOptions options;

    /** Stand-in plumbing, not part of the Maps API: polygons are made by GoogleMap.addPolygon. */
    public Polygon(PolygonOptions options, MapHost host) {
        this.host = host;
        this.options = options.copy();
    }

    /** A copy of the outline points. */
    public List<LatLng> getPoints() { return new ArrayList<>(options.points); }
    public void remove() { host.remove(this); }

    /** Stand-in plumbing: fills and outlines the area; {@code project} gives each point's screen position. */
    public void draw(Canvas canvas, Function<LatLng, PointF> project) {
        Path path = Polyline.path(options.points, project);
        path.close();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(options.fillColor);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        // Round joins here; the Maps API's default joins are mitred.
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(options.strokeColor);
        paint.setStrokeWidth(options.strokeWidth);
        if (options.strokeWidth > 0) canvas.drawPath(path, paint);
    }
}
