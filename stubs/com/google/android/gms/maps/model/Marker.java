// Stand-in for the Google Maps Android API class Marker (Play services maps), written for this
// app, because the real map needs the Play services app.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

/** An icon on the map, made by GoogleMap.addMarker. Changes redraw the map. */
public final class Marker {
    private static Bitmap defaultIcon;

    /**
     * Equality is by identity here, unlike the Maps API, where Marker objects for the same marker
     * are equal.
     */
    private final String id;
    private final MapHost host;
    private LatLng position;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    private float rotation;
    private float zIndex;
    private String title;
    private String snippet;
    private Object tag;
    private boolean visible = true;

    /** Stand-in plumbing, not part of the Maps API: markers are made by GoogleMap.addMarker. */
    public Marker(String id, MarkerOptions options, MapHost host) {
        if (options.position == null) throw new IllegalArgumentException("no position in MarkerOptions");
        this.id = id;
        this.host = host;
        position = options.position;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
    }

    public String getId() { return id; }
    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public Object getTag() { return tag; }
    public boolean isVisible() { return visible; }
    public float getZIndex() { return zIndex; }
    public void setTitle(String title) { this.title = title; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public void setTag(Object tag) { this.tag = tag; }
    public void setPosition(LatLng position) { this.position = position; host.invalidate(); }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; host.invalidate(); } // null: a red dot
    public void setRotation(float degrees) { rotation = degrees; host.invalidate(); }   // clockwise, about the anchor
    public void setZIndex(float zIndex) { this.zIndex = zIndex; host.invalidate(); }    // higher: drawn above, hit first

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        host.invalidate();
    }

    /** Hiding the marker also closes its info window. */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) host.showInfoWindow(this, false);
        host.invalidate();
    }

    /** Shows the info window, or rebuilds it if shown: the window is a snapshot of its content at this call. */
    public void showInfoWindow() { host.showInfoWindow(this, true); }
    public void hideInfoWindow() { host.showInfoWindow(this, false); }
    public boolean isInfoWindowShown() { return host.isInfoWindowShown(this); }
    public void remove() { host.remove(this); }

    /** Stand-in plumbing: the screen rectangle of the unrotated icon when the position is at {@code at}. */
    public RectF bounds(PointF at) {
        Bitmap bitmap = bitmap();
        float left = at.x - anchorU * bitmap.getWidth();
        float top = at.y - anchorV * bitmap.getHeight();
        return new RectF(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
    }

    /** Stand-in plumbing: draws the icon with its anchor on {@code at}, turned by the rotation. */
    public void draw(Canvas canvas, PointF at) {
        RectF rect = bounds(at);
        canvas.save();
        canvas.rotate(rotation, at.x, at.y);
        canvas.drawBitmap(bitmap(), rect.left, rect.top, null);
        canvas.restore();
    }

    private Bitmap bitmap() {
        if (icon != null) return icon.bitmap;
        synchronized (Marker.class) {
            if (defaultIcon == null) {
                int size = Math.round(16 * Resources.getSystem().getDisplayMetrics().density);
                defaultIcon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(0xFFE53935);
                new Canvas(defaultIcon).drawCircle(size / 2f, size / 2f, size / 2f, paint);
            }
            return defaultIcon;
        }
    }
}
