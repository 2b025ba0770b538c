/*
 * Appends timestamped lines to log.txt in a static directory that callers set beforehand.
 */
package com.renrovel.mobterminal;

import android.text.format.DateFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public final class FileLogger {
    /**
     * Must be set before writeLog is called, since equals is called on it; an empty string turns
     * logging off.
     */
    public static String logDirectory;

    public static void writeLog(String msg, Throwable ex) {
        File logFile;
        BufferedWriter writer;

        if(!logDirectory.equals("")) {
            logFile = new File(logDirectory, "log.txt");
            // A missing file is created first; if that fails, the error is printed and nothing is
            // logged.
            if (!logFile.exists())
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            try {
                // Opening with append set to true adds to the end instead of overwriting; each
                // line reads "<date time> > msg , exception", without the exception part when ex
                // is null.
                writer = new BufferedWriter(new FileWriter(logFile, true));
                Date now = new Date();
                String str = DateFormat.format("yyyy-MM-dd HH:mm:ss", now).toString();
                if (ex != null)
                    writer.append(str.concat(" > ").concat(msg).concat(" , ").concat(ex.toString()));
                else
                    writer.append(str.concat(" > ").concat(msg));
                writer.newLine();
                writer.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }
}
