package com.renrovel.mobterminal;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Looks up the address of a ride position off the UI thread and posts one message to the handler:
 * what=1 with the address under "revgeo", or what=0 when no address was found. arg1 carries the
 * kind of request and obj the summary row it is for.
 */
final class AddressLookupThread extends Thread {
    final rides_map_activity activity;
    final double latitude;
    final double longitude;
    final Handler handler;
    final int kind;
    final Integer row;

    AddressLookupThread(rides_map_activity activity, double latitude, double longitude, Handler handler, int kind, Integer row) {
        this.activity = activity;
        this.latitude = latitude;
        this.longitude = longitude;
        this.handler = handler;
        this.kind = kind;
        this.row = row;
    }

    // The message is sent also when the lookup fails, so the waiting view is always released.
    @Override
    public final void run() {
        // The message starts as what=0 with arg1=kind and obj=row, and only a found address
        // switches it to 1. A failed or empty lookup therefore still reaches the handler with the
        // same kind and row.
        Message msg = Message.obtain(this.handler, 0, this.kind, 0, this.row);
        Geocoder gcd = new Geocoder(this.activity.getApplicationContext(), Locale.getDefault());
        try {
            // Asks for at most one match; only its first address line is shown.
            List<Address> addresses = gcd.getFromLocation(this.latitude, this.longitude, 1);
            // A null or empty list leaves what at 0 and attaches no data bundle.
            if (addresses != null && addresses.size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putString("revgeo", addresses.get(0).getAddressLine(0));
                msg.setData(bundle);
                msg.what = 1;
            }
        } catch (IOException e) {
            // An IOException is only logged, and the what=0 message below is still sent.
            FileLogger.writeLog("(getFromLocation) ", e);
        }
        msg.sendToTarget();
    }
}
