package com.renrovel.mobterminal;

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

public final class MobileTerminalUtils {

  /**
   * Pobiera z serwera aktualne zdarzenia i przypisuje je do pozycji
   *  z ekranu terminala.
   * @param ctx aktywnosc, z ktorej pobierane sa ustawienia
   * @param list pozycje z ekranu terminala
   * @return true, gdy choc jedno zdarzenie przypisano do pozycji
   */
  public static boolean sendCurrentEvents(
  final Activity ctx,
  final List<MapModel.MapItem> list,
  final List<MapModel.ViewPort> vpList,
  final List<TerminalSession.ErrorInfo> errList,
  final int[] fromBox){
    boolean result=false;
    boolean computed=false;
    if(ctx != null && list != null){
      final Holders.StringBox<String> xmldata=new Holders.StringBox<>("");
      if(fetchTerminalXml(ctx,xmldata)){
        final HttpURLConnection con = createPostConnection(TerminalSession.settings);

        if(con != null){
          String payload=""
          .concat("<IDSESJI>"
          .concat(TerminalSession.settings.keyboardLayout)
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
              // A 201 reply triggers a fresh login and then a network check; no events are read
              // and the method returns false.
              case HttpURLConnection.HTTP_CREATED:
                if(loginToServer(ctx,false)){
                  isNetworkAvailable(ctx,xmldata);
                }
                break;
              case HttpURLConnection.HTTP_OK:
                final ByteArrayOutputStream bos = inflate(con.getInputStream());
                if(bos!=null){
                  // The response is decoded as Cp1250, so the split on CRLF and tag matching rely
                  // on that encoding.
                  String response = bos.toString("Cp1250");
                  bos.flush();bos.close();
                  // With an empty item list the response is read but vpList and errList keep their
                  // old contents.
                  if(list.size() != 0){
                    vpList.clear(); //uaktualnienie jednostek
                    errList.clear();
                    final List<String> arr = new ArrayList<>(Arrays.asList(response.split(
                        "\r\n")));
                    final List<String> tmp = new ArrayList<>();

                    final Holders.Pair<Integer,Integer> tagIndexes = new Holders.Pair<>(0,0);

                    if(extractTaggedLines(arr,"NAZWY",tmp,tagIndexes) ) {
                      parseRecords(arr,errList,tagIndexes);
                    }

                    // The event search starts after the NAZWY block, or at the start position left
                    // by that search when no NAZWY block was found.
                    tagIndexes.first = tagIndexes.second;
                    tagIndexes.second= 0;

                    // Each pass starts searching where the previous block ended, so blocks are
                    // consumed in order; the loop stops when no further ZDARZENIE block is found.
                    while(extractTaggedLines(arr,"ZDARZENIE",tmp,tagIndexes) ) {
                      final MapModel.ViewPort vp = parseResponseLines(tmp,fromBox);
                      // -1 oznacza brak wartosci
                      if(vp.radiusPx != -1 && vp.centerX != -1){
                        vpList.add(vp);
                      }
                      tagIndexes.first = tagIndexes.second;
                    }
                    final String lastSyn = findTagContentFrom(
                                            arr,"LastSynObszary",tagIndexes.first);
                    if(!lastSyn.equals("")){
                      final long ret = parseTimestamp(lastSyn);
                      // The stored time only moves forward; an older or equal LastSynObszary value
                      // leaves both the field and the preferences untouched.
                      if(ret>TerminalSession.timeoutMillis){
                        TerminalSession.timeoutMillis = ret;
                        final String filename = TerminalSession.settings.password.concat("_").concat(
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
                  // viewport was kept; otherwise the result stays false.
                  if(computed){
                    boolean find=false;
                    for(final MapModel.ViewPort vp:vpList){
                      final int nm = vp.radiusPx;
                      // Each viewport is attached to the first item whose rank equals its
                      // radiusPx; items with no match keep their previous viewport.
                      for(final MapModel.MapItem it:list){
                        if(it.rank==nm){
                          it.viewport = vp;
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
            AppLog.writeLog("(TerminalXML_PrzeslijAktualneZdarzenia) ",e);
          }
        }
      }
    }
    return result;
  }
  
}
