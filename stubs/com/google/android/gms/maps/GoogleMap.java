// Stand-in for the Google Maps Android API class GoogleMap (Play services maps), written for this
// app, because the real map needs the Play services app.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapHost;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

/**
 * The map: keeps markers, polylines, polygons and the camera, draws them on a plain view in a
 * Web-Mercator projection (256 * 2^zoom pixels per 360 degrees, camera target at the centre of the
 * padded area) and turns touches into the listener calls. There are no tiles: the background is a
 * plain colour. Use it on the main thread; listeners run there.
 */
public final class GoogleMap {
    /**
     * The real API also has MAP_TYPE_NONE (0) and MAP_TYPE_TERRAIN (3). This stub defines neither
     * and draws no tiles for any type.
     */
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    /** Return true to consume the click; false lets the map show the marker's info window. */
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnInfoWindowCloseListener { void onInfoWindowClose(Marker marker); }
    public interface OnMapLoadedCallback { void onMapLoaded(); }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;
        void onCameraMoveStarted(int reason);
    }

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    /** getInfoWindow gives the whole window; if null, getInfoContents gives what goes in the default frame; if null too, title and snippet. */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    /**
     * These limits are fixed here. In the real map, the zoom limits depend on the map type and
     * location.
     */
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MapSurface surface;
    private final float density;
    private final UiSettings uiSettings;
    private final Host host = new Host();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final Rect padding = new Rect();
    private final RectF infoRect = new RectF();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private int nextMarkerId;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoMarker;          // the marker whose info window is shown
    private Bitmap infoBitmap;          // snapshot of that window, taken when it was shown
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnInfoWindowCloseListener infoWindowCloseListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private boolean loaded;
    private boolean dragging;
    private CancelableCallback animationCallback;
    private Runnable pendingMove;       // a size-dependent move waiting for the first layout

    private final Runnable idle = () -> {
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    };
    private final Runnable finishAnimation = () -> endAnimation(true);

    GoogleMap(Context context) {
        surface = new MapSurface(context);
        density = context.getResources().getDisplayMetrics().density;
        uiSettings = new UiSettings();
    }

    View getView() { return surface; }

    public UiSettings getUiSettings() { return uiSettings; }
    public int getMapType() { return mapType; }
    /** MAP_TYPE_SATELLITE and MAP_TYPE_HYBRID are drawn with a greener background than MAP_TYPE_NORMAL. */
    public void setMapType(int type) { mapType = type; surface.postInvalidate(); }

    /** Insets in pixels: the camera target sits at the centre of the area inside them, and bounds are fitted inside them. */
    public void setPadding(int left, int top, int right, int bottom) {
        padding.set(left, top, right, bottom);
        surface.postInvalidate();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }
    public void setOnMapLongClickListener(OnMapLongClickListener listener) { mapLongClickListener = listener; }
    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { cameraMoveStartedListener = listener; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdleListener = listener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClickListener = listener; }
    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) { infoWindowCloseListener = listener; }

    /** Called once, after the map is first drawn; posted at once if that has already happened. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (loaded) handler.post(this::fireMapLoaded);
    }

    private void fireMapLoaded() {
        OnMapLoadedCallback callback = mapLoadedCallback;
        mapLoadedCallback = null;
        if (callback != null) callback.onMapLoaded();
    }

    public CameraPosition getCameraPosition() { return camera; }

    /**
     * Every move fires move-started (REASON_DEVELOPER_ANIMATION) at once and posts the idle call.
     * Nothing is animated: animateCamera jumps too, then posts callback.onFinish() (before the
     * idle call); another move or a drag before that calls callback.onCancel() instead. Moves that
     * need the view size (newLatLngBounds) wait for the first layout.
     */
    public void moveCamera(CameraUpdate update) { startMove(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, null); }
    public void animateCamera(CameraUpdate update) { moveCamera(update); }
    public void animateCamera(CameraUpdate update, CancelableCallback callback) { animateCamera(update, 0, callback); }

    /**
     * durationMs is ignored and the camera jumps. The real map animates over that many
     * milliseconds.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        startMove(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, callback);
    }

    private void startMove(CameraUpdate update, int reason, CancelableCallback callback) {
        cancelAnimation();
        animationCallback = callback;
        pendingMove = () -> applyMove(update, reason);
        // In this stub, a size-dependent move waits for layout. The real map throws
        // IllegalStateException for newLatLngBounds before the map is laid out.
        if (!update.needsSize || (surface.getWidth() > 0 && surface.getHeight() > 0)) pendingMove.run();
    }

    private void applyMove(CameraUpdate update, int reason) {
        pendingMove = null;
        if (animationCallback != null) handler.post(finishAnimation);
        fireMoveStarted(reason);
        CameraPosition next = update.move.apply(camera, surface.getWidth(), surface.getHeight(), padding);
        camera = CameraPosition.fromLatLngZoom(next.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom)));
        surface.postInvalidate();
        scheduleIdle();
    }

    private void cancelAnimation() {
        pendingMove = null;
        handler.removeCallbacks(finishAnimation);
        endAnimation(false);
    }

    private void endAnimation(boolean finished) {
        CancelableCallback callback = animationCallback;
        animationCallback = null;
        if (callback != null && finished) callback.onFinish();
        else if (callback != null) callback.onCancel();
    }

    private void fireMoveStarted(int reason) {
        if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(reason);
    }

    private void scheduleIdle() {
        handler.removeCallbacks(idle);
        handler.post(idle);
    }

    public Marker addMarker(MarkerOptions options) { return add(markers, new Marker("m" + nextMarkerId++, options, host)); }
    public Polyline addPolyline(PolylineOptions options) { return add(polylines, new Polyline(options, host)); }
    public Polygon addPolygon(PolygonOptions options) { return add(polygons, new Polygon(options, host)); }

    private <T> T add(List<T> list, T shape) {
        list.add(shape);
        surface.postInvalidate();
        return shape;
    }

    /** Removes every marker, polyline and polygon (closing the info window). */
    public void clear() {
        closeInfoWindow();
        markers.clear();
        polylines.clear();
        polygons.clear();
        surface.postInvalidate();
    }

    private final class Host implements MapHost {
        @Override public void invalidate() { surface.postInvalidate(); }
        @Override public boolean isInfoWindowShown(Marker marker) { return marker == infoMarker; }

        @Override
        public void remove(Object shape) {
            if (shape == infoMarker) closeInfoWindow();
            markers.remove(shape);
            polylines.remove(shape);
            polygons.remove(shape);
            surface.postInvalidate();
        }

        @Override
        public void showInfoWindow(Marker marker, boolean show) {
            if (show) openInfoWindow(marker);
            else if (marker == infoMarker) closeInfoWindow();
        }
    }

    private void openInfoWindow(Marker marker) {
        if (!markers.contains(marker) || !marker.isVisible()) return;
        if (infoMarker != marker) closeInfoWindow();
        infoMarker = marker;
        infoBitmap = snapshot(infoView(marker));
        surface.postInvalidate();
    }

    private void closeInfoWindow() {
        Marker closed = infoMarker;
        infoMarker = null;
        infoBitmap = null;
        surface.postInvalidate();
        if (closed != null && infoWindowCloseListener != null) infoWindowCloseListener.onInfoWindowClose(closed);
    }

    private View infoView(Marker marker) {
        Context context = surface.getContext();
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window != null) return detach(window);
        View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
        if (contents == null) {
            if (marker.getTitle() == null) return null;
            TextView text = new TextView(context);
            text.setTextColor(Color.BLACK);
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            contents = text;
        }
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(Color.WHITE);
        int inset = Math.round(8 * density);
        frame.setPadding(inset, inset, inset, inset);
        frame.addView(detach(contents));
        return frame;
    }

    private static View detach(View view) {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        return view;
    }

    /** Renders the window once, as the real map does; showInfoWindow() again refreshes it. */
    private Bitmap snapshot(View view) {
        if (view == null) return null;
        int maxWidth = surface.getWidth() > 0 ? surface.getWidth() : surface.getResources().getDisplayMetrics().widthPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        if (view.getMeasuredWidth() <= 0 || view.getMeasuredHeight() <= 0) return null;
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Web-Mercator x of a longitude: 0 at 180°W to 1 at 180°E. */
    static double worldX(double longitude) { return (longitude + 180.0) / 360.0; }

    /** Web-Mercator y of a latitude: 0 at about 85°N to 1 at about 85°S. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromWorld(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360.0 - 180.0);
    }

    private double worldSize() { return 256.0 * Math.pow(2, camera.zoom); }
    private float centerX() { return padding.left + (surface.getWidth() - padding.left - padding.right) / 2f; }
    private float centerY() { return padding.top + (surface.getHeight() - padding.top - padding.bottom) / 2f; }

    private PointF toScreen(LatLng point) {
        double dx = worldX(point.longitude) - worldX(camera.target.longitude);
        dx -= Math.rint(dx);            // use the copy of the world nearest the camera
        double dy = worldY(point.latitude) - worldY(camera.target.latitude);
        return new PointF((float) (centerX() + dx * worldSize()), (float) (centerY() + dy * worldSize()));
    }

    private LatLng fromScreen(float x, float y) {
        return fromWorld(worldX(camera.target.longitude) + (x - centerX()) / worldSize(),
                worldY(camera.target.latitude) + (y - centerY()) / worldSize());
    }

    private void onTap(float x, float y) {
        Marker hit = markerAt(x, y);
        if (infoMarker != null && infoRect.contains(x, y)) {
            if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(infoMarker);
        } else if (hit != null) {
            // With no listener, or one that returns false, this stub only opens the info window.
            // The real map also centres the camera on the marker.
            if (markerClickListener == null || !markerClickListener.onMarkerClick(hit)) openInfoWindow(hit);
        } else {
            closeInfoWindow();
            if (mapClickListener != null) mapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    /** The topmost visible marker whose icon, widened by a finger's slack, holds the point. */
    private Marker markerAt(float x, float y) {
        List<Marker> order = drawOrder();
        for (int i = order.size() - 1; i >= 0; i--) {
            RectF bounds = order.get(i).bounds(toScreen(order.get(i).getPosition()));
            bounds.inset(-8 * density, -8 * density);
            if (bounds.contains(x, y)) return order.get(i);
        }
        return null;
    }

    private void onDrag(float dx, float dy) {
        if (!dragging) {
            dragging = true;
            cancelAnimation();
            handler.removeCallbacks(idle);
            if (surface.getParent() != null) surface.getParent().requestDisallowInterceptTouchEvent(true);
            fireMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
        }
        double x = worldX(camera.target.longitude) + dx / worldSize();
        double y = Math.max(0, Math.min(1, worldY(camera.target.latitude) + dy / worldSize()));
        camera = CameraPosition.fromLatLngZoom(fromWorld(x, y), camera.zoom);
        surface.invalidate();
    }

    private List<Marker> drawOrder() {
        List<Marker> order = new ArrayList<>();
        for (Marker marker : markers) if (marker.isVisible()) order.add(marker);
        order.sort((a, b) -> Float.compare(a.getZIndex(), b.getZIndex())); // stable: ties keep adding order
        return order;
    }

    private void drawMap(Canvas canvas) {
        boolean imagery = mapType == MAP_TYPE_SATELLITE || mapType == MAP_TYPE_HYBRID;
        canvas.drawColor(imagery ? 0xFFC9D6BE : 0xFFF2EFE9);
        // Here all polygons go under all polylines, whatever their z-index. The real map orders
        // polygons and polylines together by z-index.
        for (Polygon polygon : polygons) polygon.draw(canvas, this::toScreen);
        for (Polyline polyline : polylines) polyline.draw(canvas, this::toScreen);
        for (Marker marker : drawOrder()) marker.draw(canvas, toScreen(marker.getPosition()));
        infoRect.setEmpty();
        if (infoMarker != null && infoBitmap != null) {
            RectF icon = infoMarker.bounds(toScreen(infoMarker.getPosition()));
            float left = icon.centerX() - infoBitmap.getWidth() / 2f;
            infoRect.set(left, icon.top - infoBitmap.getHeight(), left + infoBitmap.getWidth(), icon.top);
            canvas.drawBitmap(infoBitmap, infoRect.left, infoRect.top, null);
        }
        if (!loaded) {
            loaded = true;
            handler.post(this::fireMapLoaded);
        }
    }

    /** The map's view: draws the map and passes touches to it. */
    private final class MapSurface extends View {
        private final GestureDetector gestures;

        MapSurface(Context context) {
            super(context);
            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override public boolean onDown(MotionEvent e) { return true; }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    onTap(e.getX(), e.getY());
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    if (!dragging && mapLongClickListener != null) mapLongClickListener.onMapLongClick(fromScreen(e.getX(), e.getY()));
                }

                // Scrolling only pans here. This stub has no fling, pinch, double-tap, rotate or
                // tilt gestures, which the real map supports by default.
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    onDrag(dx, dy);
                    return true;
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            gestures.onTouchEvent(event);
            int action = event.getActionMasked();
            if (dragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                dragging = false;
                scheduleIdle();
            }
            return true;
        }

        /** On the first layout, runs a move that waited for the size, or else reports the first idle. */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            if (w == 0 || h == 0) return;
            if (pendingMove != null) pendingMove.run();
            else if (oldw == 0 || oldh == 0) scheduleIdle();
        }

        @Override
        protected void onDraw(Canvas canvas) { drawMap(canvas); }
    }
}
