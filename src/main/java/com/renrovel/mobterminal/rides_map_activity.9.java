package com.renrovel.mobterminal;

import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.maps.GoogleMap;

import android.support.v4.content.ContextCompat;

import org.apmem.tools.layouts.FlowLayout;

import pl.com.ekotrade.mobterminal.R;

public class rides_map_activity extends AppCompatActivity implements OnChartValueSelectedListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnInfoWindowCloseListener, GoogleMap.OnMarkerClickListener {

    double stoppingTotal;
    double stopsTotal;
    double refuelingTotal;
    double lossesTotal;
    double refuelingAdBlueTotal;
    double tailsTotal;

    SeekBar positionSeekBar;

    private int[] cellIndexes;

    double lossesAdBlueTotal;

    private void setCellValue(MapModels.MapSettings mapSettings, int cellIndex, TextView textView, String unit, String unknownUnit) {
        // A result of -1 means the cell has no entry in cellData, so the fallback text is shown
        // instead of a number.
        int posBounds = TerminalUtils.findEntryIndex(mapSettings.cellData, cellIndex, cellIndexes);
        if (posBounds != -1){
            // The stored value is shown as a plain integer with the unit appended, for example 42
            // with " km" gives "42 km".
            textView.setText(String.valueOf(TerminalUtils.readBigEndianInt(mapSettings.cellData, posBounds, cellIndexes)).concat(unit));
        }
        else{
            textView.setText(unknownUnit);
        }
    }

    // Shows or hides each map marker according to the option enabled for its type.
    static void applyMarkerVisibility(rides_map_activity activity) {
        for (MapModels.MapMarker item : activity.mapMarkers) {
            // Entries without a marker are skipped, so this can run before every marker has been
            // added to the map.
            if (item.marker != null) {
                switch (item.type) {
                    case 1:
                        item.marker.setVisible(activity.ridesOptions.stoppingEnabled);
                        // Each case ends with continue, moving to the next marker; unknown types
                        // keep their current visibility.
                        continue;
                    case 2:
                        item.marker.setVisible(activity.ridesOptions.stopsEnabled);
                        continue;
                    case 3:
                        item.marker.setVisible(activity.ridesOptions.lossesEnabled);
                        continue;
                    case 4:
                        item.marker.setVisible(activity.ridesOptions.refuelingEnabled);
                        continue;
                    case 5:
                        item.marker.setVisible(activity.ridesOptions.lossesAdBlueEnabled);
                        continue;
                    case 6:
                        item.marker.setVisible(activity.ridesOptions.refuelingAdBlueEnabled);
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    static void requestMapMove(rides_map_activity activity, Handler handler, int i, double d, double d1) {
        // Moves the map with no completion callback.
        activity.moveMapTo(handler, i, d, d1, null);
    }

    // Highlights the clicked chart cell and clears the highlight of all others.
    static void selectChartCell(rides_map_activity activity, View view) {
        FlowLayout layout = (FlowLayout) activity.findViewById(R.id.rides_chart_cells_group);
        int transparentColor = ContextCompat.getColor(activity, R.color.transparent);
        int selectedColor = ContextCompat.getColor(activity, R.color.rides_chart_cell_selected);
        for (int i = 0; i < layout.getChildCount(); i++) {
            RelativeLayout childAt = (RelativeLayout) layout.getChildAt(i);
            // Assumes every child's background is a LayerDrawable whose rides_cell_frame2 layer is
            // a GradientDrawable; any other background throws here.
            GradientDrawable drawable = (GradientDrawable) ((LayerDrawable) childAt.getBackground())
                    .findDrawableByLayerId(R.id.rides_cell_frame2);
            // Matching is by view id, so children sharing the clicked view's id are all marked
            // selected.
            if (childAt.getId() == view.getId()) {
                drawable.setColor(selectedColor);
                // The tag records the selection state: 1 for the selected cell, 0 for every other.
                childAt.setTag(Integer.valueOf(1));
                activity.setCellHighlighted(true, childAt);
            } else {
                drawable.setColor(transparentColor);
                childAt.setTag(Integer.valueOf(0));
                activity.setCellHighlighted(false, childAt);
            }
        }
        // Re-applies the current seek bar position after the highlight changes, so the display
        // follows the newly selected cell without moving the bar.
        activity.updatePosition(activity.positionSeekBar.getProgress());
    }

    static void saveRidesOptions(rides_map_activity activity, com.renrovel.mobterminal.RidesOptions.State options) {
        // A null state writes nothing and leaves the stored options as they were.
        if (options != null) {
            // Mode 0 opens a private preferences file named "rides_options".
            SharedPreferences.Editor editor = activity.getSharedPreferences("rides_options", 0).edit();
            editor.putBoolean("allRouteEnabled", options.allRouteEnabled);
            editor.putBoolean("tailsEnabled", options.tailsEnabled);
            editor.putBoolean("stopsEnabled", options.stopsEnabled);
            editor.putBoolean("stoppingEnabled", options.stoppingEnabled);
            editor.putBoolean("refuelingEnabled", options.refuelingEnabled);
            editor.putBoolean("lossesEnabled", options.lossesEnabled);
            editor.putBoolean("refuelingAdBlueEnabled", options.refuelingAdBlueEnabled);
            editor.putBoolean("lossesAdBlueEnabled", options.lossesAdBlueEnabled);
            // commit() writes synchronously and returns only after the preferences are stored.
            editor.commit();
        }
    }

}
