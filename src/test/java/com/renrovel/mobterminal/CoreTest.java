package com.renrovel.mobterminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shared core as the screens use it, with no server. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    static TerminalConstants.TerminalSettings account(String login, String pass, int server, String name, String key) {
        TerminalConstants.TerminalSettings s = new TerminalConstants.TerminalSettings();
        s.login = login;
        s.password = pass;
        s.version = server;
        s.name = name;
        s.keyAlias = key;
        return s;
    }

    @Test
    public void accountsAreSavedAndLoadedBackWithTheRecordChosenByItsKey() {
        Application app = RuntimeEnvironment.getApplication();
        List<TerminalConstants.TerminalSettings> accounts = new ArrayList<>(Arrays.asList(
                account("jan", "p1", 2, "licencja_1", "k1"), account("ewa", "p2", 3, "licencja_2", "k2")));
        TerminalUtils.saveLicenseConfig(app, "k2", accounts);
        assertEquals("k2", PreferenceManager.getDefaultSharedPreferences(app).getString("kluczlic", ""));

        TerminalConstants.TerminalSettings current = new TerminalConstants.TerminalSettings();
        // Returns every saved record and copies the one whose keyAlias equals the given key into
        // current.
        List<TerminalConstants.TerminalSettings> loaded = TerminalUtils.loadLicenses(app, current, "k2");
        assertEquals(2, loaded.size());
        assertEquals("jan", loaded.get(0).login);
        assertEquals("p1", loaded.get(0).password);
        assertEquals(2, loaded.get(0).version);
        assertEquals("licencja_1", loaded.get(0).name);
        assertEquals("ewa", current.login);
        assertEquals("licencja_2", current.name);

        // an unknown key falls back to the first record
        TerminalConstants.TerminalSettings fallback = new TerminalConstants.TerminalSettings();
        TerminalUtils.loadLicenses(app, fallback, "nope");
        assertEquals("jan", fallback.login);

        // Saving an empty list with an empty key deletes both the cfg/lic.cfg file and the saved
        // key, so a later load returns an empty list.
        TerminalUtils.saveLicenseConfig(app, "", new ArrayList<>());
        assertFalse(new File(app.getFilesDir(), "cfg/lic.cfg").exists());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("kluczlic"));
        assertTrue(TerminalUtils.loadLicenses(app, new TerminalConstants.TerminalSettings(), "").isEmpty());
    }

    @Test
    public void tagValuesAndBlocksAreReadFromReplies() {
        BoxHolders.Single<String> value = new BoxHolders.Single<>("old");
        assertTrue(TerminalUtils.getXmlTagValue("<A>1</A><IDSESJI>abc</IDSESJI>", "IDSESJI", value));
        assertEquals("abc", value.value);
        // With no closing tag the call returns false and sets the holder to "". The old value is
        // not kept.
        assertFalse(TerminalUtils.getXmlTagValue("<IDSESJI>abc", "IDSESJI", value));
        assertEquals("", value.value);

        // Blocks run from a "<PJ>" line to a "</PJ>" line. The "x" between them belongs to no
        // block.
        List<String> lines = Arrays.asList("<PJ>", "<SN>1</SN>", "</PJ>", "x", "<PJ>", "<SN>2</SN>", "</PJ>", "<PJ>", "<SN>3</SN>");
        List<String> block = new ArrayList<>();
        BoxHolders.Pair<Integer, Integer> range = new BoxHolders.Pair<>(0, 0);
        List<String> found = new ArrayList<>();
        // The block is refilled on each call with the opening line at index 0, so index 1 is the
        // SN line. The search starts at range.first, and range.second is set past the block.
        while (TerminalUtils.extractTaggedLines(lines, "PJ", block, range)) {
            found.add(block.get(1));
            // Without this advance the loop would find the first block forever.
            range.first = range.second;
        }
        // the unclosed last block is not returned
        assertEquals(Arrays.asList("<SN>1</SN>", "<SN>2</SN>"), found);
    }

    @Test
    public void endpointTakesTheHostedServerAndOffsetsThePort() {
        TerminalConstants.TerminalSettings s = new TerminalConstants.TerminalSettings();
        s.version = 7;
        // The offset is added to 8090: 3 gives 8093 and 0 gives 8090. Version 7 comes back as 1.
        TerminalUtils.configureEndpoint(s, 3);
        assertEquals(1, s.version);
        assertEquals("http://fleet.example", s.serverUrl);
        assertEquals(8093, s.port);
        // useSsl does not change the scheme of the URL.
        s.useSsl = true;
        s.version = 4;
        TerminalUtils.configureEndpoint(s, 0);
        assertEquals("http://fleet.example", s.serverUrl);
        assertEquals(8090, s.port);
    }

    @Test
    public void durationsAreFormattedByUnit() {
        // 90061000 ms is 90061 s, which is 86400 + 3600 + 61: one day, one hour, one minute and
        // one second. Zero minutes stay shown between other units, and anything under a second
        // gives "-".
        assertEquals("1d 1h 1m 1s", TerminalUtils.formatDuration(90061000L));
        assertEquals("1h 0m 5s", TerminalUtils.formatDuration(3605000L));
        assertEquals("-", TerminalUtils.formatDuration(999L));
        // The minute forms drop the seconds, so under a minute gives "-". 1570 minutes is 1440 +
        // 120 + 10; a negative count gives "".
        assertEquals("1d 1h 1m", TerminalUtils.formatDurationMinutes(90061000L));
        assertEquals("-", TerminalUtils.formatDurationMinutes(59000L));
        assertEquals("1d:2h:10m", TerminalUtils.formatMinutes(1570));
        assertEquals("", TerminalUtils.formatMinutes(-5));
    }

    @Test
    public void hexFieldsDecodeByPairsAndInvalidPairsGiveZero() {
        int[] out = new int[3];
        // The pairs are "1G", "2F", "a0". The invalid "1G" gives 0 and lowercase is accepted. The
        // array holds three values, so the trailing "x" is never read.
        TerminalUtils.decodeNibbles("1G2Fa0x", out);
        assertArrayEquals(new int[] {0, 0x2F, 0xA0}, out);
    }

    @Test
    public void recordFieldsAtTheEndOfTheRecordAreRead() {
        // A 228-byte little-endian record, with the int at 224 filling its last four bytes. With 1
        // at 116 and 0.5 at 168 the window comes out as 43200, half of 86400.
        java.nio.ByteBuffer record = java.nio.ByteBuffer.allocate(228).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        record.putInt(116, 1).putDouble(168, 0.5).putInt(224, 7);
        TerminalConstants.PacketHeader header = TerminalUtils.parseRecord(record.array());
        assertEquals(43200L, header.windowSize);
        assertEquals(7, header.packetType);
    }

    private static MapModels.RoutePoint point(long time, int state, double lat) {
        MapModels.RoutePoint p = new MapModels.RoutePoint();
        p.time = time;
        p.y = state;
        p.latLng = new LatLng(lat, 19.0);
        return p;
    }

    @Test
    public void routePruningDropsOldAndRepeatedPointsAndTimesTheStops() {
        // A static setting, so any later test in this process sees the one-hour trail.
        TerminalConstants.trailSettings = new TerminalConstants.TrailSettings();
        TerminalConstants.trailSettings.trailLength = 1; // one hour kept
        long now = System.currentTimeMillis() / 1000L;
        MapModels.PolylineRoute route = new MapModels.PolylineRoute();
        route.points.add(point(now - 7200, 1, 50.0));  // older than an hour
        route.points.add(point(now - 1000, 0, 50.1));  // stop begins
        route.points.add(point(now - 900, 0, 50.1));   // same state and place
        route.points.add(point(now - 400, 1, 50.2));   // moving again
        // The point at -7200 is older than the hour and goes. The one at -900 repeats the state
        // and place of -1000 and also goes. The stop at -1000 gets x = 600, the seconds until the
        // move at -400; the last point gets 0.
        TerminalUtils.pruneOldPoints(route);
        assertEquals(2, route.points.size());
        assertEquals(600, route.points.get(0).x);
        assertEquals(0, route.points.get(1).x);
    }
}
