package com.renrovel.mobterminal;

import android.app.Activity;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Random;

import pl.com.ekotrade.mobterminal.R;

/**
 * Logs the terminal in with two POST requests, "LoginSerwera" then "Logowanie", over separate
 * connections built from AppConstants.settings.
 */
public final class MobileTerminalUtils {

    /**
     * Returns false on a null activity, no network, a failed connection, a write error or a
     * rejected first login; messages are shown only when showMessages is true.
     */
    public static boolean loginToServer(Activity parentView, boolean showMessages) {
        try {
            if (parentView == null) {
                return false;
            }
            BoxHolders.StringBox strOut = new BoxHolders.StringBox<>("");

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
            AppConstants.maxRetries = new Random().nextInt(5);
            configureEndpoint(AppConstants.settings, AppConstants.maxRetries);

            HttpURLConnection connection = createPostConnection(AppConstants.settings);
            if (connection == null) {
                return false;
            }

            // Used only to decode the first reply; the request bodies are encoded with the
            // platform default charset by getBytes().
            String defaultEnc = "Cp1250";

            String strpost = "";
            strpost = strpost.concat("<ROZKAZ>" + "LoginSerwera" + "</ROZKAZ>");
            strpost = strpost.concat("<LOGIN>".concat(AppConstants.settings.login.concat("</LOGIN>")));
            strpost = strpost.concat("<HASLO>".concat(AppConstants.settings.cursorLatitude.concat("</HASLO>")));
            BoxHolders.StringBox responseOut = new BoxHolders.StringBox<>("");
            try {
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(strpost.getBytes());
                    os.flush();
                }
                // The response code is checked before fetchServerNumber reads the body of the same
                // connection.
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
                AppLog.writeLog("(TerminalXML_UzyskajIdSesji:getOutputStream) ", ex);
                if (showMessages) {
                    showOnUiThread(parentView,
                            parentView.getString(R.string.verify),
                            ex.toString(),
                            parentView.getString(R.string.msg_close));
                }
                return false;
            }

            // A false result here is reported to the user as a bad login or password.
            boolean result = fetchServerNumber(connection, AppConstants.settings, defaultEnc);
            if (result == false) {
                AppLog.writeLog("(TerminalXML_UzyskajIdSesji:TerminalXML_PobierzNrSerwera)", null);
                if (showMessages) {
                    showOnUiThread(parentView,
                            parentView.getString(R.string.verify),
                            parentView.getString(R.string.bad_loginpassword),
                            parentView.getString(R.string.msg_close));
                }
                return false;
            }

            // The first connection is not reused; a fresh one is configured with the same index.
            configureEndpoint(AppConstants.settings, AppConstants.maxRetries);
            int code;
            connection = createPostConnection(AppConstants.settings);
            if (connection == null) {
                return false;
            }
            strpost = "";
            strpost = strpost.concat("<ROZKAZ>" + "Logowanie" + "</ROZKAZ>");
            strpost = strpost.concat("<LOGIN>".concat(AppConstants.settings.login.concat("</LOGIN>")));
            strpost = strpost.concat("<HASLO>".concat(AppConstants.settings.cursorLatitude.concat("</HASLO>")));
            // Both fields are reset before the second request, so a previous session's values do
            // not remain if it fails.
            AppConstants.settings.keyboardLayout = "";
            AppConstants.settings.nextChannelId = 0;
            try (OutputStream os = connection.getOutputStream()) {
                os.write(strpost.getBytes());
                os.flush();
            } catch (IOException ex) {
                AppLog.writeLog("(TerminalXML_UzyskajIdSesji:getOutputStream) ", ex);
                if (showMessages) {
                    showOnUiThread(parentView,
                            parentView.getString(R.string.verify),
                            ex.toString(),
                            parentView.getString(R.string.msg_close));
                }
                return false;
            }
            // The code is still described when it is not 200, so responseOut holds the text to
            // show.
            code = readServerStatus(connection, AppConstants.settings);
            result = describeResponseCode(parentView, code, responseOut);
            // Only a non-200 code raises a message, but result from describeResponseCode is what
            // the method returns.
            if (code != 200 && showMessages) {
                showOnUiThread(parentView,
                        parentView.getString(R.string.verify),
                        (String) responseOut.value,
                        parentView.getString(R.string.msg_close));
            }
            return result;
        } catch (Throwable ex) {
            throw rethrowUnchecked(ex);
        }
    }

}
