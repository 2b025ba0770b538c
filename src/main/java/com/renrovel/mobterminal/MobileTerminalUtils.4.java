package com.renrovel.mobterminal;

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

/**
 * Zbiór metod statycznych pomocniczych do obsługi programu Mobile Terminal.
 */
public final class MobileTerminalUtils {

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

        // A vehicle id of -1 means there is no vehicle; with it, or with no route object, the
        // method returns false without contacting the server.
        if (routeData != null && idSamochodu != -1) {
            BoxHolders.StringBox sBuffer = new BoxHolders.StringBox<>("");

            long currentTime = System.currentTimeMillis();
            long periodFrom;
            long halfHoursAvailable = (AppConstants.statsRecord.slotIndex + 1);
            long hoursAvailable = (halfHoursAvailable / 2);

            // Slot index 0 gives one half-hour: 0 hours plus 30 minutes, i.e. 1800 s. Slot index 3
            // gives 4 half-hours, which is 2 hours and 0 minutes, 7200 s back from now.
            long periodStart = (hoursAvailable * 60 * 60) + ((halfHoursAvailable % 2) * 30 * 60);
            // This is stored in seconds since the epoch, while periodFrom below is in
            // milliseconds, so the two must not be mixed up.
            AppConstants.statsRecord.periodStart = (currentTime / 1000) - periodStart;

            periodFrom = currentTime - (periodStart * 1000);

            if (MobileTerminalUtils.postCommandXml(context, "PobierzSladyMobile",
                    "".concat("<ID>" + String.valueOf(idSamochodu) + "</ID>")
                            .concat("<OKRESOD>" + MobileTerminalUtils.formatDateTime(periodFrom) +
                                    "</OKRESOD>")
                            .concat("<OKRESDO>" + MobileTerminalUtils.formatDateTime(currentTime) +
                                    "</OKRESDO>")
                            .concat("<NMINUT>" + "0" + "</NMINUT>")
                            .concat("<NMETR>" + "0" + "</NMETR>"), sBuffer)) {
                // teraz zaktualizuj listę punktami przebiegu
                routeData.points = Collections.synchronizedList(routeData.points);
                // Only this block is synchronized on the wrapped list, so the clear, the adds and
                // the pruning run as one step for anyone who also locks routeData.points.
                synchronized (routeData.points) {
                    String resultString = (String) sBuffer.value;
                    // An empty reply counts as failure and leaves the previous points in place,
                    // because the clear only happens in the else branch.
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

                        // startPos.first is set to startPos.second on every branch below. Dropping
                        // that assignment would make the next call rescan the same record forever.
                        while (extractTaggedLines(xmlArray, "S", xmlMarkers, startPos)) {
                            // przetworz znaczniki z tablicy
                            MapModels.RoutePoint newPoint = parseStopRecord(xmlMarkers);
                            // Records whose time is 0 are skipped, but the window start still
                            // advances past them so the loop keeps moving.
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
                            // Pruning runs only when at least one point was added. An empty result
                            // returns false without pruning.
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
     * @param paramState  obiekt stanu termometrów; gdy null, tworzony jest nowy
     * @return <b>true</b> jeśli pomyślnie przeskanowano dane, <b>false</b> w przypadku błędu
     */
    public static boolean fetchThermometerReadings(final Activity context,
                                                   int idSamochodu,
                                                   AppConstants.ThermometerState paramState) {

        boolean result = false;

        // Here an id of 0, not -1, is rejected, unlike in fetchTrackSegments.
        if (context == null || idSamochodu == 0)
            return false;

        AppConstants.ThermometerState termometryPojazdu = paramState != null ? paramState :
                new AppConstants.ThermometerState();
        BoxHolders.StringBox sBuffer = new BoxHolders.StringBox<>("");

        // The terminal XML is fetched first and has to succeed before the thermometer request is
        // sent. Its content in sBuffer is not used when parsing the reply below.
        if (!MobileTerminalUtils.fetchTerminalXml(context, sBuffer))
            return false;

        HttpURLConnection conn = createPostConnection(AppConstants.settings);
        if (conn == null)
            return false;

        String request = "".concat("<IDSESJI>" + AppConstants.settings.keyboardLayout + "</IDSESJI>").
                concat("<ROZKAZ>TermometryPojazdu</ROZKAZ>").
                concat("<SN>" + String.valueOf(idSamochodu) + "</SN>");

        // rozpocznij komunikację z serwerem
        try {
            try (OutputStream os = conn.getOutputStream()) {
                os.write(request.getBytes());
                os.flush();
            }
            int HttpResult = conn.getResponseCode();

            // A 201 status is treated as a lost session. After logging in again the result stays
            // false on every path, so the caller has to retry.
            if (HttpResult == HttpURLConnection.HTTP_CREATED) {
                // Błąd rejestracji - ponów rejestrację
                if (!MobileTerminalUtils.loginToServer(context, false))
                    result = false;
                else {
                    if (!MobileTerminalUtils.isNetworkAvailable(context, sBuffer))
                        result = false;
                    else
                        result = false;
                }
            } else if (HttpResult == HttpURLConnection.HTTP_OK) {
                // Należy pobrać dane z serwera
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        conn.getInputStream(), "Cp1250"));
                StringBuilder sb = new StringBuilder();
                String fileLine;
                while ((fileLine = br.readLine()) != null)
                    sb.append(fileLine.concat("\n"));

                br.close();

                if (sb.length() > 0) {
                    // Zeskanuj dane i zapisz opisy termometrów
                    String xmlString = sb.toString();

                    // The state is marked dirty as soon as a non-empty reply arrives, before any
                    // tag has been read.
                    termometryPojazdu.isDirty = true;

                    // domyślna nazwa termometru pustego
                    String termoDefaultName = context.getString(R.string.temp_no_label);
                    BoxHolders.StringBox tagValue = new BoxHolders.StringBox<>("");

                    // Each of T1 to T6 falls back to the default empty-thermometer name when its
                    // tag is missing. That way all six buffers are always overwritten on success.
                    if (MobileTerminalUtils.getXmlTagValue(xmlString, "T1", tagValue))
                        termometryPojazdu.inputBuffer.value = (String) tagValue.value;
                    else
                        termometryPojazdu.inputBuffer.value = termoDefaultName;

                    if (MobileTerminalUtils.getXmlTagValue(xmlString, "T2", tagValue))
                        termometryPojazdu.outputBuffer.value = (String) tagValue.value;
                    else
                        termometryPojazdu.outputBuffer.value = termoDefaultName;

                    if (MobileTerminalUtils.getXmlTagValue(xmlString, "T3", tagValue))
                        termometryPojazdu.errorBuffer.value = (String) tagValue.value;
                    else
                        termometryPojazdu.errorBuffer.value = termoDefaultName;

                    if (MobileTerminalUtils.getXmlTagValue(xmlString, "T4", tagValue))
                        termometryPojazdu.auxBuffer.value = (String) tagValue.value;
                    else
                        termometryPojazdu.auxBuffer.value = termoDefaultName;

                    if (MobileTerminalUtils.getXmlTagValue(xmlString, "T5", tagValue))
                        termometryPojazdu.spareBuffer.value = (String) tagValue.value;
                    else
                        termometryPojazdu.spareBuffer.value = termoDefaultName;

                    if (MobileTerminalUtils.getXmlTagValue(xmlString, "T6", tagValue))
                        termometryPojazdu.scratchBuffer.value = (String) tagValue.value;
                    else
                        termometryPojazdu.scratchBuffer.value = termoDefaultName;

                    result = true;
                }
            }
        } catch (IOException ex) {
            // IO errors are only logged and the method returns false. The connection is not
            // explicitly disconnected on this path.
            AppLog.writeLog("(TerminalXML_OpisyTermometrow) ", ex);
        }
        return result;
    }
}
