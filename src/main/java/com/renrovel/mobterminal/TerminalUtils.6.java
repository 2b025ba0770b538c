package com.renrovel.mobterminal;

import android.app.Activity;
import android.content.Context;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class TerminalUtils {

    public static void copyRecordFields(AppConstants.TerminalSettings dst, AppConstants.TerminalSettings src) {
        dst.title = src.title;
        dst.subtitle = src.subtitle;
        dst.version = src.version;
        dst.retryCount = src.retryCount;
        dst.port = src.port;
        dst.useSsl = src.useSsl;
        dst.timeZoneId = src.timeZoneId;
        dst.keyAlias = src.keyAlias;
        // The hostname is rebuilt from src through formatEndpoint rather than copied from it.
        dst.hostname = formatEndpoint(src);
    }

    // Combines each pair of characters into one value; a nibble value of 0x14 in either position yields 0.
    public static void decodeNibbles(String input, int[] output) {
        // With an odd length the last character is ignored; output needs room for at least length
        // / 2 values.
        int pairs = input.length() / 2;
        for (int i = 0; i < pairs; i++) {
            int high = nibbleValue(input.charAt(i * 2));
            int value = 0;
            if (high != 0x14) {
                // The low character is not read when the high one already gives 0x14.
                int low = nibbleValue(input.charAt(i * 2 + 1));
                value = (low == 0x14) ? 0 : (high << 4) | low;
            }
            output[i] = value;
        }
    }

    public static void clearAllItems(List<MapHelper.MarkerEntry> items) {
        if (items != null) {
            for (MapHelper.MarkerEntry entry : items) {
                // Entries without a marker are skipped, and every marker is removed before the
                // list itself is emptied.
                if (entry.marker != null) {
                    entry.marker.remove();
                }
            }
            items.clear();
        }
    }

    private static void parseRecords(List<String> source, List<AppConstants.ErrorInfo> output,
                                     BoxHolders.Pair<Integer, Integer> position) {
        // Parsing always starts from the beginning of source, whatever position held before.
        position.first = 0;
        ArrayList<String> item = new ArrayList<>();
        while (extractTaggedLines(source, "NAZWA", item, position)) {
            // Moving the start to the end of the last match makes the next search resume after it;
            // without this the same NAZWA block would be read forever.
            position.first = position.second;
            AppConstants.ErrorInfo record = new AppConstants.ErrorInfo();
            // A missing or unparsable NR tag gives an error code of 0.
            record.errorCode = parseCode(findTagContent(item, "NR"), 0);
            record.errorMessage = findTagContent(item, "SS");
            output.add(record);
        }
    }

    public static void lowPassFilter(float[] values, float[] state, float[] output) {
        // Each axis keeps 95% of the previous state and takes 5% of the new sample, so value 10
        // with state 0 gives 0.5. All three arrays need at least three elements.
        output[0] = (values[0] * 0.05f) + (state[0] * 0.95f);
        output[1] = (values[1] * 0.05f) + (state[1] * 0.95f);
        output[2] = (values[2] * 0.05f) + (state[2] * 0.95f);
    }

    /**
     * The table must hold at least 74 entries; indices not set here keep their earlier value.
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

    public static boolean sendMessage(Activity activity, int deviceId, long timestamp, String payload) {
        boolean result = false;

        // Empty payloads and zero device ids or timestamps are rejected before any network work,
        // and the method then returns false.
        if (activity != null && payload != null && !payload.isEmpty()
                && timestamp != 0 && deviceId != 0) {
            BoxHolders.StringBox responseBuffer = new BoxHolders.StringBox<>("");
            // The connection is only opened once the terminal XML has been fetched into
            // responseBuffer, which the 201 branch reuses.
            if (fetchTerminalXml(activity, responseBuffer)) {
                HttpURLConnection conn = createConnection("POST", AppConstants.settings,
                        "/atrax/KT/WyslijKomunikat&ids=".concat(AppConstants.settings.encoding), "application/json");

                if (conn != null) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("sn", String.valueOf(deviceId));
                        json.put("dt", formatTimestamp(timestamp));
                        json.put("tr", payload);
                        try (OutputStream outputStream = conn.getOutputStream()) {
                            outputStream.write(json.toString().getBytes());
                            outputStream.flush();
                        }

                        int responseCode = conn.getResponseCode();
                        // A 201 response still leaves the result false, even when the re-login and
                        // the refresh that follows succeed, so the caller sees the message as not
                        // sent.
                        if (responseCode == 201) {
                            // Server asks for a new login before the message is accepted
                            if (loginToServer(activity, false)) {
                                isNetworkAvailable((Context) activity, responseBuffer);
                            }
                        } else if (responseCode == 200) {
                            result = true;
                        }
                    } catch (IOException e) {
                        ErrorLogger.logError("(TerminalXML_SendMessage) ", e);
                    } catch (JSONException e) {
                        ErrorLogger.logError("(TerminalXML_SendMessage:JSONObject parse) ", e);
                    }
                }
            }
        }
        return result;
    }
}
