package com.renrovel.mobterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import fleetserver.FleetServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import pl.com.ekotrade.mobterminal.R;

/** The app's session and fleet jobs against the fleet server stand-in (stubs/fleetserver). */
@RunWith(RobolectricTestRunner.class)
public class ServerSessionTest {

    /** A shown screen, as the login screen that calls checkLoginPassword. */
    public static class ScreenFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new FrameLayout(getActivity());
        }
    }

    private Activity activity;

    @BeforeClass
    public static void startServer() {
        // Started once for the whole class; the server keeps its sessions in memory across tests,
        // so every test logs in for itself.
        FleetServer.ensureStarted();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // TerminalConstants holds the settings in static fields, so each test starts from a fresh
        // account and trail settings instead of whatever an earlier test left there.
        TerminalConstants.settings = account("demo123");
        TerminalConstants.trailSettings = new TerminalConstants.TrailSettings();
    }

    private static TerminalConstants.TerminalSettings account(String password) {
        TerminalConstants.TerminalSettings s = new TerminalConstants.TerminalSettings();
        s.login = "demo";
        s.password = password;
        return s;
    }

    private ScreenFragment shownFragment() {
        ScreenFragment fragment = new ScreenFragment();
        // commitNow attaches the fragment at once, so it is already shown when checkLoginPassword
        // gets it, as a real login screen would be.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isVisible());
        return fragment;
    }

    @Test
    public void bothTwoStepLoginsReachASessionOnTheServerTheyWereSent() {
        // Checked first, so the false results further down cannot come from a missing network.
        assertTrue(TerminalUtils.isNetworkAvailable(activity, null));
        TerminalConstants.TerminalSettings checked = account("demo123");
        // checkLoginPassword fills the settings object it is given, not
        // TerminalConstants.settings.
        assertTrue(TerminalUtils.checkLoginPassword(shownFragment(), activity, checked));
        assertEquals(2, checked.version);
        assertFalse(checked.sessionId.isEmpty());
        assertEquals(15, checked.refreshSeconds);

        assertTrue(TerminalUtils.loginToServer(activity, false));
        TerminalConstants.TerminalSettings s = TerminalConstants.settings;
        assertEquals(2, s.version);
        assertFalse(s.sessionId.isEmpty());
        // Each login opens its own session, so the two ids differ.
        assertNotEquals(checked.sessionId, s.sessionId);
        assertEquals(15, s.refreshSeconds);
        assertEquals("http://fleet.example", s.serverUrl);
        // The port is only checked against a range, not a single value.
        assertTrue(s.port >= 8090 && s.port <= 8094);
    }

    @Test
    public void aWrongPasswordEndsInTheBadLoginMessageWithNoSession() {
        TerminalConstants.TerminalSettings checked = account("demo124");
        assertFalse(TerminalUtils.checkLoginPassword(shownFragment(), activity, checked));
        assertEquals("", checked.sessionId);
        // The error dialog shows up only after the pending main-looper tasks have run.
        ShadowLooper.idleMainLooper();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The text must match exactly, including the trailing CRLF.
        assertEquals(activity.getString(R.string.bad_loginpassword) + "\r\n", message.getText().toString());

        TerminalConstants.settings = account("demo124");
        assertFalse(TerminalUtils.loginToServer(activity, false));
        assertEquals("", TerminalConstants.settings.sessionId);
        assertFalse(TerminalUtils.fetchAvailableVehicles(activity, new ArrayList<>()));
    }

    @Test
    public void aSessionTheServerDoesNotKnowMakesTheAppLogInAgain() {
        // as after a restart of the server, which keeps its sessions in memory
        TerminalConstants.settings.sessionId = "5e5510f0ffbeef01";
        // The first fetch fails but logs in again and stores the new session, so the caller has to
        // call a second time to get the vehicles.
        List<MapModels.MapItem> vehicles = new ArrayList<>();
        assertFalse(TerminalUtils.fetchAvailableVehicles(activity, vehicles));
        String session = TerminalConstants.settings.sessionId;
        assertFalse(session.isEmpty());
        assertNotEquals("5e5510f0ffbeef01", session);

        assertTrue(TerminalUtils.fetchAvailableVehicles(activity, vehicles));
        assertEquals(session, TerminalConstants.settings.sessionId);
        assertEquals(5, vehicles.size());
    }

    @Test
    public void currentEventsReachTheVehiclesRecordsAndAreasFollowTheirSyncTime() throws Exception {
        List<MapModels.MapItem> vehicles = new ArrayList<>();
        assertTrue(TerminalUtils.fetchAvailableVehicles(activity, vehicles));
        // The MapItem objects in this list are the ones sendCurrentEvents fills: scania.event is
        // read below without fetching it again.
        MapModels.MapItem scania = vehicles.get(0);
        assertEquals("Scania R450 chłodnia", scania.key);
        assertEquals(101, scania.rank);
        assertEquals(5001, scania.level);
        assertEquals("PO 4521K", scania.address);

        List<MapModels.VehicleEvent> viewPorts = new ArrayList<>();
        List<TerminalConstants.StateName> stateNames = new ArrayList<>();
        int[] positions = new int[74];
        // sendCurrentEvents reads this table, so it has to be filled by initLookupTable first.
        TerminalUtils.initLookupTable(positions);
        assertTrue(TerminalUtils.sendCurrentEvents(activity, vehicles, viewPorts, stateNames, positions));
        assertEquals(5, viewPorts.size());
        // The list index starts at 0 but state numbers start at 1: index 2 holds number 3.
        assertEquals(3, stateNames.get(2).number);
        assertEquals("Awaria", stateNames.get(2).name);
        // the last point of each vehicle in fleet-data.txt
        MapModels.VehicleEvent v = scania.event;
        assertEquals(5001, v.serialNumber);
        assertEquals(52.465, v.latitude, 1e-9);
        assertEquals(16.982, v.longitude, 1e-9);
        assertEquals(25, v.vv);
        assertEquals(1, v.viewMode);
        assertEquals(1, v.inParam);
        assertEquals(446, v.pal);
        assertEquals(1600, v.obr);
        assertEquals(3, v.timers.tr1);
        assertEquals(4, v.timers.tr2);
        int[] states = new int[5];
        for (int i = 0; i < 5; i++)
            states[i] = vehicles.get(i).event.viewMode;
        assertEquals("[1, 2, 3, 4, 1]", Arrays.toString(states));
        assertEquals(0, vehicles.get(3).event.inParam);

        // LastSynObszary moved the areas' time on, so the areas are fetched and kept
        TerminalConstants.areasFileSync = 0;
        assertTrue(TerminalConstants.areasServerSync > 0);
        assertTrue(TerminalUtils.loadPolygonAreas(activity, new ArrayList<>()));
        assertEquals(TerminalConstants.areasServerSync, TerminalConstants.areasFileSync);
        String areas = new String(Files.readAllBytes(new File(activity.getFilesDir(), "obszary.xml").toPath()));
        assertTrue(areas.contains("<N>Baza Poznań</N>\r\n"));
    }

    @Test
    public void trackPointsComeBackAtTheirRealTimesInAnyZoneAndMessagesAreSent() {
        TimeZone zone = TimeZone.getDefault();
        // A zone with a +5:30 offset would shift every track point by hours if server times were
        // read as local time. The finally block puts the old zone back for the tests that follow.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            TerminalConstants.trailSettings.trailLength = 5; // three hours back
            MapModels.PolylineRoute route = new MapModels.PolylineRoute();
            assertTrue(TerminalUtils.fetchTrackSegments(activity, 5001, route));
            long now = System.currentTimeMillis() / 1000;
            assertTrue(route.points.size() > 5);
            MapModels.RoutePoint last = route.points.get(route.points.size() - 1);
            // The newest point lies in the last 600 seconds and never in the future.
            assertTrue(last.time <= now && last.time > now - 600);
            assertEquals(52.465, last.latLng.latitude, 1e-9);
        } finally {
            TimeZone.setDefault(zone);
        }
        assertTrue(TerminalUtils.sendMessage(activity, 5002, System.currentTimeMillis(), "Jedź na rampę 2 / pilne"));
        // A vehicle the server does not know makes sendMessage return false.
        assertFalse(TerminalUtils.sendMessage(activity, 9999, System.currentTimeMillis(), "Nikt"));
    }
}
