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

/**
 * Stateless helpers shared by the map, protocol parsing and HTTP session code.
 */
public final class TerminalUtils {
    // ------------------- MAPA -------------------

    public static void pruneOldPoints(MapModels.PolylineRoute polylineRoute) {
        // Removes the drawn line from the map before dropping the reference, so nothing stays
        // visible after the points are cleared.
        if (polylineRoute.polyline != null) {
            polylineRoute.polyline.remove();
            polylineRoute.polyline = null;
        }
        if (polylineRoute.points != null)
            polylineRoute.points.clear();
    }

    private static void decodeNibbles(String hexText, int[] outNibbles) {

        // An odd trailing character is ignored. outNibbles must hold at least length/2 entries.
        // Example: "1G2F" gives [0, 47], because "1G" has an invalid digit and repeats the
        // starting 0.
        final int count = hexText.length() / 2;
        // An invalid hex pair repeats the last valid value
        final GenericTuples.Single<Integer> value = new GenericTuples.Single<>(0);
        for (int mi = 0; mi < count; ++mi) {
            final int hi = hexDigitValue(hexText.charAt(mi * 2));
            // 20 is the sentinel hexDigitValue returns for any non-hex character.
            if (hi != 20) {
                final int lo = hexDigitValue(hexText.charAt(mi * 2 + 1));
                if (lo != 20)
                    value.value = hi << 4 | lo;
            }
            outNibbles[mi] = value.value;
        }
    }

    public static boolean loadPolygonAreas(Activity parent, List<MapModels.PolygonArea> areas) {
        if (parent == null || areas == null)
            return false;
        // The areas are fetched only when timeoutMillis has moved past startTimeMillis. The marker
        // advances only after a successful save, so a failed write causes another fetch on the
        // next call.
        if (TerminalConstants.timeoutMillis > TerminalConstants.startTimeMillis) {
            final GenericTuples.Single<String> value = new GenericTuples.Single<>("");
            if (postCommandXml(parent, "PobierzObszaryMobile", null, value)) {
                // Files are kept per host, so switching hosts does not reuse another server's
                // areas.
                final String dir = parent.getFilesDir().toString().concat("/").concat(TerminalConstants.settings.hostname);
                synchronized (Collections.synchronizedList(areas)) {
                    if (saveTextToFile(dir, "obszary.xml", value.value))
                        TerminalConstants.startTimeMillis = TerminalConstants.timeoutMillis;
                }
            } else {
                // Only a failed request reports false. Skipping the fetch still counts as success.
                return false;
            }
        }
        return true;
    }

    private static double parseDoubleOrZero(String text) {
        double result = 0.0;
        try {
            result = Double.parseDouble(text);
        } catch (NumberFormatException ignored) {
        }
        return result;
    }

    private static double readLittleEndianDouble(byte[] data, int offset) {

        if (data == null || offset + 64 > data.length)
            return 0.0;
        final ByteBuffer buffer = ByteBuffer.wrap(data, offset, 64);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getDouble();
    }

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
                // Any value above 15 would do as a sentinel. Callers compare against 20 exactly.
                return 20;
        }
    }

    public static int scaleForFont(int px) {

        // Adding 0.5 rounds to the nearest pixel for positive sizes. Example: 10 px at scale 1.25
        // gives 12.5 + 0.5, which truncates to 13.
        return (int) (px * TerminalConstants.fontScale + 0.5f);
    }

    private static int lookupTableEntry(int index, int[] table) {
        // Index 0 and anything above 0x49 map to 0, which callers treat as "no entry". table must
        // have at least 0x4A elements.
        return index > 0 && index <= 0x49 ? table[index] : 0;
    }

    public static int findLookupValue(int protocolVersion, int[] positionTable, int[] table) {

        final int primaryIndex;
        final int fallbackIndex;
        final int finalFallbackIndex;
        // Protocol 2 uses a set of tag indices one higher than the other versions. Each set is
        // tried in order until a nonzero position is found.
        if (protocolVersion == 2) {
            primaryIndex = 0x49;
            fallbackIndex = 0x24;
            finalFallbackIndex = 0x22;
        } else {
            primaryIndex = 0x48;
            fallbackIndex = 0x23;
            finalFallbackIndex = 0x21;
        }
        int result = findEntryIndex(positionTable, primaryIndex, table);
        if (result == 0)
            result = findEntryIndex(positionTable, fallbackIndex, table);
        if (result == 0)
            result = findEntryIndex(positionTable, finalFallbackIndex, table);
        if (result != 0)
            result = readBigEndianInt(positionTable, result, table);
        return result;
    }

    public static int statusBarHeight(Activity activity) {

        final Rect r = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        return r.top;
    }

    public static int computeBearing(LatLng start, LatLng end) {

        // 57.29577951308232 is degrees per radian. The latitude difference goes first, so the
        // angle is measured from the longitude axis before the 90 degree shift.
        final double beta = Math.atan2(start.latitude - end.latitude, start.longitude - end.longitude) * 57.29577951308232 - 90.0;
        // Folds the angle into 0..360. Example: beta = -180 gives 180, and beta = 30 gives 330.
        return (int) (beta < 0.0 ? -beta : 360.0 - beta);
    }

    private static int parseIntOrDefault(String text, int defaultValue) {

        int result = defaultValue;
        try {
            result = Integer.parseInt(text);
        } catch (NumberFormatException ignored) {
        }
        return result;
    }

    private static int parseConnectionResponse(HttpURLConnection connection,
                                               TerminalConstants.TerminalSettings settings) {

        int result = -1;
        if (connection != null)
            try {
                result = connection.getResponseCode();
                if (result == HttpURLConnection.HTTP_OK) {
                    // -3 is returned if reading the body throws after HTTP 200. -1 means there was
                    // no connection or the request failed before a response code.
                    result = -3;
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    final StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null)
                        sb.append(line + "\n");
                    reader.close();
                    if (sb.length() > 0) {
                        //region Wyodrębnianie danych
                        final String strResponse = sb.toString();
                        // 201 means the body was read but no complete session data was found. 200
                        // requires both IDSESJI and OKRESODSW.
                        result = 201;
                        // Reset first so that a response without the tags does not leave values
                        // from an earlier session.
                        settings.encoding = "";
                        settings.port = 0;
                        final GenericTuples.Single<String> res = new GenericTuples.Single<>("");

                        final boolean found = getXmlTagValue(strResponse, "IDSESJI", res);
                        settings.encoding = res.value;
                        if (found) {
                            res.value = "";
                            if (getXmlTagValue(strResponse, "OKRESODSW", res)) {
                                result = 200;
                                // A non-numeric OKRESODSW falls back to 15.
                                settings.port = parseIntOrDefault(res.value, 15);
                            }
                        }
                        //endregion
                    } else if (sb.length() == 0)
                        result = 201;
                }
            } catch (IOException e) {
                TerminalLog.writeLog("(WyodrebnijIDSesji) ", e);
            }
        return result;
    }

    public static int optIntOrDefault(JSONObject object, String name, int defaultValue) {

        // isNull also covers a JSON null value, which optInt alone would not turn into the
        // default.
        return object != null && !object.isNull(name) ? object.optInt(name, defaultValue) : defaultValue;
    }

    private static int readLittleEndianInt(byte[] data, int offset) {
        return data != null && offset + 32 <= data.length ?
                data[offset + 3] << 24 | (data[offset + 2] & 0xff) << 16 |
                        (data[offset + 1] & 0xff) << 8 | data[offset + 0] & 0xff
                : 0;
    }

    public static int scanTableCodes(int[] codes, int targetCode, int[] table) {

        if (codes != null) {
            int i = 0;
            while (i < codes.length) {
                // Returns the position of targetCode in the stream. Each other code is skipped
                // along with the number of operand slots given by the table.
                if (codes[i] == targetCode)
                    return i;
                final int opcode = lookupTableEntry(codes[i], table);
                // An unknown code stops the scan with 0, which cannot be told apart from a match
                // at position 0.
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

    public static long parseDateMillis(String stringValue, SimpleDateFormat format) {

        long result;
        // A missing or unparsable date falls back to the current time, so callers always get a
        // usable timestamp.
        if (stringValue == null)
            result = new Date().getTime();
        else
            try {
                result = format.parse(stringValue).getTime();
            } catch (ParseException e) {
                TerminalLog.writeLog("(DT_SPackToData) ", e);
                result = new Date().getTime();
            }
        return result;
    }

    private static long readOleDateMillis(byte[] data, int offset) {

        long result = 0;
        final double oaDateTime = readLittleEndianDouble(data, offset);
        // 0.0 is treated as "no date" and yields 0 rather than 1899-12-30.
        if (oaDateTime != 0.0) {
            //region Conversion of OLE date to UTC
            result = (long) ((oaDateTime - 25569.0) * (86400d * 1000)) -
                    TimeZone.getDefault().getOffset(System.currentTimeMillis());
            //endregion
        }
        return result;
    }

}
