/*
 * Looks up a search address with the platform Geocoder and posts the result to a handler as a
 * message with what set to 1. The activity supplies only the application context for the Geocoder.
 * Every exit path builds the same Bundle, with keys geoLatLon, CountryName, Locality, Thoroughfare
 * and szukanyAdres. A null geoLatLon therefore marks a lookup that found nothing or failed with an
 * IOException.
 */
package com.renrovel.mobterminal;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

final class GeocodeThread extends Thread {
    final page1_activity activity;
    final Handler handler;
    final String searchAddress;

    GeocodeThread(page1_activity p, String searchAddress, Handler handler) {
        this.activity = p;
        this.searchAddress = searchAddress;
        this.handler = handler;
    }

    // The result is always reported to the handler, also when the lookup fails.
    @Override
    public final void run() {
        // These start as null so the early-exit and error paths send the same keys, with null for
        // whatever was not filled in.
        double[] geoLatLon = null;
        String country = null;
        String locality = null;
        String thoroughfare = null;
        Geocoder gcd = new Geocoder(this.activity.getApplicationContext(), Locale.getDefault());
        try {
            // Asks for at most one match; only the first entry is read.
            List<Address> addresses = gcd.getFromLocationName(this.searchAddress, 1);
            // When there is no match, the null values and the searched address are reported and
            // the thread stops.
            if (addresses == null || addresses.size() <= 0) {
                Message msg = Message.obtain();
                msg.setTarget(this.handler);
                msg.what = 1;
                Bundle bundle = new Bundle();
                bundle.putDoubleArray("geoLatLon", geoLatLon);
                bundle.putString("CountryName", country);
                bundle.putString("Locality", locality);
                bundle.putString("Thoroughfare", thoroughfare);
                bundle.putString("szukanyAdres", this.searchAddress);
                msg.setData(bundle);
                msg.sendToTarget();
                return;
            }
            // A two-element array holding latitude first, then longitude.
            geoLatLon = new double[]{addresses.get(0).getLatitude(), addresses.get(0).getLongitude()};
            country = addresses.get(0).getCountryName();
            locality = addresses.get(0).getLocality();
            thoroughfare = addresses.get(0).getThoroughfare();
            Message msg2 = Message.obtain();
            msg2.setTarget(this.handler);
            msg2.what = 1;
            Bundle bundle = new Bundle();
            bundle.putDoubleArray("geoLatLon", geoLatLon);
            bundle.putString("CountryName", country);
            bundle.putString("Locality", locality);
            bundle.putString("Thoroughfare", thoroughfare);
            bundle.putString("szukanyAdres", this.searchAddress);
            msg2.setData(bundle);
            msg2.sendToTarget();
        } catch (IOException e) {
            try {
                // An IOException can only come from the lookup, before any field is set, so it is
                // logged and reported like a miss and not rethrown.
                FileLogger.writeLog("(getLocationFromAddress) ", e);
                Message msg3 = Message.obtain();
                msg3.setTarget(this.handler);
                msg3.what = 1;
                Bundle bundle2 = new Bundle();
                bundle2.putDoubleArray("geoLatLon", geoLatLon);
                bundle2.putString("CountryName", country);
                bundle2.putString("Locality", locality);
                bundle2.putString("Thoroughfare", thoroughfare);
                bundle2.putString("szukanyAdres", this.searchAddress);
                msg3.setData(bundle2);
                msg3.sendToTarget();
            } catch (Throwable th) {
                // If logging or sending fails, a report is still attempted before the error is
                // rethrown.
                Message msg4 = Message.obtain();
                msg4.setTarget(this.handler);
                msg4.what = 1;
                Bundle bundle1 = new Bundle();
                bundle1.putDoubleArray("geoLatLon", geoLatLon);
                bundle1.putString("CountryName", country);
                bundle1.putString("Locality", locality);
                bundle1.putString("Thoroughfare", thoroughfare);
                bundle1.putString("szukanyAdres", this.searchAddress);
                msg4.setData(bundle1);
                msg4.sendToTarget();
                throw th;
            }
        } catch (Throwable th) {
            // Any other error, including one raised after the fields were filled, reports whatever
            // was gathered so far. The error is then rethrown, so the thread ends with it.
            Message msg5 = Message.obtain();
            msg5.setTarget(this.handler);
            msg5.what = 1;
            Bundle bundle3 = new Bundle();
            bundle3.putDoubleArray("geoLatLon", geoLatLon);
            bundle3.putString("CountryName", country);
            bundle3.putString("Locality", locality);
            bundle3.putString("Thoroughfare", thoroughfare);
            bundle3.putString("szukanyAdres", this.searchAddress);
            msg5.setData(bundle3);
            msg5.sendToTarget();
            throw th;
        }
    }
}
