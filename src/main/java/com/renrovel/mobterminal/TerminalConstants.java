/*
 * Holds the app's process-wide mutable state in static fields: atomic request counters, icon
 * strings, display density, sync times, the active and saved account settings and the trail
 * settings. Small holder classes group related values. Most carry no behaviour beyond constructor
 * defaults, and one holds integer mode constants. Because the static fields are shared by every
 * caller, any code that assigns one changes it for all readers.
 */
package com.renrovel.mobterminal;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class TerminalConstants {
    /**
     * Indexed by a nibble value from 0 to 15, giving an uppercase digit. For example, byte 0x3C
     * splits into 3 and 12, which map to '3' and 'C'.
     */
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * Each counter starts at 0. Its atomic increment and read operations work correctly from
     * several threads without external locking.
     */
    public static AtomicInteger refreshRequested = new AtomicInteger();
    public static AtomicInteger stateCheckRequested = new AtomicInteger();
    public static AtomicInteger eventsUpdated = new AtomicInteger();
    public static AtomicInteger redrawRequested = new AtomicInteger();
    /**
     * The string fields have no initializer, so each is null until something assigns it.
     */
    public static String iconStop;
    public static String iconFinish;
    public static String draftText;
    public static String iconStart;
    public static String iconAngle180;
    public static String iconRefuel;
    public static String iconFailure;
    public static String iconAngle225;
    /**
     * Both sync times start at 0 until assigned.
     */
    public static long areasFileSync;
    public static String iconAngle0;
    public static String iconSms;
    public static String iconStopping;
    public static String iconCluster;
    public static String selectedMenuTag;
    public static String iconAdBlueRefuel;
    /**
     * Starts at 0.0f until assigned.
     */
    public static float density;
    public static String iconLoss;
    public static String iconAdBlueLoss;
    public static String iconUnreadMark;
    public static String bufferText;
    public static int portOffset;
    public static long areasServerSync;
    public static String iconAngle45;
    /**
     * Starts as null; no default instance is created.
     */
    public static TrailSettings trailSettings;
    public static TerminalSettings settings;
    public static String iconDefault;
    /**
     * Stays null until a list is assigned, so it must be checked before iterating.
     */
    public static List<TerminalSettings> savedAccounts;
    public static boolean accountChanged;
    public static String iconAngle315;
    public static String iconAngle270;
    public static String iconStandby;
    public static String iconAngle90;
    public static String iconAngle135;

    /**
     * Each of the six labels gets its own TextBuffer, so changing one label never affects another.
     */
    public static final class ThermometerState {
        public boolean loaded;
        public int currentIndex;
        public TextBuffer label1;
        public TextBuffer label2;
        public TextBuffer label3;
        public TextBuffer label4;
        public TextBuffer label5;
        public TextBuffer label6;
        public ThermometerState() {
            label1 = new TextBuffer();
            label2 = new TextBuffer();
            label3 = new TextBuffer();
            label4 = new TextBuffer();
            label5 = new TextBuffer();
            label6 = new TextBuffer();
            // -1 lies below any zero-based index, and loaded starts false.
            currentIndex = -1;
            loaded = false;
        }
    }

    /**
     * Every flag defaults to false, so a new instance has all route options switched off.
     */
    public static final class RouteOptions {
        public boolean allRouteEnabled;
        public boolean tailsEnabled;
        public boolean stopsEnabled;
        public boolean stoppingEnabled;
        public boolean refuelingEnabled;
        public boolean lossesEnabled;
        public boolean refuelingAdBlueEnabled;
        public boolean lossesAdBlueEnabled;
    }

    public static final class StateName {
        public String name;
        public int number;
    }

    /**
     * The remaining fields default to 0 or null.
     */
    public static final class PacketHeader {
        public long packetLength;
        public long sourceAddress;
        public long destinationAddress;
        public int[] headerWords;
        public int packetType;
        public long sequenceNumber;
        public long windowSize;
        public long checksum;
        public long segmentStart;
        public long segmentEnd;
        public long ackNumber;
        public int headerVersion;
        public String payloadLabel;
        public int flags;
        public PacketHeader() {
            // A fixed array of 16 zeroed ints, allocated per instance.
            headerWords = new int[16];
        }
    }

    public static final class MapViewSettings {
        public int vehicleViewMode;
        public int areasMode;
        public int trailMode;
        public int mapType;
        /**
         * A new instance starts with vehicleViewMode at 3 and the other three modes at 0.
         */
        public MapViewSettings() {
            vehicleViewMode = 3;
            areasMode = 0;
            trailMode = 0;
            mapType = 0;
        }
    }

    /**
     * The begin and end times and the selected range all start at 0.
     */
    public static final class RangeOptions {
        public boolean fullAnalysisEnabled;
        public boolean fastRouteEnabled;
        public long endTime;
        public int selectedRange;
        public long beginTime;
    }

    public static final class TrailSettings {
        public long trailStart;
        public int trailLength;
        public int tailLength;
        public int trailWidth;
    }

    /**
     * Modes are plain int constants rather than an enum, so any int can be passed where a mode is
     * expected.
     */
    public static final class TerminalMode {
        public static final int SEARCH =5;
        public static final int NORMAL =1;
        public static final int INSERT =2;
        public static final int REPLACE =3;
        public static final int SELECT =4;
        private static final int[] ORDINAL_VALUES;
        static {
            // Holds the constants in ascending value order, 1 to 5. SEARCH is declared first but
            // goes last here.
            ORDINAL_VALUES = new int[] { NORMAL, INSERT, REPLACE, SELECT, SEARCH };
        }

        /**
         * The class is final and this constructor is protected, so only code in the same package
         * can create instances.
         */
        protected TerminalMode() {
        }
    }

    public static final class TerminalSettings {
        public int version;
        public String password;
        public String login;
        public int port;
        public boolean useSsl;
        public boolean autoReconnect;
        public String sessionId;
        public int refreshSeconds;
        public String hostname;
        public String username;
        public String notes;
        public String name;
        public String serverUrl;
        public String keyAlias;
        /**
         * Every string starts as "" rather than null, so a fresh instance supports string calls
         * without null checks. autoReconnect is the only flag that starts true.
         */
        public TerminalSettings() {
            version = 1;
            login = "";
            password = "";
            hostname = "";
            refreshSeconds = 0;
            username = "";
            notes = "";
            name = "";
            serverUrl = "";
            keyAlias = "";
            port = 0;
            useSsl = false;
            autoReconnect = true;
            sessionId = "";
        }
    }

    public static final class TextBuffer {
        /**
         * Package-private and initialized to "", so it is never null unless code in the package
         * sets it so.
         */
        String value;
        public TextBuffer() {
            value = "";
        }
    }

}
