package com.renrovel.mobterminal;

import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.maps.GoogleMap;

public class rides_map_activity extends AppCompatActivity
        implements OnChartValueSelectedListener, GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnInfoWindowCloseListener, GoogleMap.OnMarkerClickListener {

    ProgressBar progressBar;
    TextView detailsPanelView;

    private TextView cadenceTextA;
    private TextView heartRateTextA;
    private TextView temperatureTextD;
    private TextView altitudeTextA;

    private TextView speedUnitText;
    private TextView distanceValueText;
    private TextView voltageUnitText;
    private TextView rpmUnitText;
    private TextView lapTimeText;

    private TextView gearValueText;
    private TextView fuelValueText;

    private TextView rpmValueText;
    private TextView loadUnitText;

    private TextView altitudeTextB;
    private TextView cadenceTextB;
    private TextView temperatureTextB;
    private TextView temperatureTextC;
    private TextView temperatureTextE;
    private TextView temperatureTextF;
    private TextView temperatureTextG;
    private TextView heartRateTextB;

    private TextView lossIconView;
    private TextView gearUnitText;
    private TextView rpmValueTextB;

    private TextView positionLabel;
    private TextView temperatureTextA;
    private TextView cadenceTextC;

    long rideStartTime;//время начала поездки

    private void updateRideRow(int tripPos, boolean isFullRefresh) {
        // Does nothing unless there are at least two points and tripPos is a valid index below the
        // list size. A negative tripPos is not rejected here and would fail in points.get.
        if (points != null && points.size() >= 2 && tripPos < points.size()) {
            MapModels.MapSettings current = points.get(tripPos);
            // The label shows the time elapsed since the ride start, taken as the difference
            // between this point's time and rideStartTime.
            positionLabel.setText(TerminalUtils.formatDuration(
                    current.time - rideStartTime));

            // Both branches show the progress bar and hide the details panel. Only a full refresh
            // also starts the background load.
            if (isFullRefresh) {
                progressBar.setVisibility(View.VISIBLE);
                detailsPanelView.setVisibility(View.GONE);
                //Запустить асинхронную загрузку данных поездки
                startRideTask(new RideMessageHandler((byte) 0),
                        0,
                        current.scale,
                        current.tilt,
                        null);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                detailsPanelView.setVisibility(View.GONE);
            }

            // Each field is written to two cells. This block fills the first set, and the block
            // below fills the second with the same values and units.
            setCellText(current.speed, speedUnitText, "km/h", "-");
            setCellText(current.maxZoomHint, distanceValueText, "km", "-");
            setCellText(current.alpha, voltageUnitText, "V", "-");
            setCellText(current.engineSpeed, rpmUnitText, "rpm", "-");
            setCellText(current.timeout, loadUnitText, "l", "-");
            setCellText(current.mode, rpmValueText, "", "-");

            // The number selects which value of the point is shown. The same numbers (9–13, 54,
            // 55) are reused for the second set of cells below.
            setCellValue(current, 13, temperatureTextC, "℃", "-");
            setCellValue(current, 42, lapTimeText, "l", "-");
            setCellValue(current, 9, heartRateTextA, "℃", "-");
            setCellValue(current, 10, cadenceTextA, "℃", "-");
            setCellValue(current, 11, temperatureTextD, "℃", "-");
            setCellValue(current, 12, altitudeTextA, "℃", "-");
            setCellValue(current, 54, temperatureTextB, "℃", "-");
            setCellValue(current, 55, temperatureTextA, "℃", "-");

            setCellText(current.speed, lossIconView, "km/h", "-");
            setCellText(current.engineSpeed, rpmValueTextB, "rpm", "-");
            setCellText(current.timeout, fuelValueText, "l", "-");
            setCellText(current.mode, gearValueText, "", "-");
            setCellText(current.alpha, gearUnitText, "V", "-");

            setCellValue(current, 13, heartRateTextB, "℃", "-");
            setCellValue(current, 9, cadenceTextB, "℃", "-");
            setCellValue(current, 10, cadenceTextC, "℃", "-");
            setCellValue(current, 11, temperatureTextF, "℃", "-");
            setCellValue(current, 12, altitudeTextB, "℃", "-");
            setCellValue(current, 54, temperatureTextE, "℃", "-");
            setCellValue(current, 55, temperatureTextG, "℃", "-");
        }
    }

    //Фоновая загрузка запускается только если проверка терминала прошла успешно
    private void startRideTask(Handler handler, int tripPos,
                               double startLatitude, double startLongitude, final Integer zoom) {
        // The thread is started only when the network check passes. Otherwise nothing is loaded,
        // and the progress bar set visible by the caller stays visible.
        if (TerminalUtils.isNetworkAvailable(this,
                new BoxHolders.Single<>(""))) {
            new RideTaskThread(this, startLatitude, startLongitude, handler, tripPos, zoom).start();
        }
    }

    /**
     * A null data set is ignored. Otherwise it is drawn as a straight 2 px line with no circles or
     * value labels, and with a dashed 1.2 px highlight line.
     */
    private static void styleLineDataSet(LineDataSet lineDataSet, int color, int highlightColor) {
        if (lineDataSet != null) {
            lineDataSet.setColor(color);
            lineDataSet.setMode(LineDataSet.Mode.LINEAR);
            lineDataSet.setDrawCircles(false);
            lineDataSet.setDrawValues(false);
            lineDataSet.setLineWidth(2.0f);
            lineDataSet.setHighLightColor(highlightColor);
            lineDataSet.setHighlightLineWidth(1.2f);
            lineDataSet.enableDashedHighlightLine(8, 8, 10);
        }
    }

}
