/*
 * Lets the user choose a vehicle and a time range, then downloads that vehicle's ride summary and
 * event points from the terminal server and opens rides_map_activity to show them. onCreate
 * restores the range options from the default SharedPreferences into session and sets up the
 * switches and the range spinner. A custom range is edited in a date and time dialog and checked
 * by isValidRange. The load button runs rides_intervals_onClick, which turns the selected preset
 * into beginTime and endTime and starts RidesLoadTask. The task runs fetchSummary and then
 * fetchEvents off the UI thread, filling the summary fields and the static
 * rides_map_activity.points list, and passes the summary on as Intent extras. A progress dialog
 * follows local broadcasts with the "busyOffReceiver" action, which busyReceiver handles only
 * between onResume and onPause.
 */
package com.renrovel.mobterminal;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.ekotrade.mobterminal.R;

/**
 * Implements the checked-change listener for the two option switches registered in onCreate; the
 * dialog's toggle buttons use ToggleCheckListener instead.
 */
public class rides_intervals_activity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Request range in epoch milliseconds, cut to whole seconds by rides_intervals_onClick before
     * RidesLoadTask reads them on its background thread.
     */
    private long beginTime, endTime;
    private int vehicleSn;
    private String vehicleName;
    /**
     * These summary values are filled by fetchSummary from the server response and sent unchanged
     * as extras to the map screen.
     */
    private double sumFuelCon;
    /**
     * Fuel used per 100 km of odometer difference; stays 0 when that difference is not positive.
     */
    private double sumAvFuelCon;
    /**
     * Average speed in km/h; stays 0 when driving time is not positive.
     */
    private double sumAvSpeed;
    private int sumDrivTime;
    private int sumSpeedMax;
    private int sumSpeedMaxCntr;
    private int sumRpmMax;
    private int sumRpmMaxCntr;
    private double refueling;
    private double losses;
    private int refuelingCount;
    private int sumLossesCntr;
    private double sumFuelConTotal;
    /**
     * Distance from the server in km, already divided by 1000 from the raw value.
     */
    private int distance;
    /**
     * Odometer readings at the start and end of the range in km; their difference, not distance,
     * drives the two averages.
     */
    private int sumKmCounterStart;
    private int sumKmCounterEnd;
    /**
     * The progress dialog currently shown, or null; busyReceiver creates, updates and dismisses
     * it.
     */
    private Dialog busyDialog;

    /**
     * Range options restored from preferences in onCreate: selected preset, custom begin and end
     * times, and the two analysis flags; each change is written back through TerminalUtils.
     */
    TerminalConstants.RangeOptions session;

    Boolean ready = true;

    // Set before a selection made in code, so the spinner listener leaves the range options alone.
    boolean selectionSuppressed;

    /**
     * Drives the progress dialog from local broadcasts whose "message" extra names the action:
     * busyon, busyoff, busychangemsg, busymode and busyprogress. Other values and a missing
     * message are ignored. Each dialog change runs on the main thread, either directly or posted
     * through runOnUiThread.
     */
    private BroadcastReceiver busyReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The "message" and optional "msg", "mode", "valuemax" and "step" extras are read from
            // this bundle, with "" or 0 when absent.
            Bundle bundle = intent.getExtras();
            String message = bundle.getString("message");

            if(message != null){

                // Clearing the field after dismissing lets the next busyon build a new dialog
                // instead of reusing a dismissed one.
                if (message.equals("busyoff")) {

                    if (busyDialog != null) {
                        busyDialog.dismiss();
                        busyDialog = null;
                    }

                } else if(message.equals("busyon")){
                    final String msg = bundle.getString("msg", "");
                    // Dialog calls must run on the main thread, so when the broadcast arrives
                    // elsewhere the same call is posted there.
                    if (Looper.myLooper() == Looper.getMainLooper()) {

                        // The current dialog is passed in and the returned one replaces it, so
                        // repeated busyon messages go through one field.
                        busyDialog = TerminalUtils.showProgressDialog(rides_intervals_activity.this, busyDialog, msg);

                    }else {rides_intervals_activity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            busyDialog = TerminalUtils.showProgressDialog(rides_intervals_activity.this, busyDialog, msg);
                        }
                    });
                    }
                } else if(message.equals("busychangemsg")){
                    // Changes only the text of the open dialog; the empty default applies when no
                    // "msg" extra was sent.
                    final String msg = bundle.getString("msg", "");
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        TerminalUtils.setLoadingText(busyDialog, msg);
                    }else {
                        rides_intervals_activity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TerminalUtils.setLoadingText(busyDialog, msg);
                            }
                        });
                    }
                } else if(message.equals("busymode")){
                    // Switches the dialog's progress mode; fetchEvents sends mode 1 with a maximum
                    // of 100 before it starts sending progress steps.
                    final int mode = bundle.getInt("mode", 0);
                    final float valueMax = bundle.getFloat("valuemax", 0);
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        TerminalUtils.setProgressMode(busyDialog, mode, valueMax);
                    }else {
                        rides_intervals_activity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TerminalUtils.setProgressMode(busyDialog, mode, valueMax);
                            }
                        });
                    }
                } else if(message.equals("busyprogress")){
                    // A progress step counts toward the maximum set by busymode; fetchEvents
                    // finishes by sending 100.
                    final float step = bundle.getFloat("step", 0);
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        TerminalUtils.setCircleProgressValue(busyDialog, step);
                    }else {
                        rides_intervals_activity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TerminalUtils.setCircleProgressValue(busyDialog, step);
                            }
                        });
                    }
                }
            }
        }
    };

    // Animates the view's height from its measured height down to zero, then hides it
    private void collapseView(final View view){

        // The current height is taken before animating; the view must already have been laid out,
        // or this is 0 and the animation only hides it.
        final int initialHeight = view.getMeasuredHeight();

        // Each frame shrinks the height in step with the interpolated time. Example: 200 px at
        // time 0.25 gives 200 - 50 = 150 px.
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view is set to GONE instead of height 0, which removes it
                // from layout; its layout height keeps the last value set and expandView replaces
                // it.
                if(interpolatedTime == 1){
                    view.setVisibility(View.GONE);
                }else{
                    // The layout params are changed in place and requestLayout makes the parent
                    // lay out again at the new height.
                    view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // Both animations take 250 ms so expanding and collapsing look the same.
        animation.setDuration(250L);
        view.startAnimation(animation);
    }

    // Shows the view and animates its height from zero up to its measured height
    private void expandView(final View view){

        // The view is measured before it is shown, because a GONE view has no laid-out height to
        // grow towards.
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        final int targetHeight = view.getMeasuredHeight();

        // Starting from a 1 px height and VISIBLE keeps the view in layout so each frame can grow
        // it.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Height grows with time, e.g. a target of 300 px at time 0.5 gives 150 px; the
                // last frame sets WRAP_CONTENT so the view can later resize with its content.
                view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int)(targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(250L);
        view.startAnimation(animation);
    }

    // For the custom range shows the stored range, defaulting to the last 24 hours
    private void showCustomRangeDates(int position){

        // Only the label that matches the custom range string shows dates; an out-of-range
        // position gives "" from getTimeRangeLabel and matches nothing.
        if(getTimeRangeLabel(position).equals(getString(R.string.rides_tr_customRange))){

            // A zero begin or end means no stored custom range, so a default is built and kept in
            // session; it reaches preferences only when a later step saves the session.
            if(session.endTime == 0L || session.beginTime == 0L){
                session.endTime = System.currentTimeMillis();
                // 86400000 ms is 24 hours, so begin becomes 24 hours and 2 ms before the current
                // time.
                session.beginTime = session.endTime - 86400000L - 2L;
            }

            ((TextView) findViewById(R.id.rides_intervals_beginning)).setText(DateFormat.format("EEEE d MMM yyyy HH:mm", session.beginTime).toString());
            ((TextView) findViewById(R.id.rides_intervals_end)).setText(DateFormat.format("EEEE d MMM yyyy HH:mm", session.endTime).toString());
        }
    }

    /**
     * selectedId equal to beginId shows the begin tab, and anything else shows the end tab. Nothing
     * happens if any view is null.
     */
    private static void updateTimeTabs(View viewBegin, View viewEnd, ToggleButton buttonBegin, ToggleButton buttonEnd, int selectedId, int beginId) {
        if(viewBegin != null && viewEnd != null && buttonBegin != null && buttonEnd != null){
            if(selectedId == beginId) {
                viewBegin.setVisibility(View.VISIBLE);
                viewEnd.setVisibility(View.GONE);
                buttonBegin.setChecked(true);
                buttonEnd.setChecked(false);
            }else{
                viewBegin.setVisibility(View.GONE);
                viewEnd.setVisibility(View.VISIBLE);
                buttonBegin.setChecked(false);
                buttonEnd.setChecked(true);
            }
        }
    }

    /**
     * Runs on RidesLoadTask's background thread. It asks the server for the summary of vehicleSn
     * over beginTime to endTime and fills the summary fields. It returns false after showing an
     * error through showOnUiThread for a network, connection, status or empty-data problem, and
     * true once the fields are filled.
     */
    private boolean fetchSummary(TerminalConstants.TerminalSettings settings){

        BoxHolders.Single<String> errorRef = new BoxHolders.Single<>("");
        // isNetworkAvailable writes the reason for an unavailable network into errorRef, and that
        // text becomes the dialog message.
        if(!TerminalUtils.isNetworkAvailable(this,errorRef)) {TerminalUtils.showOnUiThread(this,getString(R.string.msg_downloading_data),errorRef.value,getString(R.string.msg_close)); return false;}

        // An empty session ID means there is no login yet, so one is made before building the
        // request that carries the ID.
        if(settings.sessionId.isEmpty())
            if(!TerminalUtils.loginToServer(this,true)) return false;

        // Sets the server address in settings using portOffset before createPostConnection reads
        // them.
        TerminalUtils.configureEndpoint(settings,TerminalConstants.portOffset);

        String xmlRequest = "";

        // The request body is a flat run of XML elements: session ID first, then the command, then
        // its parameters.
        xmlRequest += "<IDSESJI>".concat(settings.sessionId).concat("</IDSESJI>");

        // Add command
        xmlRequest += "<ROZKAZ>Ogolne_Podsumowanie1</ROZKAZ>";

        //Add additional params
        xmlRequest += "<SN>" + String.valueOf(vehicleSn) + "</SN>";
        // Both range ends are written with TerminalUtils.formatDate from the millisecond fields
        // set by rides_intervals_onClick.
        xmlRequest += "<OKRESOD>" + TerminalUtils.formatDate(beginTime) + "</OKRESOD>";
        xmlRequest += "<OKRESDO>" + TerminalUtils.formatDate(endTime) + "</OKRESDO>";
        xmlRequest += "<NieUwzgledniajKorLKM>1</NieUwzgledniajKorLKM>";
        xmlRequest += "<NieUwzgledniajSkokowLPal>1</NieUwzgledniajSkokowLPal>";
        xmlRequest += "<NieUwzgledniajSkokowLKM>1</NieUwzgledniajSkokowLKM>";
        xmlRequest += "<UwzgledniajBrakiLKM>1</UwzgledniajBrakiLKM>";
        xmlRequest += "<TANK>1</TANK>";

        // A null connection ends the load with an internal error message.
        HttpURLConnection connection = TerminalUtils.createPostConnection(settings);
        if(connection == null){TerminalUtils.showOnUiThread(this,getString(R.string.msg_downloading_data), getString(R.string.internal_error) ,getString(R.string.msg_close));return false;}

        StringBuilder builder = new StringBuilder();
        try{
            // Send request to TERMINAL using HTTP POST
            try(OutputStream stream = connection.getOutputStream()){
                // getBytes uses the platform default charset for the request body.
                stream.write(xmlRequest.getBytes());
                stream.flush();
            }

            // Get response from TERMINAL server
            int responseCode = connection.getResponseCode();

            // A 201 status leads to a new login and a network check, but whatever they return the
            // method then returns false, so this load ends here.
            if(responseCode == 201){

                if(!TerminalUtils.loginToServer(this,true)) return false;

                if(!TerminalUtils.isNetworkAvailable(this,errorRef)) {TerminalUtils.showOnUiThread(this,getString(R.string.msg_downloading_data),errorRef.value,getString(R.string.msg_close)); return false;}

                TerminalUtils.showOnUiThread(this,getString(R.string.msg_downloading_data), getString(R.string.internal_error) ,getString(R.string.msg_close));
                return false;
            }else if(responseCode != 200){
                TerminalUtils.showOnUiThread(this,getString(R.string.msg_downloading_data),getString(R.string.connection_error_serv_resp).concat(" : ").concat(String.valueOf(responseCode)),getString(R.string.msg_close));
                return false;
            }

            // Read response from TERMINAL server
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),"Cp1250"))){
                // The response is decoded with the Cp1250 charset and read line by line, each line
                // appended with a "\n" so the line breaks survive.
                String line;
                while((line = reader.readLine()) != null){
                    builder.append(line.concat("\n"));
                }
            }
        }catch(IOException e){
            // Any I/O failure while sending or reading is logged and shown with the exception
            // text.
            FileLogger.writeLog("(TerminalXML_GetPodusmowanieOgolneMobile:getOutputStream) ",e);
            TerminalUtils.showOnUiThread(this,getString(R.string.msg_downloading_data),getString(R.string.connection_error_resp).concat(" : ").concat(e.toString()),getString(R.string.msg_close));
            return false;
        }

        // An empty body means there is nothing to summarise, shown as a no-data message.
        if(builder.length() == 0){TerminalUtils.showOnUiThread(this,getString(R.string.no_data),getString(R.string.no_data_to_generate_report),getString(R.string.msg_close)); return false;}

        // Values are taken tag by tag; a missing tag leaves that field as it was, except the three
        // averages reset on the line below.
        String xmlResponse = builder.toString();
        BoxHolders.Single<String> singleVal = new BoxHolders.Single<>("");

        // Check if POJ tag is present
        if(!TerminalUtils.getXmlTagValue(xmlResponse,"POJ",singleVal)){TerminalUtils.showOnUiThread(this,getString(R.string.no_data),getString(R.string.no_data_to_generate_report),getString(R.string.msg_close)); return false;}

        //Parse small amount of data in this place
        sumFuelCon = 0; sumAvFuelCon = 0; sumAvSpeed = 0;
        // The raw counter values are divided by 1000 in integer arithmetic, so 152340 becomes 152
        // and the remainder is dropped.
        if(TerminalUtils.getXmlTagValue(xmlResponse,"LICZP",singleVal)) sumKmCounterStart = Integer.valueOf(singleVal.value) / 1000; // convert to km
        if(TerminalUtils.getXmlTagValue(xmlResponse,"LICZK",singleVal)) sumKmCounterEnd = Integer.valueOf(singleVal.value) / 1000; // convert to km
        if(TerminalUtils.getXmlTagValue(xmlResponse,"DYSTANS",singleVal)) distance = Integer.valueOf(singleVal.value) / 1000; // convert to km
        if(TerminalUtils.getXmlTagValue(xmlResponse,"JAZDA",singleVal)) sumDrivTime = Integer.valueOf(singleVal.value);
        if(TerminalUtils.getXmlTagValue(xmlResponse,"ZUZCAN",singleVal)) sumFuelCon = Double.valueOf(singleVal.value);
        // This second consumption value is only a fallback, used below when the first one is
        // missing or zero.
        double sumFuelConZuz = TerminalUtils.getXmlTagValue(xmlResponse,"ZUZ",singleVal) ? Double.valueOf(singleVal.value) : 0;
        if(TerminalUtils.getXmlTagValue(xmlResponse,"TANK",singleVal)) refueling = Double.valueOf(singleVal.value);
        if(TerminalUtils.getXmlTagValue(xmlResponse,"UBYT",singleVal)) losses = Double.valueOf(singleVal.value);
        if(TerminalUtils.getXmlTagValue(xmlResponse,"ILTANK",singleVal)) refuelingCount = Integer.valueOf(singleVal.value);
        if(TerminalUtils.getXmlTagValue(xmlResponse,"ILUBYT",singleVal)) sumLossesCntr = Integer.valueOf(singleVal.value);
        if(TerminalUtils.getXmlTagValue(xmlResponse,"VMAX",singleVal)) sumSpeedMax = Integer.valueOf(singleVal.value);
        if(TerminalUtils.getXmlTagValue(xmlResponse,"ILPRZEKRV",singleVal)) sumSpeedMaxCntr = Integer.valueOf(singleVal.value);
        if(TerminalUtils.getXmlTagValue(xmlResponse,"RPMMAX",singleVal)) sumRpmMax = Integer.valueOf(singleVal.value);
        if(TerminalUtils.getXmlTagValue(xmlResponse,"ILPRZEKRRPM",singleVal)) sumRpmMaxCntr = Integer.valueOf(singleVal.value);
        if(TerminalUtils.getXmlTagValue(xmlResponse,"ZUZCAL",singleVal)) sumFuelConTotal = Double.valueOf(singleVal.value);
        // Odometer difference in km; for example 12350 - 12100 = 250, and this difference, not
        // distance, feeds both averages below.
        int tempDist = sumKmCounterEnd - sumKmCounterStart;
        // When the first consumption tag gave 0 or was absent, the fallback value from the other
        // tag is used.
        if(sumFuelCon == 0) sumFuelCon = sumFuelConZuz;
        // Consumption per 100 km uses the odometer difference, not the server's distance. Example:
        // 30 units over 250 km gives 30 * 100 / 250 = 12. It is computed only when that difference
        // is positive, so a zero or backwards counter leaves it at 0.
        if(tempDist > 0) sumAvFuelCon = ((sumFuelCon * 100.0) / tempDist);
        // Average speed is distance over driving time; the division by 60.0 treats the driving
        // time as minutes. Example: 120 km over 90 minutes gives 120 / 1.5 = 80 km/h. It is
        // computed only when driving time is positive, so zero time leaves it at 0.
        if(sumDrivTime > 0) sumAvSpeed = (tempDist / (sumDrivTime / 60.0));


        // Reached only when the POJ tag was found; individual tags may still have been absent.
        return true;
    }

    /**
     * Maps a spinner position to its label in the rides_time_ranges array; callers compare labels
     * with string resources to pick the preset.
     */
    final String getTimeRangeLabel(int position){

        // A position past the end of the array gives "", which equals none of the preset labels.
        return position >= getResources().getStringArray(R.array.rides_time_ranges).length ? "" : getResources().getStringArray(R.array.rides_time_ranges)[position];

    }

    /**
     * Checks a range and shows the reason when it fails. Both ends are first cut to whole seconds,
     * so the checks see the same values that get stored.
     */
    private boolean isValidRange(long rangeBegin, long rangeEnd){

        //Strip last 3 digits
        rangeBegin = (long)(rangeBegin / 1000) * 1000;
        rangeEnd = (long)(rangeEnd / 1000) * 1000;

        // The end must come strictly after the begin; equal times are rejected as well.
        if(rangeEnd <= rangeBegin){ TerminalUtils.showOnUiThread(this,getString(R.string.datetime_range_error), getString(R.string.incorrect_datetime_range), getString(R.string.msg_close)); return false;}

        //Maximum time range is 31 days
        long delta = rangeEnd - rangeBegin;

        // 2678400000 ms is 31 days. Example: begin 10:00:00.700 and end 10:02:00.200 become
        // 10:00:00 and 10:02:00, a delta of exactly 120000 ms, which passes the 2 minute minimum
        // below.
        if(delta > 2678400000L){ TerminalUtils.showOnUiThread(this,getString(R.string.datetime_range_error), getString(R.string.datetime_range_too_long), getString(R.string.msg_close)); return false;}

        //Minimum time range is 2min
        if(delta < 120000L){ TerminalUtils.showOnUiThread(this,getString(R.string.datetime_range_error), getString(R.string.datetime_range_too_short), getString(R.string.msg_close)); return false;}

        return true;
    }

    /**
     * Loads one ride in the background: onPreExecute shows the busy dialog, doInBackground
     * downloads, and onPostExecute hides the dialog and opens the map screen.
     */
    private final class RidesLoadTask extends AsyncTask{

        /**
         * Thermometer labels for the vehicle, or null when they could not be fetched;
         * onPostExecute adds them as extras only when present.
         */
        private TerminalConstants.ThermometerState buffers;

        @Override
        protected final void onPreExecute(){
            super.onPreExecute();

            // Sends the busyon broadcast that busyReceiver turns into the progress dialog.
            TerminalUtils.sendBusyOnBroadcast(rides_intervals_activity.this,getString(R.string.downloadingdata_dotdotdot));

        }

        @Override
        protected final Object doInBackground(Object[] p){

            // The only argument is the settings array passed by rides_intervals_onClick.
            TerminalConstants.TerminalSettings settings = ((TerminalConstants.TerminalSettings[])p)[0];

            buffers = new TerminalConstants.ThermometerState();

            // Failing to read the thermometer labels does not stop the load; it only drops them
            // from the extras.
            if(!TerminalUtils.fetchThermometerReadings(rides_intervals_activity.this,vehicleSn,buffers)){
                buffers = null;
            }

            // The && means the events are fetched only when the summary succeeded; the result is
            // boxed to a Boolean for onPostExecute.
            return fetchSummary(settings) && fetchEvents(settings);

        }

        @Override
        protected final void onPostExecute(Object result){

            // The result comes from doInBackground and is never null.
            Boolean success = (Boolean) result;

            // The dialog is hidden before anything else, on success and on failure.
            TerminalUtils.sendBusyOffBroadcast(rides_intervals_activity.this);

            // On failure the fetch methods have already shown their own message, or in the JSON
            // and number cases only logged it.
            if(!success) return;

            // The points go to the map screen through its static field, not through extras; an
            // empty or null list means no recorded activity in the range.
            if(rides_map_activity.points != null && rides_map_activity.points.size() > 0){

                // The summary, the range and the vehicle are passed as extras under the key names
                // rides_map_activity reads.
                Intent mapActivity = new Intent(rides_intervals_activity.this, rides_map_activity.class);
                Bundle extras = new Bundle();
                extras.putInt("snPojazdu",vehicleSn);
                extras.putString("nazwa",vehicleName);
                extras.putLong("czasOd",beginTime);
                extras.putLong("czasDo",endTime);
                extras.putInt("sum_distance", distance);
                extras.putDouble("sum_fuelCon",sumFuelCon);
                extras.putDouble("sum_avFuelCon",sumAvFuelCon);
                extras.putDouble("sum_avSpeed",sumAvSpeed);
                extras.putInt("sum_drivTime",sumDrivTime);
                extras.putDouble("sum_refueling",refueling);
                extras.putDouble("sum_losses",losses);
                extras.putInt("sum_refuelingCntr",refuelingCount);
                extras.putInt("sum_lossesCntr",sumLossesCntr);
                extras.putInt("sum_speedMax",sumSpeedMax);
                extras.putInt("sum_rpmMax",sumRpmMax);
                extras.putInt("sum_speedMaxContr",sumSpeedMaxCntr);
                extras.putInt("sum_rpmMaxCntr",sumRpmMaxCntr);
                extras.putDouble("sum_FuelConTotal",sumFuelConTotal);
                extras.putInt("sum_kmCounterStart",sumKmCounterStart);
                extras.putInt("sum_kmCounterEnd",sumKmCounterEnd);

                // The six label extras are added only when the thermometer fetch succeeded.
                if(buffers != null){
                    extras.putString("t1",buffers.label1.value);
                    extras.putString("t2",buffers.label2.value);
                    extras.putString("t3",buffers.label3.value);
                    extras.putString("t4",buffers.label4.value);
                    extras.putString("t5",buffers.label5.value);
                    extras.putString("t6",buffers.label6.value);
                }

                mapActivity.putExtras(extras);
                startActivity(mapActivity);
                // Uses the same zoom animations as onBackPressed.
                overridePendingTransition(R.animator.zoom_in, R.animator.zoom_out);

            }else{

                // Shown when the download worked but no point with a time was found.
                TerminalUtils.showOnUiThread(rides_intervals_activity.this,getString(R.string.msg_downloading_data), getString(R.string.rides_no_car_activity),getString(R.string.msg_close));

            }
        }

    }

    /**
     * Runs on the background thread after fetchSummary succeeds. It requests the vehicle's events
     * over the range as compressed JSON, then fills rides_map_activity.points with one RidePoint
     * per event that has a time. Progress is reported to the busy dialog through local broadcasts
     * while parsing.
     */
    private boolean fetchEvents(TerminalConstants.TerminalSettings settings){

        BoxHolders.Single<String> errorRef = new BoxHolders.Single<>("");
        if(!TerminalUtils.isNetworkAvailable(this,errorRef)) {TerminalUtils.showOnUiThread(this,getString(R.string.msg_downloading_data),errorRef.value,getString(R.string.msg_close)); return false;}

        if(settings.sessionId.isEmpty())
            if(!TerminalUtils.loginToServer(this,true)) return false;

        TerminalUtils.configureEndpoint(settings,TerminalConstants.portOffset);

        // IDs of the event types to request
        StringBuilder sb = new StringBuilder();

        // The event type numbers are joined with commas and no trailing comma, giving the Q
        // parameter of the request.
        sb.append("13").append(',');
        sb.append("42").append(',');

        sb.append("9").append(',');
        sb.append("10").append(',');
        sb.append("11").append(',');
        sb.append("12").append(',');

        sb.append("54").append(',');
        sb.append("55");

        String queries = sb.toString();

        String xmlRequest = "";

        xmlRequest += "<IDSESJI>".concat(settings.sessionId).concat("</IDSESJI>");

        // Add command
        xmlRequest += "<ROZKAZ>GetZdarzeniaMobile</ROZKAZ>";

        //Add additional params
        xmlRequest += "<SN>" + String.valueOf(vehicleSn) + "</SN>";
        xmlRequest += "<OD>" + TerminalUtils.formatDate(beginTime) + "</OD>";
        xmlRequest += "<DO>" + TerminalUtils.formatDate(endTime) + "</DO>";
        xmlRequest += "<JSN>1</JSN>";
        xmlRequest += "<Q>" + queries + "</Q>";

        // The connection, status and I/O handling match fetchSummary.
        HttpURLConnection connection = TerminalUtils.createPostConnection(settings);
        if(connection == null){TerminalUtils.showOnUiThread(this,getString(R.string.msg_downloading_data), getString(R.string.internal_error) ,getString(R.string.msg_close));return false;}

        String data;

        try{
            // Send request to TERMINAL using HTTP POST
            try(OutputStream stream = connection.getOutputStream()){
                stream.write(xmlRequest.getBytes());
                stream.flush();
            }

            // Get response from TERMINAL server
            int responseCode = connection.getResponseCode();

            if(responseCode == 201){

                if(!TerminalUtils.loginToServer(this,true)) return false;

                if(!TerminalUtils.isNetworkAvailable(this,errorRef)) {TerminalUtils.showOnUiThread(this,getString(R.string.msg_downloading_data),errorRef.value,getString(R.string.msg_close)); return false;}

                TerminalUtils.showOnUiThread(this,getString(R.string.msg_downloading_data), getString(R.string.internal_error) ,getString(R.string.msg_close));
                return false;
            }else if(responseCode != 200){
                TerminalUtils.showOnUiThread(this,getString(R.string.msg_downloading_data),getString(R.string.connection_error_serv_resp).concat(" : ").concat(String.valueOf(responseCode)),getString(R.string.msg_close));
                return false;
            }

            // Read response from TERMINAL server
            ByteArrayOutputStream buffer = TerminalUtils.inflate(connection.getInputStream());
            // TerminalUtils.inflate decompresses the body and returns null when it cannot, which
            // ends the load with an internal error.
            if(buffer == null){
                TerminalUtils.showOnUiThread(this,getString(R.string.msg_downloading_data), getString(R.string.internal_error) ,getString(R.string.msg_close));
                return false;
            }

            // The bytes are decoded with the platform default charset.
            data = new String(buffer.toByteArray());

        }catch(IOException e){

            FileLogger.writeLog("(TerminalXML_GetZdarzeniaMobile:getOutputStream) ",e);
            TerminalUtils.showOnUiThread(this,getString(R.string.msg_downloading_data), getString(R.string.connection_error_resp).concat(" : ").concat(e.toString()),getString(R.string.msg_close));
            return false;
        }

        long startTime = System.currentTimeMillis();

        // An empty body means no events, shown as a no-data message.
        if(data.isEmpty()){TerminalUtils.showOnUiThread(this,getString(R.string.no_data),getString(R.string.no_data_to_generate_report),getString(R.string.msg_close)); return false;}

        JSONObject json;

        try {

            // A new list replaces any earlier one before parsing; if parsing fails part way, the
            // list keeps the points added so far.
            rides_map_activity.points = new ArrayList<>();

            json = new JSONObject(data);

            long duration = System.currentTimeMillis() - startTime;
            String totalTime = String.valueOf(duration);

            // The events are the array under key "Z"; a missing key throws JSONException and the
            // method returns false.
            JSONArray points = json.getJSONArray("Z");

            System.gc();

            if(this != null){
                // Switches the dialog to progress mode with a maximum of 100, delivered through
                // busyReceiver.
                Intent intent = new Intent("busyOffReceiver");
                Bundle bundle = new Bundle();
                bundle.putString("message", "busymode");
                bundle.putInt("mode", 1);
                bundle.putFloat("valuemax", 100.0F);
                intent.putExtras(bundle);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }

            String processingMessage = getString(R.string.processing_please_wait);
            if(this != null){
                // Replaces the dialog text with the processing message while points are parsed.
                Intent intent = new Intent("busyOffReceiver");
                Bundle bundle = new Bundle();
                bundle.putString("message", "busychangemsg");
                bundle.putString("msg", processingMessage);
                intent.putExtras(bundle);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }

            long parseStartTime = System.currentTimeMillis();

            // One progress step is sent every threshold items. Example: 1000 events give threshold
            // 10, so steps 0 to 99 are sent, then 100 after the loop; with fewer than 200 events
            // the threshold is 1 and each item sends a step.
            int threshold = Math.max(1, points.length() / 100);
            int counter = 0;

            for(int i=0;i<points.length();i++){

                MapModels.RidePoint point = new MapModels.RidePoint();
                JSONObject jsonItem = points.getJSONObject(i);

                // The counter, not i, is sent as the progress value.
                if( i % threshold == 0){
                    TerminalUtils.sendBusyProgressBroadcast(this, counter);
                    counter++;
                }

                // Each key of an event object sets one RidePoint field; unknown keys are ignored,
                // and a value that cannot be parsed throws NumberFormatException, which ends the
                // method with false.
                for (Iterator<String> it= jsonItem.keys(); it.hasNext(); ) {

                    String key = it.next();
                    // Every value is read as a string and parsed according to its key.
                    String value = (String) jsonItem.get(key);

                    switch(key){
                        case "S":
                            point.status = Byte.parseByte(value);
                            break;

                        case "Q":
                            // The array gets one int per two characters of the string, e.g. 8
                            // characters give 4 ints, which decodeNibbles then fills.
                            point.cellData = new int[value.length() / 2];
                            TerminalUtils.decodeNibbles(value,point.cellData);
                        break;

                        case "D":
                            // The value is in seconds and is multiplied by 1000 for milliseconds,
                            // e.g. 60 becomes 60000.
                            point.time = Long.parseLong(value) * 1000; //FROM UNIX TIME TO SYSTEM TIME IN MILIS
                            break;

                        case "E":
                            point.rpm = Integer.parseInt(value);
                            break;

                        case "H":
                            point.latitude = Double.parseDouble(value);
                            break;

                        case "L":
                            point.fuelCan = Float.parseFloat(value);
                            break;

                        case "T":
                            point.maxZoom = Float.parseFloat(value);
                            break;

                        case "F":
                            point.fuel = Float.parseFloat(value);
                            break;

                        case "G":
                            point.longitude = Double.parseDouble(value);
                            break;

                        case "K":
                            point.odometer = Integer.parseInt(value);
                            break;

                        case "N":
                            point.voltage = Float.parseFloat(value);
                            break;

                        case "J":
                            // A J value gives stop type 2, a Z value gives 1 and anything else
                            // gives 0.
                            switch(value){
                                case "J":
                                    point.stopType = (byte) 2;
                                    break;

                                case "Z":
                                    point.stopType = (byte) 1;
                                    break;

                                    default: point.stopType = (byte) 0; break;
                            }
                            break;

                        case "R":
                            point.satellites = Integer.parseInt(value);
                            // Negative satellite counts are stored as 0.
                            if(point.satellites < 0) point.satellites = 0;
                            break;

                        case "V":
                            point.speed = Integer.parseInt(value);
                            break;

                        case "P":
                            // Only the exact string "1" sets enabled; any other value clears it.
                            point.enabled = value.equals("1");
                            break;

                        case "A":
                            // "C" gives flags 0 and any other value gives 1.
                            point.flags = (byte) (value.equals("C") ? 0 : 1);
                            break;

                        case "SAB":
                            point.adblue = Float.parseFloat(value);
                            break;
                    }

                }

                // Points whose time is 0, including those without a D key, are not added to the
                // list.
                if(point.time != 0) rides_map_activity.points.add(point);

            }

            String parseTime = String.valueOf(System.currentTimeMillis() - parseStartTime);

            // Brings the dialog to its maximum once every point is parsed.
            TerminalUtils.sendBusyProgressBroadcast(this, 100.0F);

        } catch (JSONException e) {

            // A JSON error is logged and ends the load with false, without a message dialog.
            FileLogger.writeLog("(TerminalXML_GetZdarzeniaMobile:JSONObject parse) ",e);
            return false;

        } catch(NumberFormatException ne) {

            // A value that failed to parse as a number is logged the same way and also returns
            // false.
            FileLogger.writeLog("(TerminalXML_GetZdarzeniaMobile:JSONObject parse) ",ne);
            return false;

        }

        return true;
    }

    /**
     * Switches the picker dialog between its begin and end tabs when a toggle is tapped.
     */
    private final class ToggleCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // isPressed is true only for a user tap, so the setChecked calls below, which fire
            // this listener again, do nothing.
            if(buttonView.isPressed()){
                View view = buttonView.getRootView();

                ToggleButton t1 = (ToggleButton) view.findViewById(R.id.rides_time_beginButton);
                ToggleButton t2 = (ToggleButton) view.findViewById(R.id.rides_time_endButton);

                View v1 = view.findViewById(R.id.calBegin);
                View v2 = view.findViewById(R.id.calEnd);

                // Shows the tab of the tapped button and checks only that toggle.
                updateTimeTabs(v1,v2,t1,t2,buttonView.getId(), R.id.rides_time_beginButton);

                if(buttonView.getId() == R.id.rides_time_beginButton){
                    v1.setVisibility(View.VISIBLE);
                    v2.setVisibility(View.GONE);
                    t1.setChecked(true);
                    t2.setChecked(false);
                }else{
                    v1.setVisibility(View.GONE);
                    v2.setVisibility(View.VISIBLE);
                    t1.setChecked(false);
                    t2.setChecked(true);
                }
            }
        }
    }

    /**
     * Keeps the dialog's header label in step with a date picker as the user changes it.
     */
    private DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            Calendar c = Calendar.getInstance();

            // Time of day is set to midnight since only the date is shown.
            c.set(year,monthOfYear,dayOfMonth,0,0,0);

            TextView dateLabel = (TextView)view.getRootView().findViewById(R.id.calDateTxt);

            // Formatted as weekday, day, full month name and year.
            dateLabel.setText(DateFormat.format("EEEE d MMMM yyyy", c.getTime().getTime()).toString());

        }
    };


    /**
     * Opens a dialog with begin and end date and time pickers; the tapped view decides which tab
     * opens first. Set builds both times, shows them in the screen labels and stores them in
     * session and preferences when they form a valid range.
     */
    public void rides_intervals_dates_onClick(View view){

        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.rides_TimePickerDialogTheme);
        builder.setCancelable(true);
        builder.setView(R.layout.rides_intervals_datepicker);
        builder.setPositiveButton(getString(R.string.msg_set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The pickers are looked up on the dialog because they belong to its own layout,
                // not the activity's.
                DatePicker dp1 = (DatePicker) (((AlertDialog)dialog).findViewById(R.id.rides_DatePickerBegin));
                TimePicker tp1 = (TimePicker) (((AlertDialog)dialog).findViewById(R.id.rides_TimePickerBegin));

                DatePicker dp2 = (DatePicker) (((AlertDialog)dialog).findViewById(R.id.rides_DatePickerEnd));
                TimePicker tp2 = (TimePicker) (((AlertDialog)dialog).findViewById(R.id.rides_TimePickerEnd));

                int h1 = 0,m1 = 0, h2 = 0, m2 = 0;

                // Android M added getHour and getMinute; older versions only have getCurrentHour
                // and getCurrentMinute.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    h1 = tp1.getHour();
                    m1 = tp1.getMinute();
                    h2 = tp2.getHour();
                    m2 = tp2.getMinute();
                } else{
                    h1 = tp1.getCurrentHour();
                    m1 = tp1.getCurrentMinute();
                    h2 = tp2.getCurrentHour();
                    m2 = tp2.getCurrentMinute();
                }

                Calendar calendar = Calendar.getInstance();
                // Calendar.getInstance holds the current milliseconds and set() keeps them, so t1
                // and t2 carry leftover milliseconds until they are cut to seconds.
                calendar.set(dp1.getYear(),dp1.getMonth(),dp1.getDayOfMonth(),h1,m1,0);

                long t1 = calendar.getTimeInMillis();

                calendar.set(dp2.getYear(),dp2.getMonth(),dp2.getDayOfMonth(),h2,m2,0);

                long t2 = calendar.getTimeInMillis();

                // The labels show the picked values before validation, even for a range that is
                // then rejected.
                TextView dateLabel = (TextView) rides_intervals_activity.this.findViewById(R.id.rides_intervals_beginning);
                dateLabel.setText(DateFormat.format("EEEE d MMM yyyy HH:mm", t1).toString());

                dateLabel = (TextView) rides_intervals_activity.this.findViewById(R.id.rides_intervals_end);
                dateLabel.setText(DateFormat.format("EEEE d MMM yyyy HH:mm", t2).toString());

                // Only a valid range is written to session and preferences; a rejected one leaves
                // the session times as they were.
                if(isValidRange(t1,t2)){


                    // Cut to whole seconds, e.g. 1234567 ms becomes 1234000.
                    session.beginTime = (long)(t1 / 1000) * 1000;
                    session.endTime = (long)(t2 / 1000) * 1000;

                    TerminalUtils.saveTimeRange(rides_intervals_activity.this,session);
                }



            }
        });
        builder.setNegativeButton(getString(R.string.msg_cancel),null);
        AlertDialog dialog = builder.create();

        // The dialog is shown first because its layout views are only created when it is shown,
        // and the lookups below need them.
        dialog.show();

        // Both tab toggles share one ToggleCheckListener behaviour.
        ToggleButton t1 = (ToggleButton) dialog.findViewById(R.id.rides_time_beginButton);
        ToggleButton t2 = (ToggleButton) dialog.findViewById(R.id.rides_time_endButton);

        t1.setOnCheckedChangeListener(new ToggleCheckListener());
        t2.setOnCheckedChangeListener(new ToggleCheckListener());

        DatePicker dp1 = (DatePicker)dialog.findViewById(R.id.rides_DatePickerBegin);
        TimePicker tp1 = (TimePicker)dialog.findViewById(R.id.rides_TimePickerBegin);

        DatePicker dp2 = (DatePicker)dialog.findViewById(R.id.rides_DatePickerEnd);
        TimePicker tp2 = (TimePicker)dialog.findViewById(R.id.rides_TimePickerEnd);

        tp1.setIs24HourView(true);
        tp2.setIs24HourView(true);

        // The pickers start from the session times, or from the current time when a stored time is
        // 0.
        if(dp1 != null && tp1 != null && dp2 != null && tp2 != null) {

            Calendar c1 = Calendar.getInstance();
            Calendar c2 = Calendar.getInstance();

            tp1.setIs24HourView(true);
            tp2.setIs24HourView(true);

            // c1 and c2 stay at the current time for any session value of 0.
            if(session.beginTime != 0)  c1.setTimeInMillis(session.beginTime);
            if(session.endTime != 0) c2.setTimeInMillis(session.endTime);

            // dateChangedListener keeps the header label updated as either date picker changes.
            dp1.init(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH), dateChangedListener);
            dp2.init(c2.get(Calendar.YEAR), c2.get(Calendar.MONTH), c2.get(Calendar.DAY_OF_MONTH), dateChangedListener);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tp1.setHour(c1.get(Calendar.HOUR_OF_DAY));
                tp1.setMinute(c1.get(Calendar.MINUTE));
                tp2.setHour(c2.get(Calendar.HOUR_OF_DAY));
                tp2.setMinute(c2.get(Calendar.MINUTE));
            } else {
                tp1.setCurrentHour(c1.get(Calendar.HOUR_OF_DAY));
                tp1.setCurrentMinute(c1.get(Calendar.MINUTE));
                tp2.setCurrentHour(c2.get(Calendar.HOUR_OF_DAY));
                tp2.setCurrentMinute(c2.get(Calendar.MINUTE));
            }

        }

        View v1 = dialog.findViewById(R.id.calBegin);
        View v2 = dialog.findViewById(R.id.calEnd);

        // A tap on the begin button opens the begin tab; any other view opens the end tab.
        updateTimeTabs(v1,v2,t1,t2,view.getId(),R.id.rides_intervals_beginning_b);

        TypedValue colorAccent = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorAccent,colorAccent,true);

        // The Set button takes the theme's colorAccent and Cancel takes a color resource.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(colorAccent.data);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this,R.color.kolor_KlawiszUsun));

        Calendar calendar = Calendar.getInstance();

        // The header label starts with the date of the picker on the tab that opened, at midnight.
        if(view.getId() == R.id.rides_intervals_beginning_b)
            calendar.set(dp1.getYear(),dp1.getMonth(),dp1.getDayOfMonth(),0,0,0);
        else
            calendar.set(dp2.getYear(),dp2.getMonth(),dp2.getDayOfMonth(),0,0,0);

        // Same format as dateChangedListener uses for later changes.
        TextView dateLabel = (TextView) dialog.findViewById(R.id.calDateTxt);
        dateLabel.setText(DateFormat.format("EEEE d MMMM yyyy", calendar.getTime().getTime()).toString());
    }

    /**
     * Turns the selected preset into beginTime and endTime, cuts both to whole seconds and starts
     * RidesLoadTask with the global settings. A label that matches no preset leaves both times at
     * their earlier values, from the Intent or an earlier run.
     */
    public void rides_intervals_onClick(View view){

        // The label at the stored spinner position picks the branch below.
        String item = getTimeRangeLabel(session.selectedRange);
        Calendar c = Calendar.getInstance();
        // The Calendar starts at today's midnight; its milliseconds field is not cleared and is
        // removed by the cut to whole seconds.
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.set(Calendar.HOUR_OF_DAY,0);
        c.set(Calendar.MINUTE,0);
        c.set(Calendar.SECOND,0);


        // Today runs from midnight to now.
        if (item.equals(getString(R.string.rides_tr_today))) {

            beginTime = c.getTimeInMillis();
            endTime = System.currentTimeMillis();

        } else if (item.equals(getString(R.string.rides_tr_yesterday))) {

            // Yesterday runs from 00:00 to 23:59:00. Example: on a Tuesday it covers Monday 00:00
            // to Monday 23:59.
            c.add(Calendar.DATE,-1);
            beginTime = c.getTimeInMillis();
            c.set(Calendar.HOUR_OF_DAY,23);
            c.set(Calendar.MINUTE,59);
            endTime = c.getTimeInMillis();

        } else if(item.equals(getString(R.string.rides_tr_last7Days))){

            // Seven days back, then six forward, so today is left out. Example: on the 10th the
            // range is the 3rd 00:00 to the 9th 23:59.
            c.add(Calendar.DATE,-7);
            beginTime = c.getTimeInMillis();
            c.add(Calendar.DATE,6);
            c.set(Calendar.HOUR_OF_DAY,23);
            c.set(Calendar.MINUTE,59);
            endTime = c.getTimeInMillis();

        }else if(item.equals(getString(R.string.rides_tr_customRange))) {

            // The stored custom range is checked again on each load, and an invalid one stops here
            // without downloading.
            if (!isValidRange(session.beginTime,session.endTime)) return;

            TerminalUtils.saveTimeRange(this,session);

            beginTime = session.beginTime;
            endTime = session.endTime;

        }

        //Strip last 3 digits
        beginTime = (long)(beginTime / 1000) * 1000;
        endTime = (long)(endTime / 1000) * 1000;

        // The global settings are passed as the task's only argument.
        new RidesLoadTask().execute(new TerminalConstants.TerminalSettings[]{TerminalConstants.settings});
    }

    /**
     * Reads the vehicle and range from the Intent, restores the range options from preferences,
     * and sets up the toolbar, switches and spinner.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        setContentView(R.layout.rides_intervals_activity);

        // -1 and 0 are the defaults when an extra is missing.
        vehicleSn = getIntent().getIntExtra("snPojazdu",-1);
        vehicleName = getIntent().getStringExtra("nazwa");
        beginTime = getIntent().getLongExtra("czasOd",0);
        endTime = getIntent().getLongExtra("czasDo",0);

        // Drops any point list left from an earlier load before this screen builds a new one.
        rides_map_activity.points = null;

        Toolbar toolbar = (Toolbar)findViewById(R.id.rides_toolbar);
        setSupportActionBar(toolbar);

        // The action bar's own title is cleared so only the custom toolbar title shows.
        getDelegate().getSupportActionBar().setTitle("");

        TextView toolbarTitle = (TextView)toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.specify_time_range));

        if(vehicleName != null){
            ((TextView)toolbar.findViewById(R.id.toolbar_customsubtitle)).setText(vehicleName);
            ((TextView)findViewById(R.id.rides_driver_selected)).setText(vehicleName);
        }

        Button buttonBack = (Button)toolbar.findViewById(R.id.toolbar_button);
        buttonBack.setText(getString(R.string.btn_back));
        buttonBack.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        onBackPressed();
                    }
                });

        // A new RangeOptions is filled from preferences in the two blocks below.
        session = new TerminalConstants.RangeOptions();

        if(session != null && this != null){
            // The option keys are read with defaults of false and 0.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            session.fastRouteEnabled = prefs.getBoolean("fastRouteEnabled",false);
            session.fullAnalysisEnabled = prefs.getBoolean("fullAnaliseEnabled",false);
            // The stored spinner position may be past the end of the array; that case is reset
            // further down.
            session.selectedRange = prefs.getInt("timeRangesSelected",0);

        }
        if(session != null && this != null){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            session.beginTime = prefs.getLong("beginTime",0L);
            session.endTime = prefs.getLong("endTime",0L);

        }



        SwitchCompat fastRouteSwitch = (SwitchCompat)findViewById(R.id.rides_fastRouteSwitch);
        SwitchCompat fullAnaliseSwitch = (SwitchCompat)findViewById(R.id.rides_fullAnaliseSwitch);
        fastRouteSwitch.setOnCheckedChangeListener(this);
        fullAnaliseSwitch.setOnCheckedChangeListener(this);

        // && binds tighter than ||, so this tests for both flags off or both on. In either case
        // fast route is set on and the options are saved; for example both off become fast route
        // on and full analysis off.
        if(!session.fastRouteEnabled && !session.fullAnalysisEnabled || session.fastRouteEnabled && session.fullAnalysisEnabled){
            session.fastRouteEnabled = true;
            TerminalUtils.saveRangeOptions(this, session);
        }

        fastRouteSwitch.setChecked(session.fastRouteEnabled);
        fullAnaliseSwitch.setChecked(session.fullAnalysisEnabled);

        Spinner spinner = (Spinner)findViewById(R.id.rides_spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Each selection, by the user or by setSelection below, stores and saves the
                // position.
                session.selectedRange = position;
                TerminalUtils.saveRangeOptions(rides_intervals_activity.this, session);

                showCustomRangeDates(position);

                // Animates only on a real change of visibility, so picking the custom range again
                // while the dates show does nothing.
                View datesView = findViewById(R.id.rides_intervals_dates);
                if(getTimeRangeLabel(position).equals(getString(R.string.rides_tr_customRange))) {
                    if(datesView.getVisibility() != View.VISIBLE) expandView(datesView);
                }
                else if(datesView.getVisibility() == View.VISIBLE) collapseView(datesView);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.rides_time_ranges,android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);

        // An out-of-range stored position is replaced by the first entry and saved.
        if (session.selectedRange >= getResources().getStringArray(R.array.rides_time_ranges).length) {

            spinner.setSelection(0);
            session.selectedRange = 0;
            TerminalUtils.saveRangeOptions(this, session);

        }else{
            spinner.setSelection(session.selectedRange);
        }

        // The first visibility is set without animation; later changes go through expandView and
        // collapseView.
        View datesView = findViewById(R.id.rides_intervals_dates);
        if(getTimeRangeLabel(session.selectedRange).equals(getString(R.string.rides_tr_customRange))) datesView.setVisibility(View.VISIBLE);
        else datesView.setVisibility(View.GONE);

    }

    @Override
    public void onBackPressed(){
        // The zoom animations match those used when the map screen opens.
        finish();
        overridePendingTransition(R.animator.zoom_in, R.animator.zoom_out);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Whichever switch changes, full analysis ends up on and fast route off, with both
        // switches set to match and the options saved. A setChecked that changes a switch fires
        // this listener again; that nested call finds both switches already in their final states,
        // so it fires nothing more.
        session.fullAnalysisEnabled = true;
        session.fastRouteEnabled = false;
        ((SwitchCompat)findViewById(R.id.rides_fullAnaliseSwitch)).setChecked(true);
        ((SwitchCompat)findViewById(R.id.rides_fastRouteSwitch)).setChecked(false);
        TerminalUtils.saveRangeOptions(this, session);
    }

    public void selectDriver_OnClick(View view){

        String title = getString(R.string.rides_menu_trip_animation);

        // Nothing opens when page1_activity has no vehicle list.
        if(page1_activity.vehicleItems == null || page1_activity.vehicleItems.size() == 0) return;

        // The 2 passed here is the request code checked in onActivityResult.
        TerminalUtils.startCarsSearchActivity(this,page1_activity.vehicleItems, null,2,title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == 2)
            if(resultCode == RESULT_OK && data != null){
                // The returned id is -1 when the extra is missing, and a missing extraData2 ends
                // the handling below.
                int idPojazdu = data.getIntExtra("idPojazdu",-1);
                String extraData2 = data.getStringExtra("extraData2");

                if(page1_activity.vehicleItems == null || page1_activity.vehicleItems.size() == 0 || extraData2 == null) return;

                int index = -1;
                // The item whose rank equals the returned id gives its level as the new vehicle
                // serial number; the first match wins.
                for(MapModels.MapItem i : page1_activity.vehicleItems) {
                    if (i.rank == idPojazdu) {
                        index = i.level;
                        break;
                    }
                }

                // When no item matches, the vehicle stays as it was.
                if(index != -1){
                    vehicleSn = index;
                    vehicleName = extraData2;
                    ((TextView) findViewById(R.id.rides_driver_selected)).setText(vehicleName);
                }
            }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is removed on pause to match its registration in onResume, so the busy
        // dialog only reacts while the screen is in front.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(busyReceiver);

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Listens for the action that fetchEvents and the TerminalUtils busy broadcasts use.
        LocalBroadcastManager.getInstance(this).registerReceiver(busyReceiver, new IntentFilter("busyOffReceiver"));

    }

    /**
     * Static wrappers give same-package code access to the private animation methods.
     */
    static void showRangeView(rides_intervals_activity activity, View view) {
        activity.expandView(view);
    }

    static void hideRangeView(rides_intervals_activity activity, View view) {
        activity.collapseView(view);
    }

    /**
     * Same-package access to showCustomRangeDates for a given spinner position.
     */
    static void applySelection(rides_intervals_activity activity, int position) {
        activity.showCustomRangeDates(position);
    }

}
