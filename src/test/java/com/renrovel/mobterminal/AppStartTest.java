package com.renrovel.mobterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fleetserver.FleetServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Job 1, the start command of the README: the app starts from its launcher as on a phone, with an
 * account saved earlier and the server stand-in running, and its first screen is written to
 * target/start-screen.png and target/start-screen.txt (the visible texts).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /** Waits for the background threads, running the main looper, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for at most 30 s. Each round runs the main looper so that results
        // posted by background threads get applied, and the assertion fails the test once the
        // deadline passes.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
        // One more idle after the condition holds, so work posted by the step that made it true
        // runs before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** The demo account saved as the accounts screen saves it, the server started, the app launched. */
    static ActivityController<page1_activity> launch() throws InterruptedException {
        FleetServer.ensureStarted();
        // the notify sound has no media behind it under Robolectric
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // The account's keyAlias and the saved key are both "k1", so loading with the saved key
        // picks this record.
        Application app = RuntimeEnvironment.getApplication();
        TerminalConstants.TerminalSettings account = new TerminalConstants.TerminalSettings();
        account.login = "demo";
        account.password = "demo123";
        account.version = 2;
        account.name = "Demo";
        account.keyAlias = "k1";
        TerminalUtils.saveLicenseConfig(app, "k1", new ArrayList<>(Collections.singletonList(account)));

        // Setting up the splash screen starts the next screen. Robolectric only records that
        // intent, so it is taken and launched by hand below.
        Robolectric.buildActivity(splash_screen_activity.class).setup();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(page1_activity.class.getName(), started.getComponent().getClassName());
        // Built from the recorded intent, so any extras the splash screen put in reach
        // page1_activity.
        ActivityController<page1_activity> controller = Robolectric.buildActivity(page1_activity.class, started).setup();
        page1_activity activity = controller.get();
        drawScreen(activity);
        // Every vehicle needs a marker with a non-zero latitude. A marker still at latitude 0 has
        // not been placed yet.
        await(() -> !page1_activity.vehicleItems.isEmpty() && page1_activity.vehicleItems.stream().allMatch(i -> i.marker != null
                && i.marker.getPosition().latitude != 0));
        return controller;
    }

    /** Ends the activity and waits for its refresh thread, which fills the shared vehicle list, to end. */
    static void finish(ActivityController<page1_activity> controller) throws InterruptedException {
        // Goes through the lifecycle in Android's order, so the activity's stop and destroy steps
        // all run.
        controller.pause().stop().destroy();
        // Joins every live thread with a MapRefreshTask frame on its stack, for up to 10 s each.
        // This keeps a leftover thread from filling the static vehicleItems during the next test.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            for (StackTraceElement frame : thread.getStackTrace())
                if (frame.getClassName().equals(MapRefreshTask.class.getName())) thread.join(10000);
    }

    /**
     * The decor view must already be laid out: a width or height of 0 makes createBitmap throw.
     * Native graphics mode makes the drawn pixels real.
     */
    static Bitmap drawScreen(page1_activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Depth first. An invisible or gone view skips its whole subtree, and empty texts are left
     * out, one line per text.
     */
    static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void theLauncherOpensTheMapWithTheServersVehiclesAndTheScreenIsSaved() throws Exception {
        ActivityController<page1_activity> controller = launch();
        page1_activity activity = controller.get();
        // The launch must have loaded five vehicles.
        assertEquals(5, page1_activity.vehicleItems.size());
        assertEquals("Demo", ((TextView) activity.findViewById(pl.com.ekotrade.mobterminal.R.id.toolbar_title)).getText().toString());

        // The path is relative to the working directory. mkdirs returns false when the directory
        // already exists, and that is ignored.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            drawScreen(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        texts(activity.getWindow().getDecorView(), text);
        Files.write(new File("target/start-screen.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        finish(controller);
    }
}
