package com.renrovel.mobterminal;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListViewCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

import android.support.v4.content.ContextCompat;
import pl.com.ekotrade.mobterminal.R;

public class rides_map_activity extends AppCompatActivity
        implements OnChartValueSelectedListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnInfoWindowCloseListener, GoogleMap.OnMarkerClickListener {
    double distance;
    int maxRpm;
    private LineDataSet fuelCanSeries;
    double maxSpeed;
    private LineDataSet rpmSeries;
    double averageSpeed;
    private LineDataSet satsSeries;
    double fuelConsumed;
    private LineDataSet voltageSeries;
    private LineDataSet param11Series;
    private LineDataSet engTempDataSet;
    double avgConsumption;
    private long rideId;
    private LineDataSet speedSeries;
    private LineDataSet param54Series;
    double elapsedTime;
    private ListViewCompat rideListView;
    LineChart rideChart;
    private int[] cellIndexes;
    private LineDataSet param10Series;
    private LineDataSet param9Series;
    private LineDataSet param12Series;
    private LineDataSet param55Series;

    // Builds the chart series for every enabled value from the ride records; the legend is shown
    // only when one of the custom parameter series is enabled.
    static void fillChartData(rides_map_activity activity, boolean showSpeed, boolean showRpm, boolean showFuelCan,
            boolean showSats, boolean showVoltage, boolean showEngTemp, boolean showParam9, boolean showParam10,
            boolean showParam11, boolean showParam12, boolean showParam54, boolean showParam55) {
        // The legend starts disabled on every call and is switched back on only by the custom
        // parameter blocks, so a call with only built-in series leaves it hidden even if an
        // earlier call showed it.
        Legend legend = activity.rideChart.getLegend();
        legend.setEnabled(false);
        // Each entry list exists only when its series is enabled and stays null otherwise; every
        // later add and LineDataSet call is guarded by the same flag, so a flag and its list must
        // be changed together.
        List<Entry> speedEntries;
        if (showSpeed) {
            speedEntries = new ArrayList<>();
        } else {
            speedEntries = null;
        }
        List<Entry> rpmEntries;
        if (showRpm) {
            rpmEntries = new ArrayList<>();
        } else {
            rpmEntries = null;
        }
        List<Entry> fuelCanEntries;
        if (showFuelCan) {
            fuelCanEntries = new ArrayList<>();
        } else {
            fuelCanEntries = null;
        }
        List<Entry> satsEntries;
        if (showSats) {
            satsEntries = new ArrayList<>();
        } else {
            satsEntries = null;
        }
        List<Entry> voltageEntries;
        if (showVoltage) {
            voltageEntries = new ArrayList<>();
        } else {
            voltageEntries = null;
        }
        List<Entry> engTempEntries;
        if (showEngTemp) {
            engTempEntries = new ArrayList<>();
        } else {
            engTempEntries = null;
        }
        List<Entry> param9Entries;
        if (showParam9) {
            param9Entries = new ArrayList<>();
        } else {
            param9Entries = null;
        }
        List<Entry> param10Entries;
        if (showParam10) {
            param10Entries = new ArrayList<>();
        } else {
            param10Entries = null;
        }
        List<Entry> param11Entries;
        if (showParam11) {
            param11Entries = new ArrayList<>();
        } else {
            param11Entries = null;
        }
        List<Entry> param12Entries;
        if (showParam12) {
            param12Entries = new ArrayList<>();
        } else {
            param12Entries = null;
        }
        List<Entry> param54Entries;
        if (showParam54) {
            param54Entries = new ArrayList<>();
        } else {
            param54Entries = null;
        }
        List<Entry> param55Entries;
        if (showParam55) {
            param55Entries = new ArrayList<>();
        } else {
            param55Entries = null;
        }
        // The x value of every entry is the record's position in rideRecords, so all series share
        // one x axis and entry i of each series refers to the same record; every enabled series
        // therefore gets exactly one entry per record, including the zero fillers.
        int i = 0;
        for (RideHistory.Record record : rides_map_activity.rideRecords) {
            if (showSpeed) {
                // A record without a speed value is plotted as zero rather than skipped, which
                // keeps the x positions aligned with the other series; the value is truncated to
                // an int first, so 57.8 is drawn as 57.
                speedEntries.add(record.speed == null ? new Entry(i, 0.0F)
                        : new Entry(i, record.speed.intValue()));
            }
            if (showRpm) {
                // Missing rpm is drawn as zero and present rpm is truncated to an int, the same as
                // speed.
                rpmEntries.add(record.rpm == null ? new Entry(i, 0.0F)
                        : new Entry(i, record.rpm.intValue()));
            }
            if (showFuelCan) {
                // Fuel is kept as a float, so fractional levels survive, unlike speed and rpm.
                fuelCanEntries.add(record.fuelCan == null ? new Entry(i, 0.0F)
                        : new Entry(i, record.fuelCan.floatValue()));
            }
            if (showSats) {
                // Satellite counts go through byteValue, which keeps only the low eight bits of
                // the number.
                satsEntries.add(record.satellites == null ? new Entry(i, 0.0F)
                        : new Entry(i, record.satellites.byteValue()));
            }
            if (showVoltage) {
                // Voltage is kept as a float; a missing reading is drawn as 0, which on the chart
                // looks the same as a real zero reading.
                voltageEntries.add(record.voltage == null ? new Entry(i, 0.0F)
                        : new Entry(i, record.voltage.floatValue()));
            }
            // A parameter missing from the record's data (offset -1) is plotted as zero.
            if (showEngTemp) {
                // Engine temperature is read from the record's parameter data as parameter 13,
                // using the activity's cellIndexes for the lookup; it plots as zero when the
                // parameter is absent.
                int offset = RideInfoWindowAdapter.findParamOffset(record.paramData,
                        13, activity.cellIndexes);
                // Only a found offset is passed on to readParamValue; the value read is an int, so
                // the point is whole-numbered.
                if (offset != -1) {
                    int value = RideInfoWindowAdapter.readParamValue(record.paramData,
                            offset,
                            activity.cellIndexes);
                    engTempEntries.add(new Entry(i, value));
                } else {
                    engTempEntries.add(new Entry(i, 0.0F));
                }
            }
            // Parameters 9, 10, 11, 12, 54 and 55 follow the same lookup as engine temperature,
            // each keyed by its own number.
            if (showParam9) {
                int offset = RideInfoWindowAdapter.findParamOffset(record.paramData,
                        9, activity.cellIndexes);
                if (offset != -1) {
                    int value = RideInfoWindowAdapter.readParamValue(record.paramData,
                            offset,
                            activity.cellIndexes);
                    param9Entries.add(new Entry(i, value));
                } else {
                    param9Entries.add(new Entry(i, 0.0F));
                }
            }
            if (showParam10) {
                int offset = RideInfoWindowAdapter.findParamOffset(record.paramData,
                        10, activity.cellIndexes);
                if (offset != -1) {
                    int value = RideInfoWindowAdapter.readParamValue(record.paramData,
                            offset,
                            activity.cellIndexes);
                    param10Entries.add(new Entry(i, value));
                } else {
                    param10Entries.add(new Entry(i, 0.0F));
                }
            }
            if (showParam11) {
                int offset = RideInfoWindowAdapter.findParamOffset(record.paramData,
                        11, activity.cellIndexes);
                if (offset != -1) {
                    int value = RideInfoWindowAdapter.readParamValue(record.paramData,
                            offset,
                            activity.cellIndexes);
                    param11Entries.add(new Entry(i, value));
                } else {
                    param11Entries.add(new Entry(i, 0.0F));
                }
            }
            if (showParam12) {
                int offset = RideInfoWindowAdapter.findParamOffset(record.paramData,
                        12, activity.cellIndexes);
                if (offset != -1) {
                    int value = RideInfoWindowAdapter.readParamValue(record.paramData,
                            offset,
                            activity.cellIndexes);
                    param12Entries.add(new Entry(i, value));
                } else {
                    param12Entries.add(new Entry(i, 0.0F));
                }
            }
            if (showParam54) {
                int offset = RideInfoWindowAdapter.findParamOffset(record.paramData,
                        54, activity.cellIndexes);
                if (offset != -1) {
                    int value = RideInfoWindowAdapter.readParamValue(record.paramData,
                            offset,
                            activity.cellIndexes);
                    param54Entries.add(new Entry(i, value));
                } else {
                    param54Entries.add(new Entry(i, 0.0F));
                }
            }
            if (showParam55) {
                int offset = RideInfoWindowAdapter.findParamOffset(record.paramData,
                        55, activity.cellIndexes);
                if (offset != -1) {
                    int value = RideInfoWindowAdapter.readParamValue(record.paramData,
                            offset,
                            activity.cellIndexes);
                    param55Entries.add(new Entry(i, value));
                } else {
                    param55Entries.add(new Entry(i, 0.0F));
                }
            }
            // i advances once per record whatever the flags, so skipping a record here would shift
            // every later point on every series.
            i++;
        }
        // Series are built after the loop, when their entry lists are complete; each one replaces
        // the field the activity held from any earlier call, while fields of disabled series keep
        // their earlier value.
        if (showSpeed) {
            // The built-in series take their labels from string resources and their line colour
            // from a per-series colour resource.
            activity.speedSeries = new LineDataSet(speedEntries,
                    activity.getString(R.string.rides_cell_speed));
            styleDataSet(activity.speedSeries,
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_speed),
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_highlight));
        }
        if (showRpm) {
            activity.rpmSeries = new LineDataSet(rpmEntries,
                    activity.getString(R.string.rides_cell_rpm));
            styleDataSet(activity.rpmSeries,
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_rpm),
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_highlight));
        }
        if (showFuelCan) {
            activity.fuelCanSeries = new LineDataSet(fuelCanEntries,
                    activity.getString(R.string.rides_cell_fuelCAN));
            styleDataSet(activity.fuelCanSeries,
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_fuelCAN),
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_highlight));
        }
        if (showSats) {
            activity.satsSeries = new LineDataSet(satsEntries,
                    activity.getString(R.string.rides_cell_sats));
            // Satellites and engine temperature pass the rpm colour as the second colour, where
            // the other built-in series pass the highlight colour.
            styleDataSet(activity.satsSeries,
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_sats),
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_rpm));
        }
        if (showVoltage) {
            activity.voltageSeries = new LineDataSet(voltageEntries,
                    activity.getString(R.string.rides_cell_voltage));
            styleDataSet(activity.voltageSeries,
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_voltage),
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_highlight));
        }
        if (showEngTemp) {
            activity.engTempDataSet = new LineDataSet(engTempEntries,
                    activity.getString(R.string.rides_cell_eng_temperature));
            styleDataSet(activity.engTempDataSet,
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_eng_temp),
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_rpm));
        }
        if (showParam9) {
            // Any enabled custom parameter turns the legend on, since these series take their
            // labels from customParams at run time.
            legend.setEnabled(true);
            // The label is the configured parameter name, so customParams and its param9 entry
            // must be set before this series is enabled.
            activity.param9Series = new LineDataSet(param9Entries,
                    activity.customParams.param9.name);
            // All custom parameter series use the same two colours as engine temperature, so the
            // legend labels are what tell them apart on the chart.
            styleDataSet(activity.param9Series,
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_eng_temp),
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_rpm));
        }
        if (showParam10) {
            legend.setEnabled(true);
            activity.param10Series = new LineDataSet(param10Entries,
                    activity.customParams.param10.name);
            styleDataSet(activity.param10Series,
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_eng_temp),
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_rpm));
        }
        if (showParam11) {
            legend.setEnabled(true);
            activity.param11Series = new LineDataSet(param11Entries,
                    activity.customParams.param11.name);
            styleDataSet(activity.param11Series,
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_eng_temp),
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_rpm));
        }
        if (showParam12) {
            legend.setEnabled(true);
            activity.param12Series = new LineDataSet(param12Entries,
                    activity.customParams.param12.name);
            styleDataSet(activity.param12Series,
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_eng_temp),
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_rpm));
        }
        if (showParam54) {
            legend.setEnabled(true);
            activity.param54Series = new LineDataSet(param54Entries,
                    activity.customParams.param54.name);
            styleDataSet(activity.param54Series,
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_eng_temp),
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_rpm));
        }
        if (showParam55) {
            legend.setEnabled(true);
            activity.param55Series = new LineDataSet(param55Entries,
                    activity.customParams.param55.name);
            styleDataSet(activity.param55Series,
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_eng_temp),
                    ContextCompat.getColor(activity,
                    R.color.rides_chart_rpm));
        }
    }
}
