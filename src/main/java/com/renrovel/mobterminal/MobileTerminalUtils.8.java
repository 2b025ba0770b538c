package com.renrovel.mobterminal;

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

// OPIS KLASY: funkcje pomocnicze do komunikacji z serwerem.

public final class MobileTerminalUtils {
    // METODA: Sprawdza poprawność loginu i hasła poprzez komunikację z serwerem, w dwóch krokach:
    // najpierw LoginSerwera (serwer zwraca numer serwera), potem Logowanie.
    // W przypadku błędu, jeśli fragment jest widoczny, wyświetla komunikat użytkownikowi.
    public static boolean checkLoginPassword(Fragment fragment, Activity activity,
            TerminalConfig.TerminalSettings terminalSettings)
    {
        boolean ok;
        // Both fragment and activity are needed: activity for strings and UI thread, fragment for
        // visibility; if either is null the check fails without any message.
        if (fragment != null && activity != null) {
            BoxHolders.StringBox<String> msg=new BoxHolders.StringBox<String>("");

            // msg carries the network description to the dialog; it is only shown while the
            // fragment is visible so a detached screen gets no popup.
            if(!isNetworkAvailable(activity,msg)) {
                if(fragment.isVisible()) {
                    showOnUiThread(activity,
                            activity.getString(R.string.connection_state), msg.value, activity.getString(R.string.msg_close));
                }
                ok=false;
            } else {
                //KOMENTARZ: losowanie serwera (od 0 do 4)
                selectServer(terminalSettings, new Random().nextInt(5));

                HttpURLConnection httpConn=createPostConnection(terminalSettings);
                if(httpConn==null){
                    ok=false;
                } else {
                    //////////////
                    // KOMUNIKACJA: LoginSerwera
                    //////////////
                    String xml = "".concat("<ROZKAZ>LoginSerwera</ROZKAZ>")
                            .concat("<LOGIN>".concat(terminalSettings.title.concat("</LOGIN>")))
                            .concat("<HASLO>".concat(terminalSettings.subtitle.concat("</HASLO>")));
                    BoxHolders.StringBox<String> respMsg=new BoxHolders.StringBox<String>("");
                    try {
                        try (OutputStream outputStream = httpConn.getOutputStream()) {
                            outputStream.write(xml.getBytes());
                            outputStream.flush();
                        }
                        // The response code is read only after the request body stream is closed;
                        // getResponseCode sends the request and blocks, so reversing the order
                        // would send an empty body.
                        if (!describeResponseCode(activity, httpConn.getResponseCode(), respMsg)) {
                            if(fragment.isVisible()) {
                                showOnUiThread(activity,
                                        activity.getString(R.string.verify), respMsg.value,
                                        activity.getString(R.string.msg_close));
                            }
                            // Early returns here and below leave the connection without
                            // disconnect; only the fragment check guards the dialog, never the
                            // return.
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
                    if (!readServerNumber(httpConn, terminalSettings, "Cp1250")) {
                        FileLogger.writeLog("(TerminalXML_SprawdzPoprawnoscLoginPass:TerminalXML_PobierzNrSerwera)",null);
                        if(fragment.isVisible()) {
                            showOnUiThread(activity,
                                    activity.getString(R.string.verify), activity.getString(R.string.bad_loginpassword),
                                    activity.getString(R.string.msg_close));
                        }
                        ok=false;
                    } else {
                        // The second request must go to the server number returned by
                        // LoginSerwera, so selectServer runs only after readServerNumber succeeds.
                        selectServer(terminalSettings, TerminalConfig.ASSIGNED_SERVER);

                        HttpURLConnection httpConn2=createPostConnection(terminalSettings);
                        if(httpConn2==null){
                            ok=false;
                        } else {
                            //////////////
                            // KOMUNIKACJA: Logowanie
                            //////////////
                            String xmlLogin = "".concat("<ROZKAZ>Logowanie</ROZKAZ>")
                                    .concat("<LOGIN>".concat(terminalSettings.title.concat("</LOGIN>")))
                                    .concat("<HASLO>".concat(terminalSettings.subtitle.concat("</HASLO>")));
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

                            // Unlike the first step, the code here comes from readResponseCode,
                            // which also receives the settings, so the result of Logowanie may
                            // update them; ok is true only for HTTP 200.
                            ok=describeResponseCode(activity, readResponseCode(httpConn2, terminalSettings), respMsg);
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

    //KOMENTARZ: Zamienia kod odpowiedzi na komunikat dla uzytkownika; true tylko dla 200
    private static boolean describeResponseCode(Context context, int code, BoxHolders.StringBox<String> msg) {

            boolean ok = false;
            switch (code)
            {
                // Negative codes are not HTTP statuses; they are values passed in by
                // readResponseCode for internal error and timeout.
                case -1:
                    // internal error

                    msg.value = context.getString(R.string.internal_error);
                    break;
                case HttpURLConnection.HTTP_OK:
                    msg.value = context.getString(R.string.data_are_correct);
                    ok=true;
                    break;
                // 201 is treated as bad login or password, not as HTTP Created, so it must stay
                // outside the success case.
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
    public static boolean isNetworkAvailable(Context context, BoxHolders.StringBox<String> msg){

        if (context==null) return false;

        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default message is set before the manager check so every false return from here on
        // leaves a description; the null-context return leaves msg unchanged.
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
        // Only mobile and Wi-Fi count as available; any other connected type, such as Ethernet,
        // returns false with the generic network error message.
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
        return false;
    }


    //KOMENTARZ: rozbicie pierwszego pola na nazwe i wartosc, para [tagName, tagValue]
    private static boolean parseXmlTag(String xml, BoxHolders.Pair<String, String> result){

        // Only the first '<' and first '>' are used; input must begin with an opening tag,
        // otherwise the tag name is taken from whatever lies between them.
        int startIdx = xml.indexOf("<");              /* Poczatek tokena */
        if ( startIdx == -1 ) return false;
        int stopIdx = xml.indexOf(">");                /* Koniec TAGu */
        if ( stopIdx == -1 ) return false;
        // If '>' comes before '<', substring throws StringIndexOutOfBoundsException instead of
        // returning false.
        result.first=xml.substring(startIdx+1, stopIdx);
        // The closing tag is searched from the start of the whole string, so with repeated tags
        // the first closing match wins, whatever follows the first opening tag.
        int closeTagIdx=xml.indexOf("</"+result.first+">");
        if(closeTagIdx==-1) return false;
        result.second=xml.substring(stopIdx+1,closeTagIdx);



        return true;
    }
    
    //KOMENTARZ: zakres pola razem z TAGami: od poczatku znacznika otwierajacego do konca zamykajacego
    public static boolean findXmlTagRange(String xml, String tag, BoxHolders.Pair<Integer, Integer> result) {

		result.first = -1;         /* Poczatek pola w informacji */

		result.second= -1;         /* Koniec pola w informacji */
		
		/* Szukamy starttaga dla pola */
		int startIdx= xml.indexOf("<".concat(tag).concat(">")); 
		int stopIdx= xml.indexOf("</".concat(tag).concat(">")); 
		
		if ( startIdx == -1 || stopIdx == -1 ) {
			return false;
		}
	    
	    result.first= startIdx;   
		// Example: tag "ID" closes as "</ID>", five chars, so the end index is stopIdx + 2 + 3,
		// one past the closing '>', suitable as an exclusive substring end.
		result.second= stopIdx+tag.length()+3; //KOMENTARZ: za znacznikiem "</" + tag + ">"
	    
		return true;
	}
    
    // Zakladam, ze zawsze operacja wykonywana na fieldzie otoczonym TAGamii
    public static boolean getXmlTagValue(String dataXML,String fieldName,BoxHolders.StringBox<String> data)
    {

        // Cleared first so a caller that ignores the return value never sees a stale value.
        data.value="";
        
        String startTAG="<".concat(fieldName).concat(">");
        int startIdx= dataXML.indexOf(startTAG);
        int stopIdx= dataXML.indexOf("</".concat(fieldName).concat(">"));
        
        if ( startIdx == -1 || stopIdx == -1 ) return false;
        // If the closing tag occurs before the opening tag, substring throws rather than returning
        // false; an empty field yields an empty string and true.
        data.value=dataXML.substring(startIdx+startTAG.length(), stopIdx);
        return true;
        
        
    }

    //KOMENTARZ: Zapisuje tekst do pliku w podanym folderze (folder tworzony, jesli go nie ma)
    private static boolean saveTextToFile(String folder, String fileName, String dataString){
        boolean ok=false;

        //KOMENTARZ: puste sciezki folderu lub pliku - nic nie zapisujemy
        if(!folder.equals("" ) && !fileName.equals("")) {


            File direction = new File(folder);
            if (!direction.exists()) {
                // mkdir creates one level only; if the parent is missing nothing is created and
                // the method returns false.
                direction.mkdir();
            }
            // Rechecked after mkdir because creation may fail, and an existing regular file with
            // that name must not be treated as the folder.
            if (direction.exists() && direction.isDirectory()) {


                //THIS IS WHERE DATA ARE TO BE KEPT
                File file = new File(folder, fileName);
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(file);

                    try {
                        // getBytes uses the platform default charset, and the existing file is
                        // overwritten, not appended.
                        fileOutputStream.write(dataString.getBytes());

                    } finally {
                        fileOutputStream.close();
                    }
                    // Set only after close in finally has completed without exception, so a failed
                    // close still returns false.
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

}
