/*
 * Provides the static helpers of a vehicle-tracking terminal: tagged-text exchanges with an HTTP
 * server, parsing of that text and of binary and hex blocks into map models, time formatting,
 * preference storage, and progress-dialog and broadcast plumbing. Most server calls run
 * fetchTerminalXml for the network and session checks, open a POST with createPostConnection, and
 * post IDSESJI and ROZKAZ tags. A 201 reply triggers a new login; a 200 body is inflated and cut
 * into blocks with extractTaggedLines. Shared state lives in TerminalConstants, chiefly the global
 * settings with session id, URL, port and version, plus the port offset and area sync markers.
 * initLookupTable must fill the length table before P7HEX fields are read.
 */
package com.renrovel.mobterminal;

import android.app.Activity;
import android.graphics.Rect;
import com.google.android.gms.maps.model.LatLng;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import org.json.JSONObject;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import at.grabner.circleprogress.CircleProgressView;
import com.google.android.gms.maps.model.LatLng;
import java.util.List;
import java.util.TimeZone;
import pl.com.ekotrade.mobterminal.R;

import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import android.support.v4.content.ContextCompat;
import pl.com.ekotrade.mobterminal.R;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import at.grabner.circleprogress.CircleProgressView;
import at.grabner.circleprogress.TextMode;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import android.support.v4.content.LocalBroadcastManager;
import pl.com.ekotrade.mobterminal.R;

import android.app.Activity;
import android.content.Context;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import pl.com.ekotrade.mobterminal.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;
import org.json.JSONObject;

import com.google.android.gms.maps.GoogleMap;
import java.util.Iterator;

import android.app.Activity;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import pl.com.ekotrade.mobterminal.R;

import android.app.Activity;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Random;
import pl.com.ekotrade.mobterminal.R;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Random;
import pl.com.ekotrade.mobterminal.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.renrovel.mobterminal.TerminalConstants.PacketHeader;
import com.renrovel.mobterminal.TerminalConstants.TerminalSettings;

/**
 * Final and made of static members only, with no instance fields, so every piece of shared state
 * these helpers touch is held in TerminalConstants or in the objects passed in.
 */
public final class TerminalUtils {

    // ------------------- MAPA -------------------

    public static void clearRoute(MapModels.PolylineRoute polylineRoute) {
        if (polylineRoute.polyline != null) {
            polylineRoute.polyline.remove();
            polylineRoute.polyline = null;
        }
        if (polylineRoute.points != null)
            polylineRoute.points.clear();
    }

    /**
     * Packs each pair of hex characters into one value in outNibbles. An odd trailing character is
     * ignored, and outNibbles must hold at least hexText.length() / 2 entries. Example: "1Azz3F"
     * gives 26, 26, 63. A bad first pair yields 0, the holder's initial value. hexDigitValue
     * returns 20 for a non-hex character, and the low digit is read only when the high one is
     * valid.
     */
    private static void parseHexInto(String hexText, int[] outNibbles) {

        final int count = hexText.length() / 2;
        // An invalid hex pair repeats the last valid value
        final BoxHolders.Single<Integer> value = new BoxHolders.Single<>(0);
        for (int mi = 0; mi < count; ++mi) {
            final int hi = hexDigitValue(hexText.charAt(mi * 2));
            if (hi != 20) {
                final int lo = hexDigitValue(hexText.charAt(mi * 2 + 1));
                if (lo != 20)
                    value.value = hi << 4 | lo;
            }
            outNibbles[mi] = value.value;
        }
    }

    /**
     * Returns false only for null arguments or a failed fetch. When the file marker has caught up
     * with the server marker, it returns true at once with no network work. sendCurrentEvents
     * raises areasServerSync from the LastSynObszary tag, and that is what makes this method fetch
     * again.
     */
    public static boolean loadPolygonAreas(Activity parent, List<MapModels.PolygonArea> areas) {
        if (parent == null || areas == null)
            return false;
        // The areas are fetched only when areasServerSync has moved past areasFileSync. The marker
        // advances only after a successful save, so a failed write causes another fetch on the
        // next call.
        if (TerminalConstants.areasServerSync > TerminalConstants.areasFileSync) {
            final BoxHolders.Single<String> value = new BoxHolders.Single<>("");
            // postCommandXml covers the network check, the session check and the re-login on 201;
            // its false result stands for any of these failures.
            if (postCommandXml(parent, "PobierzObszaryMobile", null, value)) {
                // The reply is kept as obszary.xml in a folder named after the settings hostname
                // under the app files directory, so each account keeps its own copy;
                // copyRecordFields derives that hostname with formatEndpoint.
                final String dir = parent.getFilesDir().toString().concat("/").concat(TerminalConstants.settings.hostname);
                synchronized (Collections.synchronizedList(areas)) {
                    if (saveTextToFile(dir, "obszary.xml", value.value))
                        TerminalConstants.areasFileSync = TerminalConstants.areasServerSync;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Text that Double.parseDouble rejects yields 0.0 rather than an exception, so a malformed
     * coordinate tag becomes 0 instead of aborting the parse.
     */
    private static double parseDoubleOrZero(String text) {
        double result = 0.0;
        try {
            result = Double.parseDouble(text);
        } catch (NumberFormatException ignored) {
        }
        return result;
    }

    /**
     * Reads eight bytes at offset as a little-endian IEEE 754 double. A null array, or fewer than
     * eight bytes left, yields 0.0, which readOleDateMillis treats as no date.
     */
    private static double readLittleEndianDouble(byte[] data, int offset) {

        if (data == null || offset + 8 > data.length)
            return 0.0;
        final ByteBuffer buffer = ByteBuffer.wrap(data, offset, 8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getDouble();
    }

    /**
     * Maps one hex character of either case to 0..15. Any other character maps to 20, a value no
     * real digit can take, which parseHexInto and decodeNibbles test for.
     */
    private static int hexDigitValue(char c) {

        switch (c) {
            case '0':
                return 0;
            case '1':
                return 1;
            case '2':
                return 2;
            case '3':
                return 3;
            case '4':
                return 4;
            case '5':
                return 5;
            case '6':
                return 6;
            case '7':
                return 7;
            case '8':
                return 8;
            case '9':
                return 9;
            case 'A':
            case 'a':
                return 10;
            case 'B':
            case 'b':
                return 11;
            case 'C':
            case 'c':
                return 12;
            case 'D':
            case 'd':
                return 13;
            case 'E':
            case 'e':
                return 14;
            case 'F':
            case 'f':
                return 15;
            default:
                return 20;
        }
    }

    /**
     * Multiplies by the stored screen density and adds 0.5 before truncating, which rounds
     * positive results to the nearest integer: 11 at density 1.5 gives 16.5 + 0.5 = 17.
     */
    public static int scaleForFont(int px) {

        return (int) (px * TerminalConstants.density + 0.5f);
    }

    /**
     * Looks up the byte length of a field code in the table that initLookupTable fills. Code 0 and
     * codes above 73 give 0, which the scanners treat as an unknown code and stop at.
     */
    private static int readFieldLength(int index, int[] table) {
        return index > 0 && index <= 0x49 ? table[index] : 0;
    }

    /**
     * Tries three field codes in turn and returns the value stored after the first one present in
     * positionTable. Protocol version 2 uses codes 73, 36 and 34; any other version uses 72, 35
     * and 33. With the initLookupTable lengths, the first code carries 4 bytes and the other two
     * carry 2 bytes each. A result of 0 means either that none was found or that the field held 0.
     */
    public static int findLookupValue(int protocolVersion, int[] positionTable, int[] table) {

        final int primaryIndex;
        final int fallbackIndex;
        final int finalFallbackIndex;
        if (protocolVersion == 2) {
            primaryIndex = 0x49;
            fallbackIndex = 0x24;
            finalFallbackIndex = 0x22;
        } else {
            primaryIndex = 0x48;
            fallbackIndex = 0x23;
            finalFallbackIndex = 0x21;
        }
        int result = findFieldOffset(positionTable, primaryIndex, table);
        if (result == 0)
            result = findFieldOffset(positionTable, fallbackIndex, table);
        if (result == 0)
            result = findFieldOffset(positionTable, finalFallbackIndex, table);
        // Up to here result is an index into positionTable; readFieldValue replaces it with the
        // big-endian value stored after that code.
        if (result != 0)
            result = readFieldValue(positionTable, result, table);
        return result;
    }

    /**
     * Reads the top edge, in pixels, of the decor view's visible display frame; this is the space
     * above the window content.
     */
    public static int statusBarHeight(Activity activity) {

        final Rect r = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        return r.top;
    }

    /**
     * Converts atan2 of the latitude and longitude differences (start minus end) to degrees by
     * multiplying with 180/pi, shifts by 90 and folds the result into the range 0..360. Example: a
     * latitude difference of 0 and a longitude difference of -1 give atan2 = 180, beta = 90 and a
     * result of 360 - 90 = 270.
     */
    public static int computeBearing(LatLng start, LatLng end) {

        final double beta = Math.atan2(start.latitude - end.latitude, start.longitude - end.longitude) * 57.29577951308232 - 90.0;
        return (int) (beta < 0.0 ? -beta : 360.0 - beta);
    }

    /**
     * Returns defaultValue for any text Integer.parseInt rejects, such as "abc", an empty string
     * or "3000000000", which exceeds the int range.
     */
    private static int parseIntOrDefault(String text, int defaultValue) {

        int result = defaultValue;
        try {
            result = Integer.parseInt(text);
        } catch (NumberFormatException ignored) {
        }
        return result;
    }

    /**
     * Turns the reply to the second login step into a status code and fills sessionId and
     * refreshSeconds. It gives -1 for a null connection or a failure before the code is read, the
     * HTTP code itself when that is not 200, and -3 when reading a 200 body fails. It gives 201
     * for an empty body or one lacking IDSESJI or OKRESODSW, and 200 only when both tags are
     * found.
     */
    private static int parseConnectionResponse(HttpURLConnection connection,
                                               TerminalConstants.TerminalSettings settings) {

        int result = -1;
        if (connection != null)
            try {
                result = connection.getResponseCode();
                if (result == HttpURLConnection.HTTP_OK) {
                    result = -3;
                    final StringBuilder sb = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null)
                            sb.append(line + "\n");
                    }
                    if (sb.length() > 0) {
                        //region Wyodrębnianie danych
                        final String strResponse = sb.toString();
                        result = 201;
                        // Both fields are cleared before parsing, so a reply without the tags
                        // leaves no earlier session behind.
                        settings.sessionId = "";
                        settings.refreshSeconds = 0;
                        final BoxHolders.Single<String> res = new BoxHolders.Single<>("");

                        // getXmlTagValue resets res to empty on a miss, so sessionId becomes empty
                        // when IDSESJI is absent.
                        final boolean found = getXmlTagValue(strResponse, "IDSESJI", res);
                        settings.sessionId = res.value;
                        if (found) {
                            res.value = "";
                            if (getXmlTagValue(strResponse, "OKRESODSW", res)) {
                                result = 200;
                                // An unparsable OKRESODSW value falls back to 15 seconds; "30"
                                // gives 30.
                                settings.refreshSeconds = parseIntOrDefault(res.value, 15);
                            }
                        }
                        //endregion
                    } else if (sb.length() == 0)
                        result = 201;
                }
            } catch (IOException e) {
                FileLogger.writeLog("(WyodrebnijIDSesji) ", e);
            }
        return result;
    }

    /**
     * Returns defaultValue for a null object, a missing key or an explicit JSON null; otherwise
     * optInt also falls back to it when the value cannot be read as a number.
     */
    public static int optIntOrDefault(JSONObject object, String name, int defaultValue) {

        return object != null && !object.isNull(name) ? object.optInt(name, defaultValue) : defaultValue;
    }

    /**
     * Reads a little-endian 64-bit value; a null array or fewer than eight bytes left yields 0.
     */
    private static long readLong(byte[] data, int offset) {
        return data != null && offset + 8 <= data.length ?
                ByteBuffer.wrap(data, offset, 8).order(ByteOrder.LITTLE_ENDIAN).getLong() : 0L;
    }

    /**
     * Assembles a little-endian 32-bit int by hand. Only the top byte skips the 0xff mask, because
     * shifting it left by 24 discards any sign-extension bits. Example: the bytes 0x2C, 0x01, 0, 0
     * give 300.
     */
    private static int readInt(byte[] data, int offset) {
        return data != null && offset + 4 <= data.length ?
                data[offset + 3] << 24 | (data[offset + 2] & 0xff) << 16 |
                        (data[offset + 1] & 0xff) << 8 | data[offset + 0] & 0xff
                : 0;
    }

    /**
     * Walks codes as a sequence of field codes, each followed by that field's bytes, jumping
     * length + 1 entries per field. It returns the index of the first entry equal to targetCode, 0
     * on a code with no known length, and -1 for a null array or at the end. Example: for {9, 5,
     * 14, 1, 44} and target 14, code 9 has length 1, so i moves from 0 to 2, where 14 matches.
     */
    public static int scanTableCodes(int[] codes, int targetCode, int[] table) {

        if (codes != null) {
            int i = 0;
            while (i < codes.length) {
                if (codes[i] == targetCode)
                    return i;
                final int opcode = readFieldLength(codes[i], table);
                if (opcode == 0)
                    return 0;
                i += opcode + 1;
            }
            return -1;
        }
        return -1;
    }

    private static long parseLongOrZero(String text) {

        long result = 0L;
        try {
            result = Long.parseLong(text);
        } catch (NumberFormatException ignored) {
        }
        return result;
    }

    /**
     * A null string and a string the format cannot parse both yield the current time; only the
     * parse failure is logged.
     */
    public static long parseDateMillis(String stringValue, SimpleDateFormat format) {

        long result;
        if (stringValue == null)
            result = new Date().getTime();
        else
            try {
                result = format.parse(stringValue).getTime();
            } catch (ParseException e) {
                FileLogger.writeLog("(DT_SPackToData) ", e);
                result = new Date().getTime();
            }
        return result;
    }

    /**
     * Reads an OLE Automation date, a double count of days from that format's epoch, and converts
     * it to epoch milliseconds; 25569 is the number of days from the OLE epoch to the Unix epoch.
     * The current local zone offset is subtracted because the stored value is taken as local time.
     * Example: 25570.5 gives 1.5 days, which is 129 600 000 ms before the offset. A stored 0.0
     * means no date and returns 0.
     */
    private static long readOleDateMillis(byte[] data, int offset) {

        long result = 0;
        final double oaDateTime = readLittleEndianDouble(data, offset);
        if (oaDateTime != 0.0) {
            //region Conversion of OLE date to UTC
            result = (long) ((oaDateTime - 25569.0) * (86400d * 1000)) -
                    TimeZone.getDefault().getOffset(System.currentTimeMillis());
            //endregion
        }
        return result;
    }



	/**
	 * Dismisses the previous dialog when one is given. Then shows a new untitled, non-cancelable
	 * overlay with a transparent window background, the indeterminate spinner visible and the
	 * circular percentage view hidden. The caller keeps the returned dialog to dismiss it or to
	 * pass it to setProgressMode, setCircleProgressValue and setLoadingText. Returns null only
	 * when context is null.
	 */
	public static Dialog showProgressDialog(final Context context, final Dialog progressDlg, final String text) {
		if(context == null) return null;

		if(progressDlg != null) progressDlg.dismiss();

		final Dialog d = new Dialog(context);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE); // Make 'no title'
		d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		d.setContentView(R.layout.progressbar_overlay); // The 'loading...' layout
		d.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		d.setCancelable(false);
		d.setCanceledOnTouchOutside(false);
		d.show();

		final TextView txt = (TextView)d.findViewById(R.id.loadingPanelText); // Get the textview

		ProgressBar pb = (ProgressBar)d.findViewById(R.id.circle_progress);
		pb.setVisibility(View.VISIBLE);
		CircleProgressView cpv = (CircleProgressView)d.findViewById(R.id.circle_progress2);
		cpv.setVisibility(View.GONE);

		txt.setText(text);

		return d;
	}

	private static MapModels.RoutePoint parseRoutePoint(final List<String> lines) {
		final BoxHolders.Pair<String, String> tagAndValue = new BoxHolders.Pair<>("", "");
		int res = 0;
		final MapModels.RoutePoint rp = new MapModels.RoutePoint();
		double lat = 0.0D, lon = 0.0D;

		// Local time zone offset in seconds
		final long tzshift = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;

		for (final String l : lines) {
			if(!parseXmlTag(l, tagAndValue)) continue;

			switch(tagAndValue.first) {
				case "A":
					lat = (double)parseDoubleOrZero(tagAndValue.second) * 1.0E-6D;
					res |= 0x02;
					break;

				case "O":
					lon = (double)parseDoubleOrZero(tagAndValue.second) * 1.0E-6D;
					res |= 0x01;
					break;

				case "I":
					rp.y = parseIntOrDefault(tagAndValue.second, 0);
					break;

				case "T":
					rp.time = TerminalUtils.parseLongOrZero(tagAndValue.second);
					// Only positive times are shifted, from local time to UTC seconds; for a zone
					// two hours ahead, 7200 is subtracted. A missing or unparsable T stays 0 and
					// marks the point as unusable.
					if(rp.time > 0) rp.time -= tzshift;
					break;
			}
		}

		// Position is valid only when both latitude and longitude were read
		if (res == 3) {
			rp.latLng = new LatLng(lat, lon);
		}
		else {
			rp.time = 0;
		}

		return rp;
	}

	/**
	 * Builds one polygon area from the tag lines of one block; tags may come in any order and
	 * unknown ones are skipped. fill starts at -1 and stays there when ID is missing or
	 * unparsable. CL is ORed with 0x8f000000, so a CL of 0xFF0000 becomes 0x8FFF0000. Each P line
	 * adds one vertex, and a P value without exactly one comma is dropped.
	 */
	static MapModels.PolygonArea parseArea(final List<String> lines) {
		final BoxHolders.Pair<String, String> tagAndValue = new BoxHolders.Pair<>("", "");
		final MapModels.PolygonArea poly = new MapModels.PolygonArea();

		poly.fill = -1;
		for(final String l : lines) {
			if(!parseXmlTag(l, tagAndValue)) continue;

			switch(tagAndValue.first) {
				case "ID":
					poly.fill = parseIntOrDefault(tagAndValue.second, -1);
					break;

				case "N":
					poly.title = tagAndValue.second;
					break;

				case "CL":
					poly.id = parseIntOrDefault(tagAndValue.second, 0);
					poly.id |= 0x8f000000;
					break;

				case "K1":
					poly.snippet = tagAndValue.second;
					break;

				case "K2":
					poly.description = tagAndValue.second;
					break;

				case "K3":
					poly.key3 = tagAndValue.second;
					break;

				case "R1":
					poly.remark = tagAndValue.second;
					break;

				case "R2":
					poly.note = tagAndValue.second;
					break;

				case "P":
					// Vertex given as "longitude,latitude" in micro-degrees
					final String[] lonLat = tagAndValue.second.split(",");
					if(lonLat.length == 2) {
						// The two parts are swapped when the LatLng is built: "21012345,52229675"
						// becomes latitude 52.229675 and longitude 21.012345.
						poly.vertices.add(new LatLng(parseDoubleOrZero(lonLat[1]) * 1.0E-6D, parseDoubleOrZero(lonLat[0]) * 1.0E-6D));
					}
			}
		}

		return poly;
	}

	/**
	 * Matches ID against level, which fetchAvailableVehicles fills from the SN tag, and returns
	 * the first match; a null list or no match gives null.
	 */
	public static MapModels.MapItem findWaypointById(final int ID, final List<MapModels.MapItem> waypoints) {
		if(waypoints != null) {
			for(final MapModels.MapItem w : waypoints) {
				if(w.level == ID) return w;
			}
		}

		return null;
	}




    /**
     * Разбирает строки вида «ключ/значение» в структуру event.
     * Если значение VZ лежит в диапазоне 40…160, таймеры берутся из полей блока P7HEX,
     * иначе — из отдельных тегов TR1/TR2/TM1/TM2.
     *
     * @param lines     Строки с параметрами.
     * @param positions Таблица для поиска и чтения полей блока P7HEX.
     * @return Заполненная структура event.
     */
    private static MapModels.VehicleEvent parseViewPort(List<String> lines,
            int[] positions) {
        // Only the first line that carries a VZ tag counts. A missing or unparsable VZ gives 0,
        // which selects the tag-based branch below.
        var vzValue = new BoxHolders.Single<String>("");
        int vz = 0;
        for (int i = 0; i < lines.size(); i++) {
            if (getXmlTagValue(lines.get(i), "VZ", vzValue)) {
                vz = parseIntOrDefault(vzValue.value, 0);
                break;
            }
        }
        MapModels.VehicleEvent viewPort;
        // Both branches first set id and serialNumber to -1 and all seven presence flags to false,
        // so sendCurrentEvents can drop events whose ID or SN never arrived.
        if (vz >= 40 && vz <= 160) {
            var pair = new BoxHolders.Pair<String, String>("", "");
            viewPort = new MapModels.VehicleEvent();
            viewPort.id = -1;
            viewPort.serialNumber = -1;
            MapModels.Timers timers = viewPort.timers;
            timers.p7Field55Present = false;
            timers.p7Field54Present = false;
            timers.tm2Present = false;
            timers.tm1Present = false;
            timers.tr2Present = false;
            timers.tr1Present = false;
            timers.p7Field42Present = false;
            for (String line : lines) {
                if (parseXmlTag(line, pair)) {
                    switch (pair.first) {
                        case "ID" -> viewPort.id = parseIntOrDefault(pair.second, -1);
                        case "SN" -> viewPort.serialNumber = parseIntOrDefault(pair.second, -1);
                        case "LO" -> viewPort.longitude = parseDoubleOrZero(pair.second);
                        case "LA" -> viewPort.latitude = parseDoubleOrZero(pair.second);
                        // Negative readings for VV and the other clamped tags are stored as 0; IN,
                        // AX4 and IDD are stored as parsed.
                        case "VV" -> {
                            int value = parseIntOrDefault(pair.second, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.vv = value;
                        }
                        case "IN" -> viewPort.inParam = parseIntOrDefault(pair.second, 0);
                        case "VM" -> {
                            int value = parseIntOrDefault(pair.second, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.viewMode = value;
                        }
                        case "VR" -> {
                            int value = parseIntOrDefault(pair.second, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.vr = value;
                        }
                        // PAL values are divided by 10 with integer division before clamping: 125
                        // gives 12, while -15 gives -1, which then becomes 0.
                        case "PAL1" -> {
                            int value = parseIntOrDefault(pair.second, 0) / 10;
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.pal1 = value;
                        }
                        case "PAL2" -> {
                            int value = parseIntOrDefault(pair.second, 0) / 10;
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.pal2 = value;
                        }
                        case "PAL" -> {
                            int value = parseIntOrDefault(pair.second, 0) / 10;
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.pal = value;
                        }
                        case "LST" -> {
                            int value = parseIntOrDefault(pair.second, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            // LST is stored with the timers, not directly on the event.
                            viewPort.timers.lst = value;
                        }
                        case "VMV" -> {
                            int value = parseIntOrDefault(pair.second, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.vmv = value;
                        }
                        case "VRV" -> {
                            int value = parseIntOrDefault(pair.second, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.vrv = value;
                        }
                        case "OBR" -> {
                            int value = parseIntOrDefault(pair.second, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.obr = value;
                        }
                        case "LL" -> {
                            int value = parseIntOrDefault(pair.second, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.ll = value;
                        }
                        // PO packs two values: poLow takes bits 0..7, and in this branch poHigh
                        // takes bits 8..10, so 0x0F03 gives poLow 3 and poHigh 7.
                        case "PO" -> {
                            int value = parseIntOrDefault(pair.second, 0);
                            viewPort.poLow = value & 0xff;
                            viewPort.poHigh = value >> 8 & 7;
                        }
                        case "AX4" -> viewPort.ax4 = parseIntOrDefault(pair.second, 0);
                        // The hex text is decoded into p7Hex.data first, and each timer is then
                        // read by field code with positions as the length table. Codes 9, 10, 11
                        // and 12 feed tr1, tr2, tm1 and tm2; codes 54, 55 and 42 feed the three p7
                        // fields. A later P7HEX line in the same block repeats the whole decode
                        // and overwrites these values.
                        case "P7HEX" -> {
                            parseHexInto(pair.second, viewPort.p7Hex.data);
                            // каждое поле блока ищется по номеру; 0 — поле отсутствует
                            int offset9 = findFieldOffset(viewPort.p7Hex.data, 9, positions);
                            if (offset9 != 0) {
                                viewPort.timers.tr1 = readFieldValue(viewPort.p7Hex.data, offset9, positions);
                                viewPort.timers.tr1Present = true;
                            } else {
                                viewPort.timers.tr1 = 0;
                            }
                            int offset10 = findFieldOffset(viewPort.p7Hex.data, 10, positions);
                            if (offset10 != 0) {
                                viewPort.timers.tr2 = readFieldValue(viewPort.p7Hex.data, offset10, positions);
                                viewPort.timers.tr2Present = true;
                            } else {
                                viewPort.timers.tr2 = 0;
                            }
                            int offset11 = findFieldOffset(viewPort.p7Hex.data, 11, positions);
                            if (offset11 != 0) {
                                viewPort.timers.tm1 = readFieldValue(viewPort.p7Hex.data, offset11, positions);
                                viewPort.timers.tm1Present = true;
                            } else {
                                viewPort.timers.tm1 = 0;
                            }
                            int offset12 = findFieldOffset(viewPort.p7Hex.data, 12, positions);
                            if (offset12 != 0) {
                                viewPort.timers.tm2 = readFieldValue(viewPort.p7Hex.data, offset12, positions);
                                viewPort.timers.tm2Present = true;
                            } else {
                                viewPort.timers.tm2 = 0;
                            }
                            int offset54 = findFieldOffset(viewPort.p7Hex.data, 54, positions);
                            if (offset54 != 0) {
                                viewPort.timers.p7Field54 = readFieldValue(viewPort.p7Hex.data, offset54, positions);
                                viewPort.timers.p7Field54Present = true;
                            } else {
                                viewPort.timers.p7Field54 = 0;
                            }
                            int offset55 = findFieldOffset(viewPort.p7Hex.data, 55, positions);
                            if (offset55 != 0) {
                                viewPort.timers.p7Field55 = readFieldValue(viewPort.p7Hex.data, offset55, positions);
                                viewPort.timers.p7Field55Present = true;
                            } else {
                                viewPort.timers.p7Field55 = 0;
                            }
                            int offset42 = findFieldOffset(viewPort.p7Hex.data, 42, positions);
                            if (offset42 != 0) {
                                viewPort.timers.p7Field42 = readFieldValue(viewPort.p7Hex.data, offset42, positions);
                                viewPort.timers.p7Field42Present = true;
                            } else {
                                viewPort.timers.p7Field42 = 0;
                            }
                        }
                        case "IDD" -> viewPort.idd = parseIntOrDefault(pair.second, 0);
                        default -> {
                        }
                    }
                }
            }
        } else {
            // In this branch the timers come straight from the TR1, TR2, TM1 and TM2 tags and all
            // presence flags stay false; P7HEX is decoded into p7Hex.data, but no fields are
            // looked up in it.
            var pair = new BoxHolders.Pair<String, String>("", "");
            viewPort = new MapModels.VehicleEvent();
            viewPort.id = -1;
            viewPort.serialNumber = -1;
            MapModels.Timers timers = viewPort.timers;
            timers.p7Field55Present = false;
            timers.p7Field54Present = false;
            timers.tm2Present = false;
            timers.tm1Present = false;
            timers.tr2Present = false;
            timers.tr1Present = false;
            timers.p7Field42Present = false;
            for (String line : lines) {
                if (parseXmlTag(line, pair)) {
                    switch (pair.first) {
                        case "ID" -> viewPort.id = parseIntOrDefault(pair.second, -1);
                        case "SN" -> viewPort.serialNumber = parseIntOrDefault(pair.second, -1);
                        case "LO" -> viewPort.longitude = parseDoubleOrZero(pair.second);
                        case "LA" -> viewPort.latitude = parseDoubleOrZero(pair.second);
                        case "VV" -> {
                            int value = parseIntOrDefault(pair.second, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.vv = value;
                        }
                        case "IN" -> viewPort.inParam = parseIntOrDefault(pair.second, 0);
                        case "VM" -> {
                            int value = parseIntOrDefault(pair.second, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.viewMode = value;
                        }
                        case "VR" -> {
                            int value = parseIntOrDefault(pair.second, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.vr = value;
                        }
                        case "PAL1" -> {
                            int value = parseIntOrDefault(pair.second, 0) / 10;
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.pal1 = value;
                        }
                        case "PAL2" -> {
                            int value = parseIntOrDefault(pair.second, 0) / 10;
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.pal2 = value;
                        }
                        case "PAL" -> {
                            int value = parseIntOrDefault(pair.second, 0) / 10;
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.pal = value;
                        }
                        case "LST" -> {
                            int value = parseIntOrDefault(pair.second, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.timers.lst = value;
                        }
                        case "VMV" -> {
                            int value = parseIntOrDefault(pair.second, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.vmv = value;
                        }
                        case "VRV" -> {
                            int value = parseIntOrDefault(pair.second, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.vrv = value;
                        }
                        // Timer tags are stored unclamped, so negative values pass through; a
                        // missing tag leaves the field untouched.
                        case "TR1" -> viewPort.timers.tr1 = parseIntOrDefault(pair.second, 0);
                        case "TR2" -> viewPort.timers.tr2 = parseIntOrDefault(pair.second, 0);
                        case "TM1" -> viewPort.timers.tm1 = parseIntOrDefault(pair.second, 0);
                        case "TM2" -> viewPort.timers.tm2 = parseIntOrDefault(pair.second, 0);
                        case "OBR" -> {
                            int value = parseIntOrDefault(pair.second, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.obr = value;
                        }
                        case "LL" -> {
                            int value = parseIntOrDefault(pair.second, 0);
                            if (value < 0) {
                                value = 0;
                            }
                            viewPort.ll = value;
                        }
                        case "PO" -> {
                            int value = parseIntOrDefault(pair.second, 0);
                            viewPort.poLow = value & 0xff;
                            // Here poHigh keeps all of bits 8..15, so 0x0F03 gives poHigh 15.
                            viewPort.poHigh = value >> 8 & 0xff;
                        }
                        case "AX4" -> viewPort.ax4 = parseIntOrDefault(pair.second, 0);
                        case "P7HEX" -> parseHexInto(pair.second, viewPort.p7Hex.data);
                        case "IDD" -> viewPort.idd = parseIntOrDefault(pair.second, 0);
                        default -> {
                        }
                    }
                }
            }
        }
        // Fields that no line supplied keep the values set by the VehicleEvent constructor, apart from
        // id and serialNumber, which default to -1.
        return viewPort;
    }



    /**
     * Opens an HttpURLConnection to serverUrl, a colon, the port and endpoint, with a 6-second
     * connect timeout, a 60-second read timeout and JSON accepted. An empty action or a malformed
     * URL gives null. A non-empty accessToken is sent as the Content-Type header; sendMessage
     * passes application/json there.
     */
    public static HttpURLConnection createConnection(String action,
            TerminalSettings config,
            final String endpoint,
            String accessToken)
    {
        HttpURLConnection conn;

        try {
            if (action.isEmpty())
                return null;

            // A connection won't actually be established until
            // getInputStream(), getOutputStream(), or getResponseCode()
            URL destUrl = new URL(
                    config.serverUrl
                            .concat(":")
                            .concat(String.valueOf(config.port))
                            .concat(endpoint));

            // setFollowRedirects is a static switch on HttpURLConnection, so this turns off
            // automatic redirects for every connection in the process, not only this one.
            HttpURLConnection.setFollowRedirects(false);
            conn = (HttpURLConnection) destUrl.openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod(action);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setRequestProperty("Accept", "application/json");
            if (!accessToken.isEmpty()) {
                conn.setRequestProperty("Content-Type", accessToken);
            }
        } catch (MalformedURLException e) {
            FileLogger.writeLog("(utworzNaglowekHTTP_)" + action +
                    " ", e);
            return null;
        } catch (IOException e) {
            FileLogger.writeLog("(utworzNaglowekHTTP_)" + action +
                    " ", e);
            return null;
        }

        return conn;
    }

    /**
     * Reads every KONTO block of files/cfg/lic.cfg into a fresh settings record and returns the
     * list, which is empty when the file is missing, empty or unreadable. As a side effect it
     * copies one record into globalTerminalSettings: the last record whose keyAlias equals
     * licenseKeyAlias, or the first record when none matches or the alias is empty.
     * saveLicenseConfig writes this same format.
     */
    public static List<TerminalSettings> loadLicenses(Context ctx,
               TerminalSettings globalTerminalSettings,
               final String licenseKeyAlias)
    {
        String licFileName = ctx.getFilesDir().toString() + "/cfg/lic.cfg";
        boolean selMatched = false;
        List<TerminalSettings> resList = new ArrayList<>();
        File licConfig = new File(licFileName);

        if (licConfig.exists()) {
            try {
                FileReader fr = new FileReader(licConfig);
                BufferedReader textReader = new BufferedReader(fr);

                try {
                    String line;

                    List<String> lineList = new ArrayList<>();

                    while ((line = textReader.readLine()) != null)
                        lineList.add(line);

                    if (lineList.size() > 0) {
                        ArrayList<String> svcList = new ArrayList<>();
                        // The pair holds the start line of the search in first and the index of
                        // the closing line in second.
                        BoxHolders.Pair selectedHeaders =
                            new BoxHolders.Pair<>(0, 0);

                        while(true) {
                            if (!extractTaggedLines(lineList, "KONTO", svcList, selectedHeaders))
                                break;

                            TerminalSettings terminalSettings =
                                    new TerminalSettings();

                            terminalSettings.login = findTagContent(svcList,
                                    "LOGIN");
                            terminalSettings.password = findTagContent(svcList,
                                    "PASS");
                            // SERVER holds the version number; an unparsable value gives 0, which
                            // configureEndpoint later turns into 1.
                            terminalSettings.version = parseIntOrDefault(
                                    findTagContent(svcList, "SERVER"), 0);
                            terminalSettings.name =
                                    findTagContent(svcList, "LICNAME");
                            terminalSettings.keyAlias =
                                    findTagContent(svcList, "KLUCZLIC");

                            // Records from this file never carry connection data. host, useSsl and
                            // port are reset so that later code sees known defaults.
                            terminalSettings.serverUrl = "";
                            terminalSettings.useSsl = false;
                            terminalSettings.port = 0;

                            resList.add(terminalSettings);
                            if (!licenseKeyAlias.equals("") &&
                                    terminalSettings.keyAlias.equals(
                                            licenseKeyAlias))
                            {
                                selMatched = true;
                                copyRecordFields(globalTerminalSettings,
                                        terminalSettings);
                            }

                            // Moving first to the closing line makes the next search begin past
                            // this block; without it extractTaggedLines would return the same
                            // KONTO block forever.
                            selectedHeaders.first = selectedHeaders.second;
                        }
                        if (!selMatched && resList.size() > 0) {
                            copyRecordFields(globalTerminalSettings,
                                    resList.get(0));
                        }
                    }
                } finally {
                    // Closing the BufferedReader also closes the FileReader it wraps.
                    textReader.close();
                }
            } catch (FileNotFoundException e) {
                FileLogger.writeLog("(czytajLicencje) read config file open " +
                        "error", e);
            } catch (IOException e) {
                FileLogger.writeLog("(czytajLicencje) read config file IO " +
                        "exception", e);
            }
        }

        return resList;
    }

    /**
     * Stores in first the first header whose headerVersion equals majorVersion, and in second the
     * first one equal to minorVersion. The loop stops once both are found, or once the major one
     * is found when minorVersion is 0. Because of the else-if, equal major and minor versions fill
     * only first. Both slots stay null when nothing matches.
     */
    public static void selectMatches(int majorVersion, int minorVersion,
            BoxHolders.Pair<PacketHeader, PacketHeader>
                    selectedHeaders, List<PacketHeader> headerList)
    {
        selectedHeaders.first = null;
        selectedHeaders.second = null;

        for (PacketHeader header: headerList) {
            if (header.headerVersion == majorVersion &&
                    selectedHeaders.first == null) {
                selectedHeaders.first = header;
            } else if (header.headerVersion == minorVersion &&
                    selectedHeaders.second == null) {
                selectedHeaders.second = header;
            }
            if ((selectedHeaders.first != null &&
                    selectedHeaders.second != null) ||
                    (selectedHeaders.first != null && minorVersion == 0))
                break;
        }
    }

    /**
     * Sends the busy-off broadcast first, so any busy overlay is dropped. Then shows a dialog with
     * a coloured custom title view, the message followed by CRLF and one button labelled
     * headerTitle that only closes it. Like any dialog it must be shown from the UI thread;
     * showOnUiThread arranges that.
     */
    static void showAlert(final Activity a, final String txtTitle,
            final String message,
            final String headerTitle)
    {
        TerminalUtils.sendBusyOffBroadcast(a);

        final AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(a);

        TextView tv = new TextView(a);

        tv.setText(txtTitle);
        tv.setBackgroundColor(
                ContextCompat.getColor(a, R.color.color2));
        tv.setPadding(10, 10, 10, 10);
        tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(20);
        alertDialogBuilder.setCustomTitle(tv);

        alertDialogBuilder.setMessage(message.concat("\r\n"));
        alertDialogBuilder.setPositiveButton(headerTitle, null);

        AlertDialog dlg = alertDialogBuilder.create();

        dlg.setCanceledOnTouchOutside(false);
        dlg.setCancelable(true);
        dlg.show();
        // The message TextView exists only after show, so it is styled afterwards; its parent's
        // background is recoloured as well.
        TextView txtView =
                (TextView) dlg.findViewById(android.R.id.message);
        txtView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        txtView.setTextColor(
                ContextCompat.getColor(a, R.color.kolor_licencjeAlertMsg));
        ((View) txtView.getParent()).setBackgroundColor(
                ContextCompat.getColor(a, R.color.color1));
    }


    /**
     * Utility class for UI and Android helper methods.
     */

    public static void startCarsSearchActivity(Activity activity, List<MapModels.MapItem> list, MapModels.MapItem mapItem, int i, String str) {
        // Builds the search list from items whose loaded flag is false, colouring each one by
        // event.viewMode: 1 green, 3 red, 2 and 4 one shared colour value, anything else black.
        // The item whose rank equals mapItem.rank is marked selected, and a null mapItem selects
        // none. The list goes into the listaPojazdow extra; extraData is added only for request
        // code 2 with a non-null str.
        int color;
        Intent intent = new Intent(activity, (Class<?>) cars_search_activity.class);
        ArrayList<SummaryParcel> arrayList = new ArrayList<>();
        int selectedId = mapItem == null ? -1 : mapItem.rank;
        for (MapModels.MapItem vehicle : list) {
            if (!vehicle.loaded) {
                if (vehicle.event.viewMode == 1) {
                    color = Color.GREEN;
                } else if (vehicle.event.viewMode == 3) {
                    color = Color.RED;
                } else if (vehicle.event.viewMode == 2) {
                    color = -16763137;
                } else if (vehicle.event.viewMode == 4) {
                    color = -16763137;
                } else {
                    color = Color.BLACK;
                }
                arrayList.add(new SummaryParcel(vehicle.rank, vehicle.key, vehicle.address, color, selectedId == vehicle.rank, vehicle.unreadCount));
            }
        }
        // Entries with a non-empty sort key come first (ordered by it), the rest are ordered by name.
        Collections.sort(arrayList, new Comparator<SummaryParcel>() {
            @Override
            public final int compare(SummaryParcel first, SummaryParcel second) {
                return !first.description.equals("") && !second.description.equals("")
                        ? first.description.compareTo(second.description)
                        : first.description.equals("") && !second.description.equals("") ? 1
                        : !first.description.equals("") && second.description.equals("") ? -1
                        : first.label.compareTo(second.label);
            }
        });
        intent.putParcelableArrayListExtra("listaPojazdow", arrayList);
        if (i == 2 && str != null) {
            intent.putExtra("extraData", str);
        }
        // The chosen result returns to the calling activity's onActivityResult under request code
        // i.
        activity.startActivityForResult(intent, i);
        activity.overridePendingTransition(R.animator.zoom_in, R.animator.zoom_out);
    }

    /**
     * With z false it hides the keyboard using the window's root view token. With z true it
     * toggles the input method only when view is non-null. A null activity does nothing.
     */
    public static void toggleSoftKeyboard(Activity activity, boolean z, View view) {
        if (activity != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
            if (!z) {
                inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getRootView().getWindowToken(), 0);
            } else if (view != null) {
                inputMethodManager.toggleSoftInput(1, 0);
            }
        }
    }

    /**
     * Sets the current value of the circular view; its maximum comes from the last setProgressMode
     * call with a non-zero mode.
     */
    public static void setCircleProgressValue(Dialog dialog, float f) {
        if (dialog != null) {
            ((CircleProgressView) dialog.findViewById(R.id.circle_progress2)).setValue(f);
        }
    }

    /**
     * Mode 0 shows the indeterminate spinner and hides the circle. Any other mode does the
     * reverse: it sets the circle's maximum to f, resets it to 0 and shows a percent text with its
     * unit. 0 and 8 are the platform values of View.VISIBLE and View.GONE.
     */
    public static void setProgressMode(Dialog dialog, int i, float f) {
        if (dialog != null) {
            ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.circle_progress);
            CircleProgressView circleProgressView = (CircleProgressView) dialog.findViewById(R.id.circle_progress2);
            if (i == 0) {
                progressBar.setVisibility(0);
                circleProgressView.setVisibility(8);
                return;
            }
            progressBar.setVisibility(8);
            circleProgressView.setVisibility(0);
            circleProgressView.setMaxValue(f);
            circleProgressView.setValue(0.0f);
            circleProgressView.setTextMode(TextMode.PERCENT);
            circleProgressView.setUnitVisible(true);
        }
    }

    /**
     * Replaces the text under the spinner; a null dialog is ignored.
     */
    public static void setLoadingText(Dialog dialog, String str) {
        if (dialog != null) {
            ((TextView) dialog.findViewById(R.id.loadingPanelText)).setText(str);
        }
    }

    /**
     * Replaces whatever is in the menu_view container with fragment, using flip animations, and
     * pushes the change onto the back stack under the name fragment.toString(), so Back restores
     * the previous fragment. commit is asynchronous, so the new fragment may not yet be attached
     * when this returns.
     */
    public static void replaceFragmentWithBackStack(Fragment fragment, Activity activity) {
        if (activity != null) {
            FragmentTransaction beginTransaction = activity.getFragmentManager().beginTransaction();
            beginTransaction.setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out, R.animator.nothing, R.animator.out1);
            beginTransaction.addToBackStack(fragment.toString());
            beginTransaction.replace(R.id.menu_view, fragment);
            beginTransaction.commit();
        }
    }

    /**
     * All three busy broadcasts share the action busyOffReceiver and differ only in the message
     * extra: busyoff here, busyon with its text in msg, and busyprogress with a float in step.
     * LocalBroadcastManager keeps them within this process.
     */
    public static void sendBusyOffBroadcast(Context context) {
        if (context != null) {
            Intent intent = new Intent("busyOffReceiver");
            Bundle bundle = new Bundle();
            bundle.putString("message", "busyoff");
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Carries the progress value f in the step extra, under the message busyprogress.
     */
    public static void sendBusyProgressBroadcast(Context context, float f) {
        if (context != null) {
            Intent intent = new Intent("busyOffReceiver");
            Bundle bundle = new Bundle();
            bundle.putString("message", "busyprogress");
            bundle.putFloat("step", f);
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Stores the two route switches and the selected range index in the default preferences; apply
     * writes them asynchronously. Null arguments do nothing.
     */
    public static void saveRangeOptions(Context context, TerminalConstants.RangeOptions sessionOptions) {
        if (sessionOptions != null && context != null) {
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            edit.putBoolean("fastRouteEnabled", sessionOptions.fastRouteEnabled);
            edit.putBoolean("fullAnaliseEnabled", sessionOptions.fullAnalysisEnabled);
            edit.putInt("timeRangesSelected", sessionOptions.selectedRange);
            edit.apply();
        }
    }

    /**
     * Reads the trail preferences into trails. The defaults are 1, 10 and 12.
     */
    public static void loadTrailSettings(Context context, TerminalConstants.TrailSettings trails) {
        if (trails != null && context != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            // saveTrailSettings writes these same three keys, and trailLength sets the time window
            // used by fetchTrackSegments and pruneOldPoints.
            trails.trailLength = settings.getInt("mapa_sladyDlugosc", 1);
            trails.trailWidth = settings.getInt("mapa_sladyGrubosc", 10);
            trails.tailLength = settings.getInt("ogon_dlugosc", 12);
        }
    }

    /**
     * Carries the text to show in the msg extra, under the message busyon.
     */
    public static void sendBusyOnBroadcast(Context context, String str) {
        if (context != null) {
            Intent intent = new Intent("busyOffReceiver");
            Bundle bundle = new Bundle();
            bundle.putString("message", "busyon");
            bundle.putString("msg", str);
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * A null str selects the default preferences; otherwise str names a private preferences file.
     */
    public static void loadMapSettings(Context context, String str, TerminalConstants.MapViewSettings mapState) {
        if (mapState != null && context != null) {
            SharedPreferences defaultSharedPreferences;
            if (str != null) {
                defaultSharedPreferences = context.getSharedPreferences(str, 0);
            } else {
                defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            }
            mapState.mapType = defaultSharedPreferences.getInt("mapa_mapmode", 0);
            mapState.vehicleViewMode = defaultSharedPreferences.getInt("mapa_trybWidokuPojazdow", 3);
            mapState.areasMode = defaultSharedPreferences.getInt("mapa_obszary", 0);
            mapState.trailMode = defaultSharedPreferences.getInt("mapa_sladPojazdu", 0);
            // A stored 0 is also replaced with 3, so after a load with non-null arguments
            // vehicleViewMode is never 0. saveMapViewSettings writes the same keys, with the same
            // choice of file.
            if (mapState.vehicleViewMode == 0) {
                mapState.vehicleViewMode = 3;
            }
        }
    }

    /**
     * Writes each account as one KONTO block of tag lines, each ending in CRLF, to
     * files/cfg/lic.cfg, which loadLicenses reads back. A null or empty list removes the kluczlic
     * preference and deletes the file. str must be non-null; when it is non-empty it is stored as
     * kluczlic.
     */
    public static void saveLicenseConfig(Context context, String str, List<TerminalConstants.TerminalSettings> list) {
        List<TerminalConstants.TerminalSettings> arrayList = list == null ? new ArrayList<TerminalConstants.TerminalSettings>() : list;
        ArrayList<String> lines = new ArrayList<>();
        for (TerminalConstants.TerminalSettings account : arrayList) {
            lines.add("<KONTO>" + "\r\n");
            lines.add(wrapTag("LOGIN", account.login));
            lines.add(wrapTag("PASS", account.password));
            lines.add(wrapTag("SERVER", String.valueOf(account.version)));
            lines.add(wrapTag("LICNAME", account.name));
            lines.add(wrapTag("KLUCZLIC", account.keyAlias));
            lines.add("</KONTO>" + "\r\n");
        }
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (lines.size() == 0) {
            edit.remove("kluczlic");
            edit.apply();
        }
        // A non-empty key is stored even when the list is empty, so it overrides the removal just
        // above.
        if (!str.equals("")) {
            edit.putString("kluczlic", str);
            edit.apply();
        }
        // From here on str holds the cfg folder path, not the key.
        str = context.getFilesDir().toString() + "/cfg";
        File file = new File(str);
        if (!file.exists()) {
            // mkdir creates a single level, which is enough because getFilesDir creates the files
            // directory itself.
            file.mkdir();
        }
        if (file.exists() && file.isDirectory()) {
            File file2 = new File(str + "/lic.cfg");
            if (lines.size() == 0) {
                file2.delete();
                return;
            }
            try {
                // FileWriter replaces any existing file and writes with the platform default
                // charset.
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file2));
                try {
                    for (String line : lines) {
                        bufferedWriter.write(line);
                    }
                } finally {
                    bufferedWriter.close();
                }
            } catch (IOException e) {
                FileLogger.writeLog("(zapiszLicencje) save config file IO exception", e);
            }
        }
    }



    /**
     * Copies the account and connection fields from src to dst but leaves serverUrl and sessionId
     * untouched; hostname is rebuilt from src with formatEndpoint, not copied.
     */
    public static void copyRecordFields(TerminalConstants.TerminalSettings dst, TerminalConstants.TerminalSettings src) {
        dst.login = src.login;
        dst.password = src.password;
        dst.version = src.version;
        dst.port = src.port;
        dst.refreshSeconds = src.refreshSeconds;
        dst.useSsl = src.useSsl;
        dst.name = src.name;
        dst.keyAlias = src.keyAlias;
        dst.hostname = formatEndpoint(src);
    }

    // Combines each pair of characters into one value; a nibble value of 0x14 in either position yields 0.
    public static void decodeNibbles(String input, int[] output) {
        // 0x14 equals 20, the value hexDigitValue returns for a non-hex character. Example: "1Azz"
        // gives 26, then 0; unlike parseHexInto, a bad pair does not repeat the previous value. An
        // odd last character is ignored.
        int pairs = input.length() / 2;
        for (int i = 0; i < pairs; i++) {
            int high = hexDigitValue(input.charAt(i * 2));
            int value = 0;
            if (high != 0x14) {
                int low = hexDigitValue(input.charAt(i * 2 + 1));
                value = (low == 0x14) ? 0 : (high << 4) | low;
            }
            output[i] = value;
        }
    }

    /**
     * Removes each entry's marker from the map before emptying the list, so no marker stays drawn
     * without an entry that refers to it.
     */
    public static void clearAllItems(List<MapModels.MarkerEntry> items) {
        if (items != null) {
            for (MapModels.MarkerEntry entry : items) {
                if (entry.marker != null) {
                    entry.marker.remove();
                }
            }
            items.clear();
        }
    }

    private static void parseRecords(List<String> source, List<TerminalConstants.StateName> output,
                                     BoxHolders.Pair<Integer, Integer> position) {
        position.first = 0;
        ArrayList<String> item = new ArrayList<>();
        while (extractTaggedLines(source, "NAZWA", item, position)) {
            position.first = position.second;
            TerminalConstants.StateName record = new TerminalConstants.StateName();
            record.number = parseIntOrDefault(findTagContent(item, "NR"), 0);
            record.name = findTagContent(item, "SS");
            output.add(record);
        }
    }

    /**
     * Blends each of three values as 5% of the new reading plus 95% of the previous state: a value
     * of 20 with a state of 10 gives 10.5. output may be the same array as state, because each
     * slot is read before it is written.
     */
    public static void lowPassFilter(float[] values, float[] state, float[] output) {
        output[0] = (values[0] * 0.05f) + (state[0] * 0.95f);
        output[1] = (values[1] * 0.05f) + (state[1] * 0.95f);
        output[2] = (values[2] * 0.05f) + (state[2] * 0.95f);
    }

    /**
     * Fills byte lengths for field codes 1 to 73, the range readFieldLength accepts; table needs
     * at least 74 entries, and slot 0 is left alone. Most codes take 1, 2 or 4 bytes, and code 58
     * takes 21. Codes longer than 4 bytes, such as 37 with 6, can be skipped by the scanners, but
     * readFieldValue returns 0 for them.
     */
    public static void initLookupTable(int[] table) {
        table[1] = 1; table[2] = 2; table[3] = 3; table[4] = 4; table[5] = 1; table[7] = 1;
        table[6] = 2; table[8] = 1; table[9] = 1; table[10] = 1; table[11] = 1; table[12] = 1;
        table[54] = 1; table[55] = 1; table[13] = 1; table[14] = 2; table[15] = 2; table[16] = 2;
        table[17] = 2; table[18] = 2; table[19] = 4; table[70] = 4; table[20] = 4; table[21] = 4;
        table[22] = 2; table[23] = 2; table[24] = 2; table[25] = 2; table[26] = 2; table[27] = 2;
        table[28] = 2; table[29] = 2; table[30] = 2; table[31] = 1; table[32] = 1; table[33] = 2;
        table[34] = 2; table[35] = 2; table[36] = 2; table[72] = 4; table[73] = 4; table[37] = 6;
        table[38] = 4; table[39] = 5; table[40] = 1; table[41] = 1; table[42] = 1; table[43] = 1;
        table[44] = 4; table[45] = 4; table[46] = 4; table[47] = 4; table[48] = 4; table[49] = 4;
        table[50] = 4; table[51] = 4; table[52] = 1; table[53] = 3; table[56] = 6; table[57] = 2;
        table[58] = 21; table[59] = 2; table[60] = 3; table[61] = 3; table[62] = 3; table[63] = 1;
        table[64] = 2; table[65] = 2; table[66] = 2; table[67] = 6; table[68] = 6; table[69] = 2;
        table[71] = 1;
    }

    /**
     * Posts one message as JSON with the fields sn, dt and tr, with the session id appended to the
     * URL. A zero deviceId or timestamp, or a null or empty payload, returns false at once. Only a
     * 200 reply returns true. A 201 reply logs in again and refreshes the network text but still
     * returns false.
     */
    public static boolean sendMessage(Activity activity, int deviceId, long timestamp, String payload) {
        boolean result = false;

        if (activity != null && payload != null && !payload.isEmpty()
                && timestamp != 0 && deviceId != 0) {
            BoxHolders.Single responseBuffer = new BoxHolders.Single<>("");
            if (fetchTerminalXml(activity, responseBuffer)) {
                HttpURLConnection conn = createConnection("POST", TerminalConstants.settings,
                        "/atrax/KT/WyslijKomunikat&ids=".concat(TerminalConstants.settings.sessionId), "application/json");

                if (conn != null) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("sn", String.valueOf(deviceId));
                        // formatDate renders dt in the device's default time zone.
                        json.put("dt", formatDate(timestamp));
                        json.put("tr", payload);
                        try (OutputStream outputStream = conn.getOutputStream()) {
                            // getBytes uses the platform default charset, which is UTF-8 on
                            // Android.
                            outputStream.write(json.toString().getBytes());
                            outputStream.flush();
                        }

                        // getResponseCode completes the request and blocks until the reply status
                        // arrives.
                        int responseCode = conn.getResponseCode();
                        if (responseCode == 201) {
                            // Server asks for a new login before the message is accepted
                            if (loginToServer(activity, false)) {
                                isNetworkAvailable((Context) activity, responseBuffer);
                            }
                        } else if (responseCode == 200) {
                            result = true;
                        }
                    } catch (IOException e) {
                        FileLogger.writeLog("(TerminalXML_SendMessage) ", e);
                    } catch (JSONException e) {
                        FileLogger.writeLog("(TerminalXML_SendMessage:JSONObject parse) ", e);
                    }
                }
            }
        }
        return result;
    }


	/**
	 * Formats epoch milliseconds as yyyy-MM-dd HH:mm:ss in the default time zone; this is the form
	 * sent in OKRESOD, OKRESDO and dt.
	 */
	public static String formatDate(long timeMillis) {
		return DateFormat.format("yyyy-MM-dd HH:mm:ss", timeMillis).toString();
	}

	// Walks the entries from offset 16 up to table[0]; returns the index of the entry equal to target, or 0.
	private static int findFieldOffset(int[] table, int target, int[] data) {
		if (table == null) {
			return 0;
		}
		// table[0] holds the end index of the field area and must not exceed 169; fields start at
		// index 16. Each step skips a code and its bytes: the loop adds the length and then its
		// own ++. Example: with table[0] = 25, table[16] = 9 (length 1) and table[18] = 54, a
		// search for 54 moves from 16 to 18 and returns 18.
		if (table[0] <= 169) {
			for (int index = 16; index < table[0]; index++) {
				if (table[index] == target) {
					return index;
				}
				int length = readFieldLength(table[index], data);
				if (length == 0)
					return 0;
				index += length;
			}
			return 0;
		}
		return 0;
	}

	/**
	 * 24-hour clock, default time zone.
	 */
	public static String formatTimeOfDay(long timeMillis) {
		return DateFormat.format("HH:mm:ss", timeMillis).toString();
	}

	/**
	 * Twelve digits, two each for year, month, day, hour, minute and second, in the default time
	 * zone.
	 */
	public static String formatCompactDateTime(long timeMillis) {
		return DateFormat.format("yyMMddHHmmss", timeMillis).toString();
	}

	// Reads up to 4 bytes following table[index] as a big-endian value.
	public static int readFieldValue(int[] table, int index, int[] lengthTable) {
		int result = 0;
		if (table != null) {
			long value = 0L;
			// The length comes from the code at index. A code longer than 4 bytes, or one with no
			// known length, yields 0. Example: code 14 (2 bytes) followed by 0x01 and 0x2C yields
			// 300.
			int length = readFieldLength(table[index], lengthTable);
			if (length <= 4) {
				for (int i = 0; i < length; i++) {
					value = (value << 8) | table[index + i + 1];
				}
				result = (int) (0xFFFFFFFFFFFFFFFFL & value);
			}
		}
		return result;
	}

	/**
	 * Reads a little-endian double that counts days and returns whole seconds, truncated toward
	 * zero: 1.5 gives 129600.
	 */
	private static long readDaysAsSeconds(byte[] data, int index) {
	    double milliseconds = readLittleEndianDouble(data, index) * 86400000d;
	    return (long) (milliseconds / 1000);
	}

	/**
	 * Each unit is printed as its remainder once the total in that unit is non-zero, so smaller
	 * units show even when they are 0. 3 600 000 ms gives "1h 0m 0s", and 90 061 000 ms gives "1d
	 * 1h 1m 1s". Anything under one second gives "-".
	 */
	public static String formatDuration(long millis) {
		String result = "";
		long seconds = millis / 1000L;
		long minutes = millis / 1000L / 60L;
		long hours = minutes / 60L;
		long days = hours / 24L;

		if (days > 0L) {
			result = result.concat(String.valueOf(days)).concat("d");
		}
		if (hours > 0L) {
			result = result.concat(result.isEmpty() ? "" : " ").concat(String.valueOf(hours % 24L)).concat("h");
		}
		if (minutes > 0L) {
			result = result.concat(result.isEmpty() ? "" : " ").concat(String.valueOf(minutes % 60L)).concat("m");
		}
		if (seconds > 0L) {
			result = result.concat(result.isEmpty() ? "" : " ").concat(String.valueOf(seconds % 60L)).concat("s");
		}
		return result.isEmpty() ? "-" : result;
	}

	/**
	 * Hashes the string's default-charset bytes with MD5 and writes each byte as two characters
	 * from TerminalConstants.HEX_DIGITS, high nibble first, giving 32 characters. Null or empty
	 * input, or a missing MD5 provider, gives an empty string.
	 */
	private static String md5Hex(String value) {
		String hash = "";
		if ((value != null) && (!value.equals("")))
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.reset();
				digest.update(value.getBytes());
				byte[] hashBytes = digest.digest();
				char[] hexChars = new char[hashBytes.length * 2];
				for (int i = 0; i < hashBytes.length; i++) {
					int byteValue = hashBytes[i] & 255;
					hexChars[(i * 2)] = TerminalConstants.HEX_DIGITS[(byteValue >> 4)];
					hexChars[(i * 2 + 1)] = TerminalConstants.HEX_DIGITS[(byteValue & 0xF)];
				}
				hash = new String(hexChars);
			} catch (NoSuchAlgorithmException e) {
				FileLogger.writeLog("(md5_Hash) ", e);
			}
		return hash;
	}

	/**
	 * Shows the alert directly when already on the main looper and otherwise posts it with
	 * runOnUiThread, so it can be called from network threads; a null or finishing activity shows
	 * nothing.
	 */
	public static void showOnUiThread(final Activity activity, final String title, final String message, final String label) {
		if ((activity != null) && (!activity.isFinishing()))
			if (Looper.myLooper() == Looper.getMainLooper()) {
				showAlert(activity, title, message, label);
			} else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						TerminalUtils.showAlert(activity, title, message, label);
					}
				});
			}
	}

	/**
	 * Stores the resource entry names of the marker drawables in TerminalConstants so that other
	 * code can refer to icons by name. fetchAvailableVehicles copies iconDefault into each new
	 * item, so this should run before it.
	 */
	public static void cacheIconNames(Context context) {
		if (context != null) {
			TerminalConstants.iconDefault = context.getResources().getResourceEntryName(R.drawable.wskaznik);
			TerminalConstants.iconAngle0 = context.getResources().getResourceEntryName(R.drawable.wskaznik_akt_0);
			TerminalConstants.iconAngle45 = context.getResources().getResourceEntryName(R.drawable.wskaznik_akt_45);
			TerminalConstants.iconAngle90 = context.getResources().getResourceEntryName(R.drawable.wskaznik_akt_90);
			TerminalConstants.iconAngle135 = context.getResources().getResourceEntryName(R.drawable.wskaznik_akt_135);
			TerminalConstants.iconAngle180 = context.getResources().getResourceEntryName(R.drawable.wskaznik_akt_180);
			TerminalConstants.iconAngle225 = context.getResources().getResourceEntryName(R.drawable.wskaznik_akt_225);
			TerminalConstants.iconAngle270 = context.getResources().getResourceEntryName(R.drawable.wskaznik_akt_270);
			TerminalConstants.iconAngle315 = context.getResources().getResourceEntryName(R.drawable.wskaznik_akt_315);
			TerminalConstants.iconFailure = context.getResources().getResourceEntryName(R.drawable.wskaznik_awaria);
			TerminalConstants.iconStandby = context.getResources().getResourceEntryName(R.drawable.wskaznik_czuwanie);
			TerminalConstants.iconCluster = context.getResources().getResourceEntryName(R.drawable.wskaznik_klaster);
			TerminalConstants.iconSms = context.getResources().getResourceEntryName(R.drawable.wskaznik_sms);
			TerminalConstants.iconUnreadMark = context.getResources().getResourceEntryName(R.drawable.koperta_zamknieta_stroke);
			TerminalConstants.iconStop = context.getResources().getResourceEntryName(R.drawable.wskaznik_postoj);
			TerminalConstants.iconStopping = context.getResources().getResourceEntryName(R.drawable.wskaznik_zatrzymanie);
			TerminalConstants.iconStart = context.getResources().getResourceEntryName(R.drawable.wskaznik_start);
			TerminalConstants.iconFinish = context.getResources().getResourceEntryName(R.drawable.wskaznik_finish);
			TerminalConstants.iconRefuel = context.getResources().getResourceEntryName(R.drawable.wskaznik_tankowanie);
			TerminalConstants.iconLoss = context.getResources().getResourceEntryName(R.drawable.wskaznik_ubytek);
			TerminalConstants.iconAdBlueRefuel = context.getResources().getResourceEntryName(R.drawable.wskaznik_tankowanie_adblue);
			TerminalConstants.iconAdBlueLoss = context.getResources().getResourceEntryName(R.drawable.wskaznik_ubytek_adblue);
		}
	}

	/**
	 * Stores the range bounds as longs under beginTime and endTime; null arguments do nothing.
	 */
	public static void saveTimeRange(Context context, TerminalConstants.RangeOptions range) {
		if ((range != null) && (context != null)) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putLong("beginTime", range.beginTime);
			editor.putLong("endTime", range.endTime);
			editor.apply();
		}
	}

	/**
	 * Writes the three keys that loadTrailSettings reads back, with apply.
	 */
	public static void saveTrailSettings(Context context, TerminalConstants.TrailSettings settings) {
		if ((settings != null) && (context != null)) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putInt("mapa_sladyDlugosc", settings.trailLength);
			editor.putInt("mapa_sladyGrubosc", settings.trailWidth);
			editor.putInt("ogon_dlugosc", settings.tailLength);
			editor.apply();
		}
	}

	/**
	 * A non-null downloadedMapPath names a private preferences file; a null one selects the
	 * default preferences, matching loadMapSettings.
	 */
	public static void saveMapViewSettings(Context context, String downloadedMapPath, TerminalConstants.MapViewSettings mapSettings) {
		if ((mapSettings != null) && (context != null)) {
			SharedPreferences prefs = downloadedMapPath != null ? context.getSharedPreferences(downloadedMapPath, 0) : PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("mapa_mapmode", mapSettings.mapType);
			editor.putInt("mapa_trybWidokuPojazdow", mapSettings.vehicleViewMode);
			editor.putInt("mapa_obszary", mapSettings.areasMode);
			editor.putInt("mapa_sladPojazdu", mapSettings.trailMode);
			editor.apply();
		}
	}


    // Packet header parsing, time and duration formatting, tag extraction from text lines, and
    // HTTP connection setup.
    // Members declared in other parts and used here:
    //   readDaysAsSeconds(byte[] data, int offset)
    //   md5Hex(String text)
    //   private static int readInt(byte[] data, int offset)
    //   private static long readLong(byte[] data, int offset)
    //   private static byte[] readStreamBytes(InputStream stream)


	public static TerminalConstants.PacketHeader parseRecord(byte[] record) {
		// Decodes a fixed binary layout. Offset 0 holds a little-endian int version and offset 4 a
		// length byte for a UTF-8 label that starts at 5. Offset 116 holds the flags, 120 and 128
		// hold two longs, and five day-count doubles from 136 become seconds. Sixteen ints start
		// at 180, and the type sits at 224. The record must hold at least 5 + label length bytes;
		// later fields past its end read as 0.
		TerminalConstants.PacketHeader header = new TerminalConstants.PacketHeader();
		header.headerVersion = readInt(record, 0);
		int labelLength = record[4] & 0xFF;
		header.payloadLabel = labelLength <= 0 ? "" : new String(record, 5, labelLength, Charset.forName("UTF-8"));
		header.flags = readInt(record, 116);
		header.sourceAddress = readLong(record, 120);
		header.checksum = readLong(record, 128);
		header.packetLength = readDaysAsSeconds(record, 136);
		header.segmentStart = readDaysAsSeconds(record, 144);
		header.segmentEnd = readDaysAsSeconds(record, 152);
		header.ackNumber = readDaysAsSeconds(record, 160);
		header.windowSize = readDaysAsSeconds(record, 168);
		for (int i = 0; i < 16; i++) {
			header.headerWords[i] = readInt(record, 180 + i * 4);
		}
		header.packetType = readInt(record, 224);
		// Values of 1 second or less count as absent and are set to 0.
		header.packetLength = header.packetLength > 1L ? header.packetLength : 0L;
		header.segmentStart = header.segmentStart > 1L ? header.segmentStart : 0L;
		header.segmentEnd = header.segmentEnd > 1L ? header.segmentEnd : 0L;
		header.ackNumber = header.ackNumber > 1L ? header.ackNumber : 0L;
		// With flags 0, packetLength grows by the seconds elapsed since sourceAddress, read as
		// epoch milliseconds, and is clamped at 0. A windowSize above 32 400 seconds (540 × 60)
		// also clears the three segment fields.
		if (header.flags == 0) {
			header.packetLength += (System.currentTimeMillis() - header.sourceAddress) / 1000L;
			if (header.packetLength < 0L) {
				header.packetLength = 0L;
			}
			if (header.windowSize > 540L * 60L) {
				header.ackNumber = 0L;
				header.segmentEnd = 0L;
				header.segmentStart = 0L;
			}
		}
		return header;
	}

	/**
	 * Reads the whole stream into memory, inflates it as zlib data through InflaterOutputStream
	 * and returns the output buffer. Null input, a read failure or corrupt data gives null. The
	 * input stream itself is left open.
	 */
	public static ByteArrayOutputStream inflate(InputStream sourceStream) {
		if (sourceStream == null) {
			return null;
		}
		byte[] compressed = readStreamBytes(sourceStream);
		if (compressed == null) {
			return null;
		}
		ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
		Inflater decompressor = new Inflater();
		InflaterOutputStream inflater = new InflaterOutputStream(decompressed, decompressor);
		try {
			inflater.write(compressed);
			inflater.flush();
			inflater.close();
			return decompressed;
		} catch (IOException e) {
			FileLogger.writeLog("(decompress) ", e);
			return null;
		} finally {
			// close does not end an Inflater given to the stream's constructor, so it is ended
			// here on both paths.
			decompressor.end();
		}
	}

	/**
	 * Splits a minute count into days, hours and minutes and joins the non-zero parts with colons:
	 * 1505 gives "1d:1h:5m" and 1445 gives "1d:5m". Zero and negative counts give an empty string.
	 */
	public static String formatMinutes(int minutes) {
		if (minutes < 0) {
			return "";
		}
		int days = minutes / (60 * 24);
		minutes -= days * (60 * 24);
		int hours = minutes / 60;
		minutes -= hours * 60;
		String result = days > 0 ? "" + days + "d" : "";
		String hourText = hours > 0 ? "" + hours + "h" : "";
		String minuteText = minutes > 0 ? "" + minutes + "m" : "";
		if (hourText != "") {
			result = result != "" ? result + ":" + hourText : hourText;
		}
		if (minuteText != "") {
			result = result != "" ? result + ":" + minuteText : minuteText;
		}
		return result;
	}

	/**
	 * Works like formatDuration without seconds: 3 660 000 ms gives "1h 1m", and anything under
	 * one minute gives "-".
	 */
	public static String formatDurationMinutes(long milliseconds) {
		long minutes = milliseconds / 1000L / 60L;
		long hours = minutes / 60L;
		long days = hours / 24L;
		String result = "";
		if (days > 0L) {
			result = result + days + "d";
		}
		if (hours > 0L) {
			result = result + (result.isEmpty() ? "" : " ") + hours % 24L + "h";
		}
		if (minutes > 0L) {
			result = result + (result.isEmpty() ? "" : " ") + minutes % 60L + "m";
		}
		return result.isEmpty() ? "-" : result;
	}

	/**
	 * A hostname wins; otherwise an MD5 hex of login plus version stands in for it; otherwise the
	 * result is empty.
	 */
	public static String formatEndpoint(TerminalConstants.TerminalSettings response) {
		if (!response.hostname.equals("")) {
			return response.hostname;
		}
		if (!response.login.equals("")) {
			// Example: with an empty hostname, a login of "abc" and version 2, the text hashed is
			// "abc2".
			return md5Hex(response.login + response.version);
		}
		return "";
	}

	/**
	 * Returns the file's content decoded with the default charset, or an empty string for an empty
	 * path, a missing file or a read error; the whole file goes into one array sized by its
	 * length.
	 */
	public static String readTextFile(String path) {
		if (path.equals("")) {
			return "";
		}
		File file = new File(path);
		if (!file.exists()) {
			return "";
		}
		try {
			byte[] bytes = new byte[(int) file.length()];
			FileInputStream stream = new FileInputStream(file);
			try {
				stream.read(bytes);
			} finally {
				stream.close();
			}
			return new String(bytes);
		} catch (FileNotFoundException e) {
			FileLogger.writeLog("(readTextFromFile:fileNotFound) ", e);
		} catch (IOException e) {
			FileLogger.writeLog("(readTextFromFile:cannotReadFile) ", e);
		}
		return "";
	}

	/**
	 * Builds one CRLF-terminated tag line; a null value becomes an empty element such as
	 * <PASS></PASS>.
	 */
	private static String wrapTag(String tag, String value) {
		String content = value == null ? "" : value;
		return "<" + tag + ">" + content + "</" + tag + ">\r\n";
	}

	/**
	 * Finds the first line that holds both the opening and the closing tag and returns the text
	 * between them, or an empty string; a tag split across lines is not found.
	 */
	private static String findTagContent(List<String> lines, String tag) {
		int lineIndex = -1;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			if (line.indexOf("<" + tag + ">") == -1 || line.indexOf("</" + tag + ">") == -1) {
				continue;
			}
			lineIndex = i;
			break;
		}
		BoxHolders.Single<String> resultHolder = new BoxHolders.Single<>("");
		if (lineIndex >= 0 && getXmlTagValue(lines.get(lineIndex), tag, resultHolder)) {
			return resultHolder.value;
		}
		return "";
	}

	/**
	 * Same search as findTagContent, but starting at startIndex; sendCurrentEvents uses it to look
	 * for LastSynObszary only after the last event block.
	 */
	private static String findTagContentFrom(List<String> lines, String tag, int startIndex) {
		BoxHolders.Single<String> resultHolder = new BoxHolders.Single<>("");
		for (int i = startIndex; i < lines.size(); i++) {
			String line = lines.get(i);
			if (line.indexOf("<" + tag + ">") == -1 || line.indexOf("</" + tag + ">") == -1) {
				continue;
			}
			if (getXmlTagValue(line, tag, resultHolder)) {
				return resultHolder.value;
			}
		}
		return "";
	}

	/**
	 * Returns defaultValue for a null object, a missing key or an explicit JSON null.
	 */
	public static String optStringOrDefault(JSONObject json, String key, String defaultValue) {
		if (json == null || json.isNull(key)) {
			return defaultValue;
		}
		return json.optString(key, defaultValue);
	}

	/**
	 * Opens a POST connection to serverUrl and port, with no path. The connect timeout is 6000 ms
	 * (60 * 100) and the read timeout 60 s. Each request in this class opens a fresh connection,
	 * and the caller writes the body. Returns null when the URL is malformed or opening fails.
	 */
	public static HttpURLConnection createPostConnection(TerminalConstants.TerminalSettings response) {
		try {
			// port is appended after a colon, so the value is placed where a port number
			// goes in the URL.
			URL url = new URL(response.serverUrl.concat(":").concat(String.valueOf(response.port)));
			HttpURLConnection.setFollowRedirects(false);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(60 * 100);
			connection.setReadTimeout(60 * 1000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Connection", "keep-alive");
			// identity asks the server for no transport compression; postCommandXml still inflates
			// the body itself, so the compression is part of the payload.
			connection.setRequestProperty("Accept-Encoding", "identity");
			connection.setRequestProperty("Accept-Language", "");
			connection.setRequestProperty("Content-Type", "text/html");
			connection.setRequestProperty("Accept", "text/html, */*");
			return connection;
		} catch (MalformedURLException e) {
			FileLogger.writeLog("(utworzNaglowekHTTP) ", e);
		} catch (IOException e) {
			FileLogger.writeLog("(utworzNaglowekHTTP) ", e);
		}
		return null;
	}


    // Static helpers that set a Google map type, prune stale points from a route,
    // and configure server endpoints from terminal settings.


    public static void applyMapType(GoogleMap map, int mapType) {
        // Only mode 1 gives the hybrid map; 0 and every other value give the normal map.
        switch (mapType) {
            case 0: map.setMapType(GoogleMap.MAP_TYPE_NORMAL); break;
            case 1: map.setMapType(GoogleMap.MAP_TYPE_HYBRID); break;
            default: map.setMapType(GoogleMap.MAP_TYPE_NORMAL); break;
        }
    }

    /**
     * Removes old and duplicate points from the route and computes idle times.
     */
    public static void pruneOldPoints(MapModels.PolylineRoute route) {
        if (route == null) return;

        int multiplier = TerminalConstants.trailSettings.trailLength + 1;
        // Each step of multiplier adds half an hour: trailLength 0 gives 1, so 0*60 + 30 = 30
        // minutes; trailLength 1 gives 60 minutes; trailLength 2 gives 90 minutes.
        int timeMinutes = 60 * (multiplier / 2) + (30 * (multiplier % 2));
        int thresholdSeconds = timeMinutes * 60;

        // now is in seconds, like the point times that parseRoutePoint stores.
        long now = System.currentTimeMillis() / 1000L;
        MapModels.RoutePoint previous = null;
        MapModels.RoutePoint open = null;
        MapModels.RoutePoint currentPointer = null;

        // One iterator pass removes points in place. previous is updated only for kept points, so
        // a candidate duplicate is compared with the last point that survived.
        Iterator<MapModels.RoutePoint> iterator = route.points.iterator();

        while (iterator.hasNext()) {
            currentPointer = iterator.next();
            currentPointer.x = 0; // Reset idle duration

            // 1. Remove old points
            if (currentPointer.time < (now - thresholdSeconds)) {
                iterator.remove();
                continue;
            }

            // 2. Remove duplicates
            if (previous != null && (currentPointer.y & 1) == (previous.y & 1)) {
                if (currentPointer.latLng.latitude == previous.latLng.latitude &&
                        currentPointer.latLng.longitude == previous.latLng.longitude) {
                    iterator.remove();
                    continue;
                }
            }

            // 3. Calculate stops (Idle times)
            if ((currentPointer.y & 1) == 0) {
                if (open == null) open = currentPointer;
            } else {
                if (open != null) {
                    if (open.time < (now - thresholdSeconds)) {
                        open.x = (int) open.time - (int) now - thresholdSeconds;
                    } else {
                        open.x = (int)(currentPointer.time - open.time);
                    }
                    open = null;
                }
            }

            previous = currentPointer;
        }

        // A stop still open at the end is measured up to the last point the loop read.
        if (open != null && currentPointer != null) {
            if (open.time < (now - thresholdSeconds)) {
                open.x = (int) open.time - (int) now - thresholdSeconds;
            } else {
                open.x = (int)(currentPointer.time - open.time);
            }
        }
    }

    /**
     * Sets serverUrl and port from settings.version, settings.useSsl and offset; a version outside
     * 1..4 is first reset to 1. The variant switch tests a fixed literal, so variant is always 2
     * and mode is always SELECT. There every version and both SSL settings share one URL and port
     * 8090, so the port becomes 8090 + offset; offset 3 gives 8093.
     */
    public static void configureEndpoint(TerminalConstants.TerminalSettings settings, int offset) {
        if (settings.version <= 0 || settings.version > 4) {
            settings.version = 1;
        }

        // Resolve the build variant
        int variant = -1;
        switch ("charlie") {
            case "bravo":
                variant = 1;
                break;
            case "alpha":
                variant = 0;
                break;
            case "delta":
                variant = 3;
                break;
            case "charlie":
                variant = 2;
                break;
            default:
                break;
        }

        int mode;
        switch (variant) {
            case 0:
                mode = TerminalConstants.TerminalMode.INSERT;
                break;
            case 1:
                mode = TerminalConstants.TerminalMode.REPLACE;
                break;
            case 2:
                mode = TerminalConstants.TerminalMode.SELECT;
                break;
            case 3:
                mode = TerminalConstants.TerminalMode.SEARCH;
                break;
            default:
                mode = TerminalConstants.TerminalMode.NORMAL;
                break;
        }

        int plainPort3 = 0;
        int sslPort1, sslPort2, sslPort3, sslPort4;
        int plainPort1, plainPort2, plainPort4;

        String sslUrl1, sslUrl2, sslUrl3, sslUrl4;
        String plainUrl;

        // INSERT and SEARCH use per-version URLs and ports in the last branch. REPLACE and SELECT
        // each use one URL and port for all versions. Any other mode leaves the URLs empty and the
        // ports 0.
        if (mode != TerminalConstants.TerminalMode.INSERT && mode != TerminalConstants.TerminalMode.SEARCH) {
            if (mode == TerminalConstants.TerminalMode.REPLACE) {
                sslUrl4 = "http://203.0.113.10";
                sslPort1 = sslPort2 = sslPort3 = sslPort4 = 9090;
                plainUrl = "http://203.0.113.10";
                plainPort1 = plainPort2 = plainPort3 = plainPort4 = 9090;
                sslUrl3 = sslUrl2 = sslUrl1 = "http://203.0.113.10";
            } else if (mode == TerminalConstants.TerminalMode.SELECT) {
                sslUrl4 = "http://fleet.example";
                sslPort1 = sslPort2 = sslPort3 = sslPort4 = 8090;
                plainUrl = "http://fleet.example";
                plainPort1 = plainPort2 = plainPort3 = plainPort4 = 8090;
                sslUrl3 = sslUrl2 = sslUrl1 = "http://fleet.example";
            } else {
                // plainPort3 keeps its initial 0 in this branch.
                plainPort4 = sslPort4 = sslPort3 = sslPort2 = sslPort1 = 0;
                sslUrl4 = sslUrl3 = sslUrl2 = sslUrl1 = "";
                plainUrl = "";
                plainPort1 = plainPort2 = 0;
            }
        } else {
            sslUrl1 = "http://192.168.1.110";
            sslUrl2 = "http://192.168.1.170";
            sslUrl3 = "http://192.168.1.150";
            sslUrl4 = "http://192.168.1.91";
            sslPort1 = 8090;
            sslPort2 = sslPort3 = sslPort4 = 9080;
            plainUrl = "http://tracker.example";
            plainPort1 = 8090;
            plainPort2 = 9080;
            plainPort3 = 9070;
            plainPort4 = 9050;
        }

        // With SSL, both the URL and the port offset depend on version. Without it, only the port
        // offset depends on version and the URL is always plainUrl.
        if (settings.useSsl) {
            // serverUrl is set before the switch, so the default case, which only sets the port,
            // still has the version-1 URL.
            settings.serverUrl = sslUrl1;
            switch (settings.version) {
                case 1:
                    // port is the port chosen for this mode and version plus the offset.
                    settings.port = sslPort1 + offset;
                    settings.serverUrl = sslUrl1;
                    break;
                case 2:
                    settings.port = sslPort2 + offset;
                    settings.serverUrl = sslUrl2;
                    break;
                case 3:
                    settings.port = sslPort3 + offset;
                    settings.serverUrl = sslUrl3;
                    break;
                case 4:
                    settings.port = sslPort4 + offset;
                    settings.serverUrl = sslUrl4;
                    break;
                default:
                    settings.port = sslPort1 + offset;
            }
        } else {
            settings.serverUrl = plainUrl;
            switch (settings.version) {
                case 1:
                    settings.port = plainPort1 + offset;
                    break;
                case 2:
                    settings.port = plainPort2 + offset;
                    break;
                case 3:
                    settings.port = plainPort3 + offset;
                    break;
                case 4:
                    settings.port = plainPort4 + offset;
                    break;
                default:
                    settings.port = plainPort1 + offset;
            }
        }
    }


    /**
     * Zbiór metod statycznych pomocniczych do obsługi programu Mobile Terminal.
     */


    /**
     * Metoda pobierająca z serwera ślady pojazdu i wypełniająca nimi listę punktów przebiegu.
     *
     * @param context     Activity, z którego wywołano tę metodę
     * @param idSamochodu identyfikator pojazdu
     * @param routeData   adres obiektu, w którym tworzony będzie zestaw punktów przebiegu
     * @return <b>true</b> - sukces, <b>false</b> - błąd
     */
    public static boolean fetchTrackSegments(final Activity context, int idSamochodu,
                                             MapModels.PolylineRoute routeData) {
        boolean result = false;

        if (context == null)
            return false;

        if (routeData != null && idSamochodu != -1) {
            BoxHolders.Single sBuffer = new BoxHolders.Single<>("");

            long currentTime = System.currentTimeMillis();
            long periodFrom;
            // The window is trailLength + 1 half hours: a trailLength of 3 gives 4 half hours, or
            // 2 hours, which is 7200 seconds. trailStart keeps the start of the window in seconds.
            long halfHoursAvailable = (TerminalConstants.trailSettings.trailLength + 1);
            long hoursAvailable = (halfHoursAvailable / 2);

            long periodStart = (hoursAvailable * 60 * 60) + ((halfHoursAvailable % 2) * 30 * 60);
            TerminalConstants.trailSettings.trailStart = (currentTime / 1000) - periodStart;

            periodFrom = currentTime - (periodStart * 1000);

            // The request asks for the vehicle's points between the start of the window and now,
            // both formatted in local time, with NMINUT and NMETR sent as 0.
            if (TerminalUtils.postCommandXml(context, "PobierzSladyMobile",
                    "".concat("<ID>" + String.valueOf(idSamochodu) + "</ID>")
                            .concat("<OKRESOD>" + TerminalUtils.formatDate(periodFrom) +
                                    "</OKRESOD>")
                            .concat("<OKRESDO>" + TerminalUtils.formatDate(currentTime) +
                                    "</OKRESDO>")
                            .concat("<NMINUT>" + "0" + "</NMINUT>")
                            .concat("<NMETR>" + "0" + "</NMETR>"), sBuffer)) {
                // teraz zaktualizuj listę punktami przebiegu
                // Only this block is synchronized on the list, so the clear, the adds and the
                // pruning run as one step for anyone who also locks routeData.points.
                synchronized (routeData.points) {
                    String resultString = (String) sBuffer.value;
                    if (routeData == null || resultString.equals(""))
                        result = false;
                    else {
                        ArrayList<String> xmlArray = new ArrayList<>(Arrays.asList(resultString.
                                split("\r\n")));
                        ArrayList<String> xmlMarkers = new ArrayList<>();

                        BoxHolders.Pair<Integer, Integer> startPos =
                                new BoxHolders.Pair<>(0, 0);
                        MapModels.RoutePoint previousPoint = null;

                        // wyczyść poprzednią zawartość kolekcji punktów przebiegu
                        routeData.points.clear();

                        // Points that come back with time 0 lack a full position and are skipped.
                        // startPos.first moves to the block's closing line on every path;
                        // otherwise the same S block would be found again forever.
                        while (extractTaggedLines(xmlArray, "S", xmlMarkers, startPos)) {
                            // przetworz znaczniki z tablicy
                            MapModels.RoutePoint newPoint = parseRoutePoint(xmlMarkers);
                            if (newPoint.time != 0) {
                                // pomiń punkt o tym samym stanie i położeniu co poprzedni
                                if ((previousPoint != null) &&
                                        (newPoint.y & 0x01) == (previousPoint.y & 0x01) &&
                                        (newPoint.latLng.latitude == previousPoint.latLng.latitude
                                                && newPoint.latLng.longitude == previousPoint.latLng.longitude))
                                    startPos.first = startPos.second;
                                else {
                                    routeData.points.add(newPoint);
                                    previousPoint = newPoint;
                                    startPos.first = startPos.second;
                                }
                            }
                            else
                                startPos.first = startPos.second;
                        }
                        // prześledź zgromadzoną kolekcję punktów przebiegu
                        if (routeData.points.size() > 0) {
                            result = true;
                            pruneOldPoints(routeData);
                        }
                        else
                            result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Pobiera z serwera dane terminala zapisane jako XML i analizuje zawarte w nich tagi
     * T1..T6, interpretując je jako opisy termometrów pojazdu. Wyniki analizy zapisywane
     * są w przekazanym obiekcie stanu termometrów.
     *
     * @param context     Activity, z którego wywołano tę metodę
     * @param idSamochodu identyfikator pojazdu
     * @param state  obiekt stanu termometrów; gdy null, tworzony jest nowy
     * @return <b>true</b> jeśli pomyślnie przeskanowano dane, <b>false</b> w przypadku błędu
     */
    public static boolean fetchThermometerReadings(final Activity context,
                                                   int idSamochodu,
                                                   TerminalConstants.ThermometerState state) {

        boolean result = false;

        // A vehicle id of 0 is rejected here, whereas fetchTrackSegments rejects -1.
        if (context == null || idSamochodu == 0)
            return false;

        TerminalConstants.ThermometerState termometryPojazdu = state != null ? state :
                new TerminalConstants.ThermometerState();
        BoxHolders.Single sBuffer = new BoxHolders.Single<>("");

        if (!TerminalUtils.fetchTerminalXml(context, sBuffer))
            return false;

        HttpURLConnection conn = createPostConnection(TerminalConstants.settings);
        if (conn == null)
            return false;

        // The session id must already be set; fetchTerminalXml above logs in when it is empty.
        String request = "".concat("<IDSESJI>" + TerminalConstants.settings.sessionId + "</IDSESJI>").
                concat("<ROZKAZ>TermometryPojazdu</ROZKAZ>").
                concat("<SN>" + String.valueOf(idSamochodu) + "</SN>");

        // rozpocznij komunikację z serwerem
        try {
            try (OutputStream os = conn.getOutputStream()) {
                os.write(request.getBytes());
                os.flush();
            }
            int HttpResult = conn.getResponseCode();

            // A 201 reply means the session is no longer accepted. The code logs in again and
            // checks the network, but this call still returns false.
            if (HttpResult == HttpURLConnection.HTTP_CREATED) {
                // Błąd rejestracji - ponów rejestrację
                if (!TerminalUtils.loginToServer(context, false))
                    result = false;
                else {
                    if (!TerminalUtils.isNetworkAvailable(context, sBuffer))
                        result = false;
                    else
                        result = false;
                }
            } else if (HttpResult == HttpURLConnection.HTTP_OK) {
                // Należy pobrać dane z serwera
                StringBuilder sb = new StringBuilder();
                // Unlike postCommandXml, this reply is read as plain Cp1250 text and is not
                // inflated.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(
                        conn.getInputStream(), "Cp1250"))) {
                    String fileLine;
                    while ((fileLine = br.readLine()) != null)
                        sb.append(fileLine.concat("\n"));
                }

                if (sb.length() > 0) {
                    // Zeskanuj dane i zapisz opisy termometrów
                    String xmlString = sb.toString();

                    // loaded is set as soon as a non-empty reply arrives. Each of T1..T6 missing
                    // from the reply gets the temp_no_label string, because getXmlTagValue empties
                    // tagValue on every miss.
                    termometryPojazdu.loaded = true;

                    // domyślna nazwa termometru pustego
                    String termoDefaultName = context.getString(R.string.temp_no_label);
                    BoxHolders.Single tagValue = new BoxHolders.Single<>("");

                    if (TerminalUtils.getXmlTagValue(xmlString, "T1", tagValue))
                        termometryPojazdu.label1.value = (String) tagValue.value;
                    else
                        termometryPojazdu.label1.value = termoDefaultName;

                    if (TerminalUtils.getXmlTagValue(xmlString, "T2", tagValue))
                        termometryPojazdu.label2.value = (String) tagValue.value;
                    else
                        termometryPojazdu.label2.value = termoDefaultName;

                    if (TerminalUtils.getXmlTagValue(xmlString, "T3", tagValue))
                        termometryPojazdu.label3.value = (String) tagValue.value;
                    else
                        termometryPojazdu.label3.value = termoDefaultName;

                    if (TerminalUtils.getXmlTagValue(xmlString, "T4", tagValue))
                        termometryPojazdu.label4.value = (String) tagValue.value;
                    else
                        termometryPojazdu.label4.value = termoDefaultName;

                    if (TerminalUtils.getXmlTagValue(xmlString, "T5", tagValue))
                        termometryPojazdu.label5.value = (String) tagValue.value;
                    else
                        termometryPojazdu.label5.value = termoDefaultName;

                    if (TerminalUtils.getXmlTagValue(xmlString, "T6", tagValue))
                        termometryPojazdu.label6.value = (String) tagValue.value;
                    else
                        termometryPojazdu.label6.value = termoDefaultName;

                    result = true;
                }
            }
        } catch (IOException ex) {
            FileLogger.writeLog("(TerminalXML_OpisyTermometrow) ", ex);
        }
        return result;
    }


    /** Asks the server for the available vehicles; returns true when at least one was read into the list. */
    public static boolean fetchAvailableVehicles(Activity activity, List<MapModels.MapItem> vehicles) {
        if (activity == null || vehicles == null) { return false; }

        final BoxHolders.Single<String> responseBox = new BoxHolders.Single<>("");

        if (!fetchTerminalXml(activity, responseBox)) { return false; }

        HttpURLConnection connection = createPostConnection(TerminalConstants.settings);

        if (connection == null) { return false; }

        String request = "".concat("<IDSESJI>".concat(TerminalConstants.settings.sessionId).concat("</IDSESJI>"));

        final String commandHeader = "PobierzDostepnePojazdyMobile";

        request = request.concat("<ROZKAZ>" + commandHeader + "</ROZKAZ>");

        try {
            try (OutputStream outStream = connection.getOutputStream()) {
                outStream.write(request.getBytes()); outStream.flush();
            }

            final int responseCode = connection.getResponseCode();

            // A 201 reply triggers a new login and a network check, and the call then returns
            // false.
            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                if (loginToServer(activity, false)) {
                    isNetworkAvailable(activity, responseBox);
                }
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                // The body is zlib data. When inflate returns null, the list is left untouched and
                // the call returns false.
                try (ByteArrayOutputStream dekompBuf = inflate(connection.getInputStream())) {
                    if (dekompBuf != null) {
                        final String responseData = dekompBuf.toString("Cp1250");

                        dekompBuf.flush();

                        if (responseData != null && vehicles != null) {
                            // The list is cleared only after a body has been decoded, so a failed
                            // request keeps the previous vehicles.
                            vehicles.clear();

                            final List<String> lines = new ArrayList<>(Arrays.asList(responseData.split("\r\n")));
                            final List<String> tags = new ArrayList<>();
                            final BoxHolders.Pair<Integer, Integer> rangePair = new BoxHolders.Pair<>(0, 0);

                            // Each "PJ" block describes one vehicle; blocks without a valid SN or ID are skipped.
                            while (extractTaggedLines(lines, "PJ", tags, rangePair)) {
                                // SN goes to level and ID to rank; findWaypointById later searches
                                // by level, and sendCurrentEvents matches events by rank.
                                int level = parseIntOrDefault(findTagContent(tags, "SN"), -1);
                                int rank  = parseIntOrDefault(findTagContent(tags, "ID"), -1);

                                if (level != -1 && rank != -1) {
                                    final MapModels.MapItem vehicleInfo = new MapModels.MapItem(findTagContent(tags, "NZ"));

                                    vehicleInfo.level = level;
                                    vehicleInfo.rank = rank;
                                    vehicleInfo.address = findTagContent(tags, "RJ");

                                    level = parseIntOrDefault(findTagContent(tags, "KT3"), 0);

                                    // The byte cast keeps the low 8 bits, so 300 becomes 44.
                                    vehicleInfo.kind = (byte) level;

                                    level = parseIntOrDefault(findTagContent(tags, "KT3M"), 0);

                                    vehicleInfo.type = (byte) level;
                                    vehicleInfo.itemName = TerminalConstants.iconDefault;

                                    vehicles.add(vehicleInfo);
                                }

                                // Advancing first to the closing line lets the next call find the
                                // following PJ block; without it the loop would not end.
                                rangePair.first = rangePair.second;
                            }

                            if (vehicles.size() != 0) { return true; }

                        }
                    }
                }
            }
        } catch (IOException ex) {
            FileLogger.writeLog("(TerminalXML_PobierzDostepnePojazdy) ", ex);
        }

        return false;
    }

    /** Sends a command with optional extra XML and stores the decompressed reply in responseBox. */
    static boolean postCommandXml(Activity activity, String command, String data, final BoxHolders.Single<String> responseBox) {
        // It blocks on network I/O, and Android forbids network calls on the main thread, so
        // callers must run it elsewhere.
        if (activity == null) { return false; }
        // responseBox is emptied first, so every false return leaves it holding an empty string.
        responseBox.value = "";

        final BoxHolders.Single<String> statusBox = new BoxHolders.Single<>("");

        if (!fetchTerminalXml(activity, statusBox)) { return false; }

        HttpURLConnection connection = createPostConnection(TerminalConstants.settings);

        if (connection == null) { return false; }

        String request = "".concat("<IDSESJI>".concat(TerminalConstants.settings.sessionId).concat("</IDSESJI>"));

        request = request.concat("<ROZKAZ>".concat(command).concat("</ROZKAZ>"));

        // data is appended as is, so it must already be tag-formatted text.
        if (data != null) { request = request.concat(data); }

        try {
            try (OutputStream outStream = connection.getOutputStream()) {
                outStream.write(request.getBytes());
                outStream.flush();
            }

            int responseCode = connection.getResponseCode();

            // A 201 reply logs in again and puts the network description into statusBox, but the
            // command is not resent and false is returned.
            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                if (loginToServer(activity, false)) {
                    isNetworkAvailable(activity, statusBox);
                }
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                try (ByteArrayOutputStream dekompBuf = inflate(connection.getInputStream())) {
                    if (dekompBuf != null) {
                        // The inflated reply is decoded as Cp1250 before it is handed back.
                        responseBox.value = dekompBuf.toString("Cp1250");

                        dekompBuf.flush();

                        return true;
                    }
                }
            }
        } catch (IOException ex) {
            FileLogger.writeLog("(TerminalXML_PobierzSkompresowanyXML:".concat(command).concat(") "), ex);
        }

        return false;
    }

    /** Checks the connection and login state, then applies the current settings. */
    public static boolean fetchTerminalXml(Activity activity, BoxHolders.Single<String> notifyMsg) {
        // Returns true when the network is up and either a session id exists or a fresh login
        // succeeds; notifyMsg receives the network description whenever the check runs.
        if (activity == null) { return false; }

        if (isNetworkAvailable(activity, notifyMsg) &&
            (TerminalConstants.settings.sessionId.isEmpty() ? (loginToServer(activity, false)) : true)) {

            // configureEndpoint is applied again with the stored portOffset before each request,
            // so serverUrl and port match the version the server reported at login.
            configureEndpoint(TerminalConstants.settings, TerminalConstants.portOffset); return true;
        }

        return false;
    }



  /**
   * Pobiera z serwera aktualne zdarzenia i przypisuje je do pozycji
   *  z ekranu terminala.
   * @param ctx aktywnosc, z ktorej pobierane sa ustawienia
   * @param list pozycje z ekranu terminala
   * @return true, gdy choc jedno zdarzenie przypisano do pozycji
   */
  public static boolean sendCurrentEvents(
  final Activity ctx,
  final List<MapModels.MapItem> list,
  final List<MapModels.VehicleEvent> vpList,
  final List<TerminalConstants.StateName> errList,
  final int[] fromBox){
    boolean result=false;
    boolean computed=false;
    if(ctx != null && list != null){
      final BoxHolders.Single<String> xmldata=new BoxHolders.Single<>("");
      if(fetchTerminalXml(ctx,xmldata)){
        final HttpURLConnection con = createPostConnection(TerminalConstants.settings);

        if(con != null){
          // After ROZKAZ, three further flag tags are sent, each with the value 1.
          String payload=""
          .concat("<IDSESJI>"
          .concat(TerminalConstants.settings.sessionId)
          .concat("</IDSESJI>"))
          .concat("<ROZKAZ>PrzeslijAktualneZdarzeniaMobile</ROZKAZ>")
          .concat("<INTERPRETACJA_DANYCH>1</INTERPRETACJA_DANYCH>")
          .concat("<INTERPRETACJA_STANOW>1</INTERPRETACJA_STANOW>")
          .concat("<POMIARY07>1</POMIARY07>");
          try{
            try(
            final OutputStream os = con.getOutputStream()){
              os.write(payload.getBytes());
              os.flush();
            }
            int responseCode = con.getResponseCode();
            switch(responseCode){
              case HttpURLConnection.HTTP_CREATED:
                if(loginToServer(ctx,false)){
                  isNetworkAvailable(ctx,xmldata);
                }
                break;
              case HttpURLConnection.HTTP_OK:
                // The body is zlib-compressed and decoded as Cp1250; a null result from inflate
                // leaves the result false.
                final ByteArrayOutputStream bos = inflate(con.getInputStream());
                if(bos!=null){
                  String response = bos.toString("Cp1250");
                  bos.flush();bos.close();
                  // With an empty item list nothing is parsed, and vpList and errList keep their
                  // old content.
                  if(list.size() != 0){
                    vpList.clear(); //uaktualnienie jednostek
                    errList.clear();
                    final List<String> arr = new ArrayList<>(Arrays.asList(response.split(
                        "\r\n")));
                    final List<String> tmp = new ArrayList<>();

                    final BoxHolders.Pair<Integer,Integer> tagIndexes = new BoxHolders.Pair<>(0,0);

                    if(extractTaggedLines(arr,"NAZWY",tmp,tagIndexes) ) {
                      parseRecords(arr,errList,tagIndexes);
                    }

                    tagIndexes.first = tagIndexes.second;
                    tagIndexes.second= 0;

                    while(extractTaggedLines(arr,"ZDARZENIE",tmp,tagIndexes) ) {
                      // fromBox is the length table for the P7HEX fields, so initLookupTable must
                      // have filled it.
                      final MapModels.VehicleEvent vp = parseViewPort(tmp,fromBox);
                      // -1 oznacza brak wartosci
                      if(vp.id != -1 && vp.serialNumber != -1){
                        vpList.add(vp);
                      }
                      tagIndexes.first = tagIndexes.second;
                    }
                    final String lastSyn = findTagContentFrom(
                                            arr,"LastSynObszary",tagIndexes.first);
                    // LastSynObszary only ever raises areasServerSync. The new value is also
                    // committed synchronously to the prefs_DateTimeOfFile preferences under
                    // hostname_obszary.xml. loadPolygonAreas refetches the areas while this marker
                    // is ahead of areasFileSync.
                    if(!lastSyn.equals("")){
                      final long ret = parseLongOrZero(lastSyn);
                      if(ret>TerminalConstants.areasServerSync){
                        TerminalConstants.areasServerSync = ret;
                        final String filename = TerminalConstants.settings.hostname.concat("_").concat(
                                          "obszary.xml");
                        if(ctx != null){
                          final SharedPreferences prefs = ctx.getSharedPreferences(
                          "prefs_DateTimeOfFile",Context.MODE_PRIVATE);
                          prefs.edit().putLong(filename,ret).commit();
                        }
                      }
                    }
                    computed = vpList.size()>0;
                  }
                  // computed is true only when the item list was non-empty and at least one parsed
                  // event was kept; otherwise the result stays false.
                  if(computed){
                    boolean find=false;
                    for(final MapModels.VehicleEvent vp:vpList){
                      final int nm = vp.id;
                      // Each event is attached to the first item whose rank equals its
                      // id; items with no match keep their previous event.
                      for(final MapModels.MapItem it:list){
                        if(it.rank==nm){
                          it.event = vp;
                          find = true;
                          break;
                        }
                      }
                    }
                    result = find;
                  }
                }
                break;
            }
          }catch(final IOException e){
            FileLogger.writeLog("(TerminalXML_PrzeslijAktualneZdarzenia) ",e);
          }
        }
      }
    }
    return result;
  }


    /**
     * Logs the terminal in with two POST requests, "LoginSerwera" then "Logowanie", over separate
     * connections built from TerminalConstants.settings.
     */


    public static boolean loginToServer(Activity parentView, boolean showMessages) {
        try {
            if (parentView == null) {
                return false;
            }
            BoxHolders.Single strOut = new BoxHolders.Single<>("");

            if (!isNetworkAvailable(parentView, strOut)) {
                if (showMessages) {
                    showOnUiThread(parentView,
                            parentView.getString(R.string.connection_state),
                            (String) strOut.value,
                            parentView.getString(R.string.msg_close));
                }
                return false;
            }
            // random index handed to the endpoint setup for both requests
            TerminalConstants.portOffset = new Random().nextInt(5);
            // The offset is stored globally, so fetchTerminalXml reuses it for later requests.
            configureEndpoint(TerminalConstants.settings, TerminalConstants.portOffset);

            HttpURLConnection connection = createPostConnection(TerminalConstants.settings);
            if (connection == null) {
                return false;
            }

            String defaultEnc = "Cp1250";

            String strpost = "";
            strpost = strpost.concat("<ROZKAZ>" + "LoginSerwera" + "</ROZKAZ>");
            strpost = strpost.concat("<LOGIN>".concat(TerminalConstants.settings.login.concat("</LOGIN>")));
            strpost = strpost.concat("<HASLO>".concat(TerminalConstants.settings.password.concat("</HASLO>")));
            BoxHolders.Single responseOut = new BoxHolders.Single<>("");
            try {
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(strpost.getBytes());
                    os.flush();
                }
                // describeResponseCode accepts only HTTP 200 here; any other code, 201 included,
                // ends the login and passes on that code's message.
                if (!describeResponseCode(parentView, connection.getResponseCode(), responseOut)) {
                    if (showMessages) {
                        showOnUiThread(parentView,
                                parentView.getString(R.string.verify),
                                (String) responseOut.value,
                                parentView.getString(R.string.msg_close));
                    }
                    return false;
                }
            } catch (IOException ex) {
                FileLogger.writeLog("(TerminalXML_UzyskajIdSesji:getOutputStream) ", ex);
                if (showMessages) {
                    showOnUiThread(parentView,
                            parentView.getString(R.string.verify),
                            ex.toString(),
                            parentView.getString(R.string.msg_close));
                }
                return false;
            }

            // fetchServerNumber reads the first reply and sets settings.version from its SN tag;
            // configureEndpoint then picks the URL and port for that version.
            boolean result = fetchServerNumber(connection, TerminalConstants.settings, defaultEnc);
            if (result == false) {
                FileLogger.writeLog("(TerminalXML_UzyskajIdSesji:TerminalXML_PobierzNrSerwera)", null);
                if (showMessages) {
                    showOnUiThread(parentView,
                            parentView.getString(R.string.verify),
                            parentView.getString(R.string.bad_loginpassword),
                            parentView.getString(R.string.msg_close));
                }
                return false;
            }

            configureEndpoint(TerminalConstants.settings, TerminalConstants.portOffset);
            int code;
            connection = createPostConnection(TerminalConstants.settings);
            if (connection == null) {
                return false;
            }
            strpost = "";
            strpost = strpost.concat("<ROZKAZ>" + "Logowanie" + "</ROZKAZ>");
            strpost = strpost.concat("<LOGIN>".concat(TerminalConstants.settings.login.concat("</LOGIN>")));
            strpost = strpost.concat("<HASLO>".concat(TerminalConstants.settings.password.concat("</HASLO>")));
            // The old session is cleared before the second request, so after any later failure
            // sessionId stays empty and fetchTerminalXml will try to log in again.
            TerminalConstants.settings.sessionId = "";
            TerminalConstants.settings.refreshSeconds = 0;
            try (OutputStream os = connection.getOutputStream()) {
                os.write(strpost.getBytes());
                os.flush();
            } catch (IOException ex) {
                FileLogger.writeLog("(TerminalXML_UzyskajIdSesji:getOutputStream) ", ex);
                if (showMessages) {
                    showOnUiThread(parentView,
                            parentView.getString(R.string.verify),
                            ex.toString(),
                            parentView.getString(R.string.msg_close));
                }
                return false;
            }
            // parseConnectionResponse stores the session id and refresh period from the reply, and
            // the result is true only when it returns 200.
            code = parseConnectionResponse(connection, TerminalConstants.settings);
            result = describeResponseCode(parentView, code, responseOut);
            if (code != 200 && showMessages) {
                showOnUiThread(parentView,
                        parentView.getString(R.string.verify),
                        (String) responseOut.value,
                        parentView.getString(R.string.msg_close));
            }
            return result;
        } catch (Throwable ex) {
            // Unchecked throwables are passed on unchanged; checked ones are wrapped in a
            // RuntimeException.
            throw rethrowUnchecked(ex);
        }
    }


    // OPIS KLASY: funkcje pomocnicze do komunikacji z serwerem.

    // METODA: Sprawdza poprawność loginu i hasła poprzez komunikację z serwerem, w dwóch krokach:
    // najpierw LoginSerwera (serwer zwraca numer serwera), potem Logowanie.
    // W przypadku błędu, jeśli fragment jest widoczny, wyświetla komunikat użytkownikowi.
    public static boolean checkLoginPassword(Fragment fragment, Activity activity,
            TerminalConstants.TerminalSettings terminalSettings)
    {
        // Works on the terminalSettings passed in rather than the global settings, reading only
        // portOffset from TerminalConstants. Messages appear only while the fragment is visible.
        boolean ok;
        if (fragment != null && activity != null) {
            BoxHolders.Single<String> msg=new BoxHolders.Single<String>("");

            if(!isNetworkAvailable(activity,msg)) {
                if(fragment.isVisible()) {
                    showOnUiThread(activity,
                            activity.getString(R.string.connection_state), msg.value, activity.getString(R.string.msg_close));
                }
                ok=false;
            } else {
                //KOMENTARZ: losowanie serwera (od 0 do 4)
                configureEndpoint(terminalSettings, new Random().nextInt(5));

                HttpURLConnection httpConn=createPostConnection(terminalSettings);
                if(httpConn==null){
                    ok=false;
                } else {
                    //////////////
                    // KOMUNIKACJA: LoginSerwera
                    //////////////
                    String xml = "".concat("<ROZKAZ>LoginSerwera</ROZKAZ>")
                            .concat("<LOGIN>".concat(terminalSettings.login.concat("</LOGIN>")))
                            .concat("<HASLO>".concat(terminalSettings.password.concat("</HASLO>")));
                    BoxHolders.Single<String> respMsg=new BoxHolders.Single<String>("");
                    try {
                        try (OutputStream outputStream = httpConn.getOutputStream()) {
                            outputStream.write(xml.getBytes());
                            outputStream.flush();
                        }
                        if (!describeResponseCode(activity, httpConn.getResponseCode(), respMsg)) {
                            if(fragment.isVisible()) {
                                showOnUiThread(activity,
                                        activity.getString(R.string.verify), respMsg.value,
                                        activity.getString(R.string.msg_close));
                            }
                            return false;
                        }
                    } catch (IOException e) {
                        FileLogger.writeLog("(TerminalXML_SprawdzPoprawnoscLoginPass:getOutputStream) ", e);
                        if(fragment.isVisible()) {
                            showOnUiThread(activity,
                                    activity.getString(R.string.verify), e.toString(),
                                    activity.getString(R.string.msg_close));
                        }
                        return false;
                    }

                    // odpowiedz musi zawierac numer serwera
                    if (!fetchServerNumber(httpConn, terminalSettings, "Cp1250")) {
                        FileLogger.writeLog("(TerminalXML_SprawdzPoprawnoscLoginPass:TerminalXML_PobierzNrSerwera)",null);
                        if(fragment.isVisible()) {
                            showOnUiThread(activity,
                                    activity.getString(R.string.verify), activity.getString(R.string.bad_loginpassword),
                                    activity.getString(R.string.msg_close));
                        }
                        ok=false;
                    } else {
                        // The second request uses the stored TerminalConstants.portOffset, which
                        // need not equal the random offset used for the first request.
                        configureEndpoint(terminalSettings, TerminalConstants.portOffset);

                        HttpURLConnection httpConn2=createPostConnection(terminalSettings);
                        if(httpConn2==null){
                            ok=false;
                        } else {
                            //////////////
                            // KOMUNIKACJA: Logowanie
                            //////////////
                            String xmlLogin = "".concat("<ROZKAZ>Logowanie</ROZKAZ>")
                                    .concat("<LOGIN>".concat(terminalSettings.login.concat("</LOGIN>")))
                                    .concat("<HASLO>".concat(terminalSettings.password.concat("</HASLO>")));
                            try (OutputStream outputStream = httpConn2.getOutputStream()) {
                                outputStream.write(xmlLogin.getBytes());
                                outputStream.flush();
                            } catch (IOException e) {
                                FileLogger.writeLog("(TerminalXML_SprawdzPoprawnoscLoginPass:getOutputStream) ", e);
                                if(fragment.isVisible()) {
                                    showOnUiThread(activity,
                                            activity.getString(R.string.verify), e.toString(),
                                            activity.getString(R.string.msg_close));
                                }
                                return false;
                            }

                            // parseConnectionResponse also writes the session id and refresh
                            // period into terminalSettings.
                            ok=describeResponseCode(activity, parseConnectionResponse(httpConn2, terminalSettings), respMsg);
                            if (!ok && fragment.isVisible()) {
                                showOnUiThread(activity,
                                        activity.getString(R.string.verify), respMsg.value,
                                        activity.getString(R.string.msg_close));
                            }
                        }
                    }
                }
            }
        } else {
            ok=false;
        }
        return ok;
    }

    /**
     * Errors are thrown directly from here. Other throwables are returned as an unchecked
     * exception, so the caller can write throw rethrowUnchecked(ex) and satisfy the compiler.
     */
    private static RuntimeException rethrowUnchecked(Throwable ex) {
        if (ex instanceof Error)
            throw (Error) ex;
        return ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex);
    }

    //KOMENTARZ: Zamienia kod odpowiedzi na komunikat dla uzytkownika; true tylko dla 200
    private static boolean describeResponseCode(Context context, int code, BoxHolders.Single<String> msg) {

            boolean ok = false;
            switch (code)
            {
                // -1 and -3 come from parseConnectionResponse: -1 for no connection or no response
                // code, and -3 for a failed read of a 200 body.
                case -1:
                    // internal error

                    msg.value = context.getString(R.string.internal_error);
                    break;
                case HttpURLConnection.HTTP_OK:
                    msg.value = context.getString(R.string.data_are_correct);
                    ok=true;
                    break;
                case 201:
                    msg.value = context.getString(R.string.bad_loginpassword);
                    break;
                case -3: //timeout
                    msg.value = context.getString(R.string.connection_timeout);
                    break;

                default: // nieznany blad
                    msg.value = context.getString(R.string.unknown_error) + " " + String.valueOf(code);
            }
            return ok;
        }

    //KOMENTARZ: Sprawdza dostepnosc sieci; w msg opis stanu (jesli msg nie jest null)
    public static boolean isNetworkAvailable(Context context, BoxHolders.Single<String> msg){

        if (context==null) return false;

        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // msg starts with the general network error and is overwritten as the state becomes clear;
        // it keeps that text when there is no manager or no active network.
        if (msg!=null)
            msg.value=context.getString(R.string.networkError);

        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if(activeNetworkInfo == null){
            return false;
        }

        if(!activeNetworkInfo.isConnected()){
            if (msg!=null)
                msg.value = context.getString(R.string.networkNotAvailable);
            return false;
        }
        if(activeNetworkInfo.getType()== ConnectivityManager.TYPE_MOBILE){
            if (msg!=null)
                msg.value=context.getString(R.string.mobileData);
            return true;

        }
        if(activeNetworkInfo.getType()== ConnectivityManager.TYPE_WIFI){
            if (msg!=null)
                msg.value=context.getString(R.string.wifi);
            return true;
        }
        // A connected network of any other type, such as ethernet, returns false, with the general
        // error text still in msg.
        return false;
    }


    //KOMENTARZ: rozbicie pierwszego pola na nazwe i wartosc, para [tagName, tagValue]
    private static boolean parseXmlTag(String xml, BoxHolders.Pair<String, String> result){

        // Takes the name between the first < and the first >, and the text up to the matching
        // closing tag. "<ID>12</ID>" gives ID and 12, and "<S><A>1</A></S>" gives S and <A>1</A>.
        // A line holding only a closing tag fails, because its name then begins with /.
        int startIdx = xml.indexOf("<");              /* Poczatek tokena */
        if ( startIdx == -1 ) return false;
        int stopIdx = xml.indexOf(">");                /* Koniec TAGu */
        if ( stopIdx == -1 ) return false;
        result.first=xml.substring(startIdx+1, stopIdx);
        int closeTagIdx=xml.indexOf("</"+result.first+">");
        if(closeTagIdx==-1) return false;
        result.second=xml.substring(stopIdx+1,closeTagIdx);



        return true;
    }
    
    //KOMENTARZ: zakres pola razem z TAGami: od poczatku znacznika otwierajacego do konca zamykajacego
    public static boolean findXmlTagRange(String xml, String tag, BoxHolders.Pair<Integer, Integer> result) {

		// The range excludes its end. In "x<AB>1</AB>" with tag AB, first is 1 and second is 6 + 2
		// + 3 = 11, the string's length, so substring(first, second) returns the whole element.
		// Both values stay -1 when either tag is missing.
		result.first = -1;         /* Poczatek pola w informacji */

		result.second= -1;         /* Koniec pola w informacji */
		
		/* Szukamy starttaga dla pola */
		int startIdx= xml.indexOf("<".concat(tag).concat(">")); 
		int stopIdx= xml.indexOf("</".concat(tag).concat(">")); 
		
		if ( startIdx == -1 || stopIdx == -1 ) {
			return false;
		}
	    
	    result.first= startIdx;   
		result.second= stopIdx+tag.length()+3; //KOMENTARZ: za znacznikiem "</" + tag + ">"
	    
		return true;
	}
    
    // Zakladam, ze zawsze operacja wykonywana na fieldzie otoczonym TAGamii
    public static boolean getXmlTagValue(String dataXML,String fieldName,BoxHolders.Single<String> data)
    {

        // The value is reset first, so a miss leaves it empty. Only the first opening and the
        // first closing tag are used, so "<SN>3;x</SN>" gives 3;x, and repeated elements return
        // the first one.
        data.value="";
        
        String startTAG="<".concat(fieldName).concat(">");
        int startIdx= dataXML.indexOf(startTAG);
        int stopIdx= dataXML.indexOf("</".concat(fieldName).concat(">"));
        
        if ( startIdx == -1 || stopIdx == -1 ) return false;
        data.value=dataXML.substring(startIdx+startTAG.length(), stopIdx);
        return true;
        
        
    }

    //KOMENTARZ: Zapisuje tekst do pliku w podanym folderze (folder tworzony, jesli go nie ma)
    private static boolean saveTextToFile(String folder, String fileName, String dataString){
        // Returns true only when the file was opened, written and closed. The file is replaced and
        // written with the default charset, and the folder is created one level deep when missing.
        boolean ok=false;

        //KOMENTARZ: puste sciezki folderu lub pliku - nic nie zapisujemy
        if(!folder.equals("" ) && !fileName.equals("")) {


            File direction = new File(folder);
            if (!direction.exists()) {
                direction.mkdir();
            }
            if (direction.exists() && direction.isDirectory()) {


                //THIS IS WHERE DATA ARE TO BE KEPT
                File file = new File(folder, fileName);
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(file);

                    try {
                        fileOutputStream.write(dataString.getBytes());

                    } finally {
                        fileOutputStream.close();
                    }
                    ok=true;

                } catch (FileNotFoundException e) {
                    FileLogger.writeLog("(saveTextToFile:fileNotFound) ",e);

                } catch (IOException e) {
                    FileLogger.writeLog("(saveTextToFile:cannotWriteFile) ",e);

                }
            }
        }
        return ok;
    }


	private static boolean fetchServerNumber(
		HttpURLConnection httpURLConnectionServer,
		TerminalConstants.TerminalSettings settings,
		String charset
	) {
		// Reads the whole reply, decodes it with charset and takes the SN tag. Its text up to the
		// first semicolon becomes settings.version, or 1 when that part is not a number; "3;A"
		// sets version 3. A missing SN or an empty reply returns false. Because split always
		// yields at least one element, a present SN always returns true.
		boolean result = false;

		try {

				byte[] byteArray = TerminalUtils.readStreamBytes(httpURLConnectionServer.getInputStream());

			if ((byteArray == null) || (byteArray.length == 0))
				return false;

				final String stringXML = new String(byteArray, 0, byteArray.length, Charset.forName(charset));

				BoxHolders.Single stringBox = new BoxHolders.Single<>("");
			if (!TerminalUtils.getXmlTagValue(stringXML, "SN", stringBox))
				return false;

				ArrayList<String> outputArray = new ArrayList<>(Arrays.asList(((String) stringBox.value).split(";")));

			if (outputArray.size() > 0) {
				settings.version = parseIntOrDefault(outputArray.get(0), 1);
				result = true;
			}
		} catch (IOException e) {
			FileLogger.writeLog("(TerminalXML_PobierzNrSerwera) ", e);
		}

		return result;
	}

	// Collects the lines from the opening to the closing tag, starting at offsetNrString.first;
	// the index of the closing line is stored in offsetNrString.second.
	public static boolean extractTaggedLines(
		List<String> input, String tag,
		List<String> output,
		BoxHolders.Pair<Integer, Integer> offsetNrString
	) {
			// output is cleared first and again at every opening tag, so only the last opened
			// block is returned, both tag lines included. A line holding both tags only opens a
			// block, and a closing line seen before any opening is skipped. second is set only on
			// success, and on false output may hold an unclosed block. Example: <S>, <A>1</A>,
			// </S> from first 0 return all three lines with second 2.
			output.clear();

		int offset = offsetNrString.first;
		boolean isTaggedStarted = false;

		while (offset < input.size()) {
					String lineX = input.get(offset);

					if (lineX.indexOf("<".concat(tag).concat(">")) != -1) {
				output.clear();
				output.add(lineX);
				isTaggedStarted = true;
			} else if (lineX.indexOf("</".concat(tag).concat(">")) != -1) {
				if (isTaggedStarted) {
					output.add(lineX);
					offsetNrString.second = offset;

					return true;
				}
			} else if (isTaggedStarted) {
				output.add(lineX);
			}

			offset++;
		}

		return false;
	}


	/**
	 * Reads the stream to its end in 16 KB chunks and returns all bytes, or null for a null stream
	 * or a read failure; the stream is not closed here.
	 */
	private static byte[] readStreamBytes(InputStream inputStream) {
		if (inputStream != null)
			try {
				byte[] buffer = new byte[16384];
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

				while (true) {
							int res = inputStream.read(buffer);

							if (res == -1)
						break;

							byteArrayOutputStream.write(buffer, 0, res);
				}

				return byteArrayOutputStream.toByteArray();
			} catch (IOException e) {
				FileLogger.writeLog("(inputStream_to_ByteArray) ", e);
			}

		return null;
	}
}
