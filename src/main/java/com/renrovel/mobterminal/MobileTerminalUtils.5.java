package com.renrovel.mobterminal;

import android.app.Activity;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MobileTerminalUtils {
    /** Asks the server for the available vehicles; returns true when at least one was read into the list. */
    public static boolean fetchAvailableVehicles(Activity activity, List<ChatModels.MessageEntry> vehicles) {
        if (activity == null || vehicles == null) { return false; }

        // This box only receives status text from the connection check; the vehicle data goes
        // straight into the list.
        final BoxHolders.StringBox<String> responseBox = new BoxHolders.StringBox<>("");

        if (!fetchTerminalXml(activity, responseBox)) { return false; }

        HttpURLConnection connection = createPostConnection(AppState.settings);

        if (connection == null) { return false; }

        // The session id is sent first, then the command, in the same plain concatenated form the
        // other requests use.
        String request = "".concat("<IDSESJI>".concat(AppState.settings.keyboardLayout).concat("</IDSESJI>"));

        final String commandHeader = "PobierzDostepnePojazdyMobile";

        request = request.concat("<ROZKAZ>" + commandHeader + "</ROZKAZ>");

        try {
            try (OutputStream outStream = connection.getOutputStream()) {
                outStream.write(request.getBytes()); outStream.flush();
            }

            final int responseCode = connection.getResponseCode();

            // A 201 reply is treated as a lost session: the code logs in again and rechecks the
            // network, but still returns false, so the caller must retry to get any vehicles.
            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                if (loginToServer(activity, false)) {
                    isNetworkAvailable(activity, responseBox);
                }
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                try (ByteArrayOutputStream dekompBuf = inflate(connection.getInputStream())) {
                    if (dekompBuf != null) {
                        // The reply is decoded as Windows-1250, so the bytes written by the server
                        // must use that code page.
                        final String responseData = dekompBuf.toString("Cp1250");

                        dekompBuf.flush();

                        if (responseData != null && vehicles != null) {
                            vehicles.clear();

                            // Lines are split on CRLF only; a reply using bare LF would arrive as
                            // one line.
                            final List<String> lines = new ArrayList<>(Arrays.asList(responseData.split("\r\n")));
                            final List<String> tags = new ArrayList<>();
                            final BoxHolders.Pair<Integer, Integer> rangePair = new BoxHolders.Pair<>(0, 0);

                            // Each "PJ" block describes one vehicle; blocks without a valid SN or ID are skipped.
                            while (extractTaggedLines(lines, "PJ", tags, rangePair)) {
                                int level = parseIntOrDefault(findTagContent(tags, "SN"), -1);
                                int rank  = parseIntOrDefault(findTagContent(tags, "ID"), -1);

                                // SN and ID must both parse as integers; -1 marks a missing or
                                // malformed value and drops the block.
                                if (level != -1 && rank != -1) {
                                    final ChatModels.MessageEntry vehicleInfo = new ChatModels.MessageEntry(findTagContent(tags, "NZ"));

                                    vehicleInfo.level = level;
                                    vehicleInfo.rank = rank;
                                    vehicleInfo.address = findTagContent(tags, "RJ");

                                    level = parseIntOrDefault(findTagContent(tags, "KT3"), 0);

                                    // KT3 and KT3M default to 0 when absent, and the cast keeps
                                    // only the low eight bits of larger values.
                                    vehicleInfo.kind = (byte) level;

                                    level = parseIntOrDefault(findTagContent(tags, "KT3M"), 0);

                                    vehicleInfo.type = (byte) level;
                                    vehicleInfo.itemName = AppState.lastError;

                                    vehicles.add(vehicleInfo);
                                }

                                // Each pass resumes scanning where the last PJ block ended, so
                                // blocks are consumed in order and none is read twice; without
                                // this the loop would find the same block again.
                                rangePair.first = rangePair.second;
                            }

                            if (vehicles.size() != 0) { return true; }

                        }
                    }
                }
            }
        } catch (IOException ex) {
            AppLog.writeLog("(TerminalXML_PobierzDostepnePojazdy) ", ex);
        }

        return false;
    }

    /** Sends a command with optional extra XML and stores the decompressed reply in responseBox. */
    private static boolean postCommandXml(Activity activity, String command, String data, final BoxHolders.StringBox<String> responseBox) {
        if (activity == null) { return false; }
        // The output is cleared first so that any failure leaves an empty reply instead of the
        // previous one.
        responseBox.value = "";

        final BoxHolders.StringBox<String> responseBox1 = new BoxHolders.StringBox<>("");

        if (!fetchTerminalXml(activity, responseBox1)) { return false; }

        HttpURLConnection connection = createPostConnection(AppState.settings);

        if (connection == null) { return false; }

        String request = "".concat("<IDSESJI>".concat(AppState.settings.keyboardLayout).concat("</IDSESJI>"));

        request = request.concat("<ROZKAZ>".concat(command).concat("</ROZKAZ>"));

        // Extra XML is appended after the command element unchanged; null means no payload.
        if (data != null) { request = request.concat(data); }

        try {
            try (OutputStream outStream = connection.getOutputStream()) {
                outStream.write(request.getBytes());
                outStream.flush();
            }

            int responseCode = connection.getResponseCode();

            // As in the vehicle fetch, a 201 reply triggers a fresh login and returns false even
            // when that login works; the command is not resent here.
            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                if (loginToServer(activity, false)) {
                    isNetworkAvailable(activity, responseBox1);
                }
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                try (ByteArrayOutputStream dekompBuf = inflate(connection.getInputStream())) {
                    if (dekompBuf != null) {
                        responseBox.value = dekompBuf.toString("Cp1250");

                        dekompBuf.flush();

                        return true;
                    }
                }
            }
        } catch (IOException ex) {
            AppLog.writeLog("(TerminalXML_PobierzSkompresowanyXML:".concat(command).concat(") "), ex);
        }

        return false;
    }

    /** Checks the connection and login state, then applies the current settings. */
    public static boolean fetchTerminalXml(Activity activity, BoxHolders.StringBox<String> notifyMsg) {
        if (activity == null) { return false; }

        // Settings are applied only after the network check passes and a session exists, and the
        // method returns true only in that case.
        if (isNetworkAvailable(activity, notifyMsg) &&
            (AppState.settings.keyboardLayout.isEmpty() ? (loginToServer(activity, false)) : true)) {

            applySettings(AppState.settings, AppState.maxRetries); return true;
        }

        return false;
    }
}
