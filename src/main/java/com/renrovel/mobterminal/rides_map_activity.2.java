package com.renrovel.mobterminal;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import java.util.List;

import pl.com.ekotrade.mobterminal.R;

public class rides_map_activity extends AppCompatActivity
        implements OnChartValueSelectedListener, GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnInfoWindowCloseListener, GoogleMap.OnMarkerClickListener {
    double primaryValue;
    double secondaryValue;

    private int panelBaseHeight;

    List<RideItem> fuelEvents;

    // id of the currently selected tab button, 0 when none is selected
    private int stopCount;

    GoogleMap map;

    /**
     * Switches the bottom panel to the tab whose button id is given: deselects the previous tab,
     * selects the new one, shows that tab's views and resizes the layout.
     */
    private void selectTab(int view) {
        ImageButton btn = (ImageButton) findViewById(view);

        // The previous button is cleared even when the new id does not resolve to a button, so a
        // bad id leaves no tab selected.
        if (stopCount != 0) {
            ImageButton lastBtn = (ImageButton) findViewById(stopCount);

            if (lastBtn != null)
                lastBtn.setSelected(false);

            stopCount = 0;
        }

        if (btn != null) {
            // stopCount keeps the button id rather than a count; 0 means nothing is selected.
            stopCount = btn.getId();

            btn.setSelected(true);

            View viewRaw = findViewById(R.id.rides_raw_position), viewGeodata = findViewById(R.id
                    .rides_geodata);
            View viewCar = findViewById(R.id.rides_car_cells_group_sv), viewChart = findViewById(R.id.rides_chart_cells_group_sv);
            View viewSettings = findViewById(R.id.rides_settings_lv), viewSummary = findViewById(R.id.rides_summary_llay);

            // An unknown button id changes no visibility and keeps the old panelBaseHeight, but
            // applyLayoutSizes still runs.
            switch (btn.getId()) {
                case R.id.rides_CarBtn:
                    // Each tab sets its own base panel height before applyLayoutSizes reads it.
                    panelBaseHeight = (int) getResources().getDimension(R.dimen.rides_car_valuesbar_height);

                    viewRaw.setVisibility(View.VISIBLE);
                    viewGeodata.setVisibility(View.VISIBLE);
                    viewCar.setVisibility(View.VISIBLE);
                    viewChart.setVisibility(View.GONE);
                    viewSettings.setVisibility(View.GONE);
                    viewSummary.setVisibility(View.GONE);
                    break;
                case R.id.rides_ChartBtn:
                    panelBaseHeight = (int) getResources().getDimension(R.dimen.rides_chart_valuesbar_height);

                    viewRaw.setVisibility(View.VISIBLE);
                    viewGeodata.setVisibility(View.VISIBLE);
                    viewCar.setVisibility(View.GONE);
                    viewChart.setVisibility(View.VISIBLE);
                    viewSettings.setVisibility(View.GONE);
                    viewSummary.setVisibility(View.GONE);
                    break;
                case R.id.rides_SummaryBtn:
                    panelBaseHeight = (int) getResources().getDimension(R.dimen.rides_summary_valuesbar_height);

                    // The summary tab hides the raw position and geodata views that the car and
                    // chart tabs keep visible.
                    viewRaw.setVisibility(View.GONE);
                    viewGeodata.setVisibility(View.GONE);
                    viewCar.setVisibility(View.GONE);
                    viewChart.setVisibility(View.GONE);
                    viewSettings.setVisibility(View.GONE);
                    viewSummary.setVisibility(View.VISIBLE);

                    // 4: summary data message
                    for (RideItem item : fuelEvents)
                        startRideTask(new RideMessageHandler(), 4, item
                                .selectedRate, item.offset, item.count);

                    break;
                case R.id.rides_SettingsBtn:
                    panelBaseHeight = (int) getResources().getDimension(R.dimen.rides_settings_valuesbar_height);

                    viewRaw.setVisibility(View.GONE);
                    viewGeodata.setVisibility(View.GONE);
                    viewCar.setVisibility(View.GONE);
                    viewChart.setVisibility(View.GONE);
                    viewSettings.setVisibility(View.VISIBLE);
                    viewSummary.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

            applyLayoutSizes();
        }

    }

    // Installs the camera idle listener and moves the map to its initial position.
    static void setupInitialCamera(final rides_map_activity activity) {
        // The listener forwards to the activity's own onCameraIdle, so the map must already be set
        // on the activity.
        activity.map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                activity.onCameraIdle();
            }
        });
        // moveCamera jumps without animation, at zoom 15.
        activity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.697467,
                21.086017), 15.0F));
    }
}
