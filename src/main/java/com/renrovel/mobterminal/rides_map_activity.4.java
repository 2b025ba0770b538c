package com.renrovel.mobterminal;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import pl.com.ekotrade.mobterminal.R;

public class rides_map_activity extends AppCompatActivity
        implements OnChartValueSelectedListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnInfoWindowCloseListener, GoogleMap.OnMarkerClickListener {

    GoogleMap map;
    private View infoPanel;
    private View carPanel;
    private TextView positionLabel;
    private Polyline routePolyline;
    private int stopCount;
    double elapsedTime;
    double totalDistance;
    double avgConsumption;
    private int gpsIndex;

    final void applyLayoutSizes() {
        int minWidth = (int) getResources().getDimension(R.dimen.rides_value_min_cell_width);
        // Both the car and chart views share the position row, so its widths are set for either
        // mode.
        if (stopCount == R.id.rides_CarBtn || stopCount == R.id.rides_ChartBtn) {
            float availWidth = findViewById(R.id.dolnyPanel).getWidth();
            float cellsPerRow = availWidth / minWidth;
            // przy co najmniej trzech kolumnach komórki wypełniają całą szerokość panelu
            if (cellsPerRow >= 3.0F)
                minWidth = (int) (availWidth / (int) cellsPerRow);
            setViewWidth(positionLabel, minWidth);
            // The geo-position cell takes whatever width the label leaves, e.g. 1000 px panel and
            // 250 px cells gives 750.
            setViewWidth(findViewById(R.id.rides_lay_geo_pos), Math.round(availWidth - minWidth));
        }
        if (stopCount == R.id.rides_CarBtn) {
            setViewWidth(findViewById(R.id.rides_car_status), minWidth);
            setViewWidth(findViewById(R.id.rides_car_speed), minWidth);
            setViewWidth(findViewById(R.id.rides_car_km_counter), minWidth);
            setViewWidth(findViewById(R.id.rides_car_voltage), minWidth);
            setViewWidth(findViewById(R.id.rides_car_rpm), minWidth);
            setViewWidth(findViewById(R.id.rides_car_fuelCAN), minWidth);
            setViewWidth(findViewById(R.id.rides_car_sats), minWidth);
            setViewWidth(findViewById(R.id.rides_car_eng_temp), minWidth);
            setViewWidth(findViewById(R.id.rides_car_adblue), minWidth);
            setViewWidth(findViewById(R.id.rides_car_temp1), minWidth);
            setViewWidth(findViewById(R.id.rides_car_temp2), minWidth);
            setViewWidth(findViewById(R.id.rides_car_temp3), minWidth);
            setViewWidth(findViewById(R.id.rides_car_temp4), minWidth);
            setViewWidth(findViewById(R.id.rides_car_temp5), minWidth);
            setViewWidth(findViewById(R.id.rides_car_temp6), minWidth);
        } else if (stopCount == R.id.rides_ChartBtn) {
            setViewWidth(findViewById(R.id.rides_chart_speed), minWidth);
            setViewWidth(findViewById(R.id.rides_chart_rpm), minWidth);
            setViewWidth(findViewById(R.id.rides_chart_fuelCAN), minWidth);
            setViewWidth(findViewById(R.id.rides_chart_sats), minWidth);
            setViewWidth(findViewById(R.id.rides_chart_voltage), minWidth);
            setViewWidth(findViewById(R.id.rides_chart_eng_temp), minWidth);
            setViewWidth(findViewById(R.id.rides_chart_temp1), minWidth);
            setViewWidth(findViewById(R.id.rides_chart_temp2), minWidth);
            setViewWidth(findViewById(R.id.rides_chart_temp3), minWidth);
            setViewWidth(findViewById(R.id.rides_chart_temp4), minWidth);
            setViewWidth(findViewById(R.id.rides_chart_temp5), minWidth);
            setViewWidth(findViewById(R.id.rides_chart_temp6), minWidth);
        }
    }

    /**
     * Reassigns the layout params so the new height is applied on the next layout pass.
     */
    private static void applyViewHeight(View view, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = height;
        view.setLayoutParams(lp);
    }

    /**
     * Keeps the car and info panels at the same height.
     */
    final void resizePanel(int height) {
        applyViewHeight(carPanel, height);
        applyViewHeight(infoPanel, height);
    }

    final void redrawRoute() {
        // Removes the previous line first so repeated redraws never stack polylines on the map.
        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }
        // A polyline needs at least two points; with fewer, the old line stays removed and nothing
        // is drawn.
        if (points == null || points.size() < 2) return;
        PolylineOptions lineOptions = new PolylineOptions();
        for (MapModels.MapSettings point : points) {
            lineOptions.color(gpsIndex).width(TerminalConstants.statsRecord.startTimeMillis).geodesic(false);
            lineOptions.add(new LatLng(point.scale, point.tilt));
        }
        routePolyline = map.addPolyline(lineOptions);
    }

    final void redrawRouteFrom(int startIndex) {
        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }
        if (points == null || points.size() < 2) return;
        // Returns without drawing when startIndex is 0 or past the last point, so a one-point walk
        // is never attempted; any previous polyline has already been removed.
        if (startIndex > points.size() - 1 || startIndex <= 0) return;
        PolylineOptions lineOptions = new PolylineOptions();
        // okno czasowe polilinii: 15 minut * (ustawienie + 1)
        long interval = 60000L * (15 * (TerminalConstants.statsRecord.averageSpeed + 1));
        MapModels.MapSettings startPoint = points.get(startIndex);
        MapModels.MapSettings endPoint;
        // Walks backwards from startIndex, always adding startIndex itself, and keeps going while
        // each point's timeout lies within interval of the start point's; the first point outside
        // the window is still added before the loop stops.
        do {
            //dodanie punktu do polilinii
            endPoint = points.get(startIndex);
            lineOptions.color(gpsIndex).width(TerminalConstants.statsRecord.startTimeMillis).geodesic(false);
            lineOptions.add(new LatLng(endPoint.scale, endPoint.tilt));
            startIndex--;
        } while ((startPoint.timeout - endPoint.timeout <= interval) && (startIndex >= 0));
        routePolyline = map.addPolyline(lineOptions);
    }

}
