package com.renrovel.mobterminal;

import static com.renrovel.mobterminal.RidesTest.DAY;
import static com.renrovel.mobterminal.RidesTest.load;
import static com.renrovel.mobterminal.RidesTest.message;
import static com.renrovel.mobterminal.RidesTest.rangeScreen;
import static com.renrovel.mobterminal.RidesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import fleetserver.FleetServer;

import java.util.Arrays;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.com.ekotrade.mobterminal.R;

/** The rules the ride jobs rest on: range checks and bounds, event parsing, summary sums, seek positions. */
@RunWith(RobolectricTestRunner.class)
public class RidesRulesTest {
    /**
     * The JVM's default zone, restored after each test, because the noon zone below is set
     * globally.
     */
    private TimeZone zone;

    @BeforeClass
    public static void startServer() {
        FleetServer.ensureStarted();
    }

    @Before
    public void setUp() {
        // The same static account and fresh trail settings as the ride tests.
        new RidesTest().setUp();
        // a zone where it is about noon now, so that today, yesterday and the last 7 days all hold
        // points of the data file whatever the time of the run
        zone = TimeZone.getDefault();
        // This offset makes local time about noon, cut to whole minutes. At 15:30 UTC, now % DAY
        // is 55,800,000 ms, and 43,200,000 - 55,800,000 gives -3h 30m.
        long offset = (12 * 3600000L - System.currentTimeMillis() % DAY) / 60000 * 60000;
        TimeZone.setDefault(new SimpleTimeZone((int) (offset < -12 * 3600000L ? offset + DAY : offset), "noon"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static String refusal(long begin, long end) throws Exception {
        // Range choice 3 is the custom range with the given bounds.
        rides_intervals_activity screen = rangeScreen(5001, "Scania", 3, begin, end);
        assertNull(load(screen));
        assertNull(shadowOf(screen).getNextStartedActivity());
        // "accepted" stands for the no-data message: the range passed every check and only held no
        // rides.
        return message().replace(screen.getString(R.string.no_data_to_generate_report), "accepted");
    }

    @Test
    public void aCustomRangeMustRunForwardForTwoMinutesToThirtyOneDays() throws Exception {
        rides_intervals_activity any = rangeScreen(5001, "Scania", 0, 0, 0);
        long past = 1577880000000L; // 2020, no rides there
        assertEquals(any.getString(R.string.incorrect_datetime_range), refusal(past, past));
        // The end must be after the begin; equal and earlier ends are refused alike.
        assertEquals(any.getString(R.string.incorrect_datetime_range), refusal(past, past - 60000));
        // Two minutes is the shortest range: 119 s is refused and 120 s passes.
        assertEquals(any.getString(R.string.datetime_range_too_short), refusal(past, past + 119000));
        assertEquals("accepted", refusal(past, past + 120000));
        // The longest range is 31 days, 2,678,400,000 ms. 999 ms more still passes and a full
        // second more is refused, so an excess under one second is ignored.
        assertEquals("accepted", refusal(past, past + 31 * DAY + 999));
        assertEquals(any.getString(R.string.datetime_range_too_long), refusal(past, past + 31 * DAY + 1000));
    }

    private static long[] bounds(int range) throws Exception {
        Intent intent = load(rangeScreen(5001, "Scania", range, 0, 0));
        // czasOd and czasDo carry the range the map screen is opened with.
        return new long[] {intent.getLongExtra("czasOd", 0), intent.getLongExtra("czasDo", 0)};
    }

    private static long at(int daysBack, int hour, int minute) {
        // Local time in the default zone, which setUp sets to noon, with seconds and milliseconds
        // cleared.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysBack);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void todayYesterdayAndTheLastSevenDaysRunFromMidnightToNowOrToTheLastMinuteOfYesterday() throws Exception {
        // Cut to whole seconds, as the range end is.
        long before = System.currentTimeMillis() / 1000 * 1000;
        long[] today = bounds(0);
        assertEquals(at(0, 0, 0), today[0]);
        // Today runs from local midnight to now, cut to a whole second.
        assertTrue(today[1] >= before && today[1] <= System.currentTimeMillis() && today[1] % 1000 == 0);
        long[] yesterday = bounds(1);
        assertEquals(at(1, 0, 0), yesterday[0]);
        // Yesterday and the last 7 days both end at 23:59:00 of yesterday, not 23:59:59.
        assertEquals(at(1, 23, 59), yesterday[1]);
        long[] week = bounds(2);
        assertEquals(at(7, 0, 0), week[0]);
        assertEquals(at(1, 23, 59), week[1]);
        // the points of the last 7 days leave out today's
        assertEquals(30, rides_map_activity.points.size());
    }

    @Test
    public void eventsBecomeRidePointsWithTheirFieldsAndTheSummaryGivesAveragesOverTheOdometer() throws Exception {
        long now = System.currentTimeMillis();
        Intent intent = load(rangeScreen(5001, "Scania", 3, now - 7 * DAY, now));
        // 39 points fall in the last 7 days up to now, against 30 when today is left out.
        assertEquals(39, rides_map_activity.points.size());
        // point|5001|9240|52.391500|16.958800|0|2|750|310.0|184210.0|3;4|
        MapModels.RidePoint first = rides_map_activity.points.get(0);
        assertEquals(52.3915, first.latitude, 1e-9);
        assertEquals(16.9588, first.longitude, 1e-9);
        assertEquals(0, (int) first.speed);
        assertEquals(750, (int) first.rpm);
        assertEquals(310.0f, first.fuelCan, 0);
        assertEquals(184210, (int) first.odometer);
        assertEquals(2, (byte) first.status);
        assertEquals(1, (byte) first.stopType);
        assertEquals("[9, 3, 10, 4]", Arrays.toString(first.cellData));
        assertNull(first.fuel);
        // Times are whole seconds and strictly rising through the list.
        assertEquals(0, first.time % 1000);
        for (int i = 1; i < 39; i++)
            assertTrue(rides_map_activity.points.get(i).time > rides_map_activity.points.get(i - 1).time);
        assertEquals(180.0f, rides_map_activity.points.get(13).fuel, 0);
        // the Volvo's 25 events hold one sent without its time (D): it is no ride point
        load(rangeScreen(5002, "Volvo FH 500", 3, now - 7 * DAY, now));
        assertEquals(24, rides_map_activity.points.size());

        // 43.9 l over 184356 - 184210 = 146 km in 240 minutes of driving
        assertEquals(43.9 * 100 / 146, intent.getDoubleExtra("sum_avFuelCon", 0), 1e-9);
        // Average speed is distance over driving time: 146 km / 4 h = 36.5 km/h.
        assertEquals(146 / 4.0, intent.getDoubleExtra("sum_avSpeed", 0), 1e-9);
        rides_map_activity map = Robolectric.buildActivity(rides_map_activity.class, intent).setup().get();
        waitFor(() -> map.map != null);
        // 43.9 * 100 / 146 = 30.068…, shown to one decimal as 30.1.
        assertEquals("30.1/100km", ((TextView) map.findViewById(R.id.rides_summary_avl)).getText().toString());
        RidesSummaryExpandableAdapter.Child driving = (RidesSummaryExpandableAdapter.Child)
                ((ExpandableListView) map.findViewById(R.id.rides_summaryList)).getExpandableListAdapter().getChild(0, 1);
        assertEquals("4h 0m", driving.value);
    }

    @Test
    public void theSeekBarRunsOverEveryPointAndTheCarIconFollowsTheDirectionOfTravel() throws Exception {
        rides_map_activity map = RidesTest.mapScreen();
        SeekBar seek = (SeekBar) map.findViewById(R.id.rides_seekBar);
        // There is one seek step per point, so the maximum is the last index.
        assertEquals(rides_map_activity.points.size() - 1, seek.getMax());
        seek.setProgress(seek.getMax());
        MapModels.RidePoint last = rides_map_activity.points.get(seek.getMax());
        assertEquals(last.latitude, map.currentMarker.getPosition().latitude, 1e-9);
        RidesTest.touch(map.findViewById(R.id.rides_seek_right), MotionEvent.ACTION_DOWN);
        RidesTest.touch(map.findViewById(R.id.rides_seek_right), MotionEvent.ACTION_UP);
        // The right arrow does not move past the last point.
        assertEquals(seek.getMax(), seek.getProgress());
        // driving from the depot to the east-north-east (80 degrees): the 45-90 arrow; standing with
        // the engine on: the plain marker
        seek.setProgress(1);
        assertEquals(TerminalConstants.iconAngle45, map.lastIconKey);
        seek.setProgress(0);
        assertEquals(TerminalConstants.iconDefault, map.lastIconKey);

        // a ride of a single point cannot be played
        // the stand-in's times count from its start, up to a few minutes before this test: the range
        // holds the point 9240 minutes before that start and not the next one, 10 minutes later
        long start = System.currentTimeMillis() - 9245 * 60000L;
        Intent one = load(rangeScreen(5001, "Scania", 3, start, start + 9 * 60000L));
        assertEquals(1, rides_map_activity.points.size());
        rides_map_activity single = Robolectric.buildActivity(rides_map_activity.class, one).setup().get();
        SeekBar bar = (SeekBar) single.findViewById(R.id.rides_seekBar);
        // A single point gets a bar with a maximum of 1 and no seek listener.
        assertEquals(1, bar.getMax());
        assertNull(shadowOf(bar).getOnSeekBarChangeListener());
    }
}
