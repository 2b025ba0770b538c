package com.renrovel.mobterminal;

import android.view.View;
import android.widget.TextView;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.maps.GoogleMap;
import java.util.Locale;

import pl.com.ekotrade.mobterminal.R;

public class rides_map_activity extends android.support.v7.app.AppCompatActivity
        implements OnChartValueSelectedListener,
        GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnInfoWindowCloseListener, GoogleMap.OnMarkerClickListener {

    private boolean cameraMoving;

    /**
     * Writes val into cell: null shows defaultValue, Integer and Byte show their decimal value
     * plus suffix, Float shows one decimal plus suffix (2.25f with "V" gives "2.2V" or "2.3V" by
     * half-even rounding). Any other type leaves the cell text unchanged.
     */
    private static void setCellText(Object val, TextView cell, String suffix, String defaultValue)
    {
        if (val == null)
        {
            cell.setText(defaultValue);
        } else if(val.getClass().equals(Integer.class) || val.getClass().equals(Byte.class))
        {
            cell.setText(String.valueOf(val).concat(suffix));
        } else if(val.getClass().equals(Float.class))
        {
            // Locale.US keeps the decimal point a dot whatever the device locale, so 12.5f prints
            // "12.5" and not "12,5".
            cell.setText(String.format(Locale.US, "%.1f", (float)(val)).concat(suffix));
        }
    }

    /**
     * Colors the caption and value of one chart cell by its highlighted state; chart_cell is
     * matched by its own id, and an id not listed below changes nothing.
     */
    private void setCellCaptionColors(boolean highlighted, View chart_cell)
    {
        int color1, color2;
        TextView caption = null,text = null;

        // caption and value share one color
        if(highlighted)
        {
            color1 = color2 = appContext.context.resources.getColor(rides_map_activity.this, R.color.rides_chart_cell_caption_selected);
        }else
        {
            color1 = color2 = appContext.context.resources.getColor(rides_map_activity.this, R.color.rides_cell_caption);
        }


        // An id matches at most one branch, so the temp1 to temp6 checks, which are not chained
        // with else, still pick a single caption and value pair.
        if(chart_cell.getId() == R.id.rides_chart_speed)
        {
            caption = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_caption_speed);
            text = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_speed);
        }else if(chart_cell.getId() == R.id.rides_chart_rpm)
        {
            caption = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_caption_rpm);
            text = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_rpm);
        }else if(chart_cell.getId() == R.id.rides_chart_fuelCAN)
        {
            caption = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_caption_fuelCAN);
            text = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_fuelCAN);
        }else if(chart_cell.getId() == R.id.rides_chart_sats)
        {
            caption = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_caption_sats);
            text = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_sats);
        }else if(chart_cell.getId() == R.id.rides_chart_voltage)
        {
            caption = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_caption_voltage);
            text = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_voltage);
        }else if(chart_cell.getId() == R.id.rides_chart_eng_temp)
        {
            caption = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_caption_eng_temp);
            text = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_eng_temp);
        }if(chart_cell.getId() == R.id.rides_chart_temp1)
        {
            caption = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_caption_temp1);
            text = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_temp1);
        }if(chart_cell.getId() == R.id.rides_chart_temp2)
        {
            caption = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_caption_temp2);
            text = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_temp2);
        }if(chart_cell.getId() == R.id.rides_chart_temp3)
        {
            caption = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_caption_temp3);
            text = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_temp3);
        }if(chart_cell.getId() == R.id.rides_chart_temp4)
        {
            caption = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_caption_temp4);
            text = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_temp4);
        }if(chart_cell.getId() == R.id.rides_chart_temp5)
        {
            caption = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_caption_temp5);
            text = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_temp5);
        }if(chart_cell.getId() == R.id.rides_chart_temp6)
        {
            caption = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_caption_temp6);
            text = (TextView)chart_cell.findViewById(R.id.rides_chart_cell_temp6);
        }
        // Skips coloring when the cell id is unknown or its child views are not found.
        if((caption != null) && (text != null))
        {
            caption.setTextColor(color1);
            text.setTextColor(color2);
        }
    }

    /**
     * The camera has stopped, so the move flag set in onCameraMoveStarted is cleared.
     */
    @Override
    public void onCameraIdle() {
        cameraMoving = false;
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            cameraMoving = true;
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
            cameraMoving = true;
        }
    }


}
