package com.renrovel.mobterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import pl.com.ekotrade.mobterminal.R;

/** The menu and settings screens of page2_activity, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private Application app;
    private page2_activity activity;
    /**
     * Collects the "message" extra of each broadcast on "page1Receiver". JUnit builds a new test
     * object for each test, so every test starts with an empty list.
     */
    private final List<String> reloads = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The chosen menu tag is static and survives between tests. Clearing it stops a "Map"
        // choice from an earlier test from preselecting and expanding the first group.
        TerminalConstants.selectedMenuTag = null;
        // Registered before any screen starts, so every reload the screens ask for during the test
        // is recorded, in order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloads.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("page1Receiver"));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** What the main screen sets up at its start, then its menu button opening page2. */
    private void start() {
        FileLogger.logDirectory = "";
        // The statics are rebuilt in the order the main screen uses, since page2 reads them when
        // it is created. A second start() therefore sees only what earlier steps saved, as a fresh
        // launch would.
        TerminalConstants.settings = new TerminalConstants.TerminalSettings();
        // The key stored under "kluczlic" picks which saved account fills the settings.
        TerminalConstants.savedAccounts = TerminalUtils.loadLicenses(app, TerminalConstants.settings, prefs().getString("kluczlic", ""));
        TerminalConstants.trailSettings = new TerminalConstants.TrailSettings();
        TerminalUtils.loadTrailSettings(app, TerminalConstants.trailSettings);
        // setup() runs create, start and resume and makes the activity visible, so the menu
        // buttons are laid out and have a real height.
        activity = Robolectric.buildActivity(page2_activity.class).setup().get();
    }

    private void saved(String key, TerminalConstants.TerminalSettings... accounts) {
        // Writes the accounts to storage with the given key as the chosen one. Call it before
        // start() so loadLicenses reads them.
        TerminalUtils.saveLicenseConfig(app, key, new ArrayList<>(Arrays.asList(accounts)));
    }

    private static void idle() {
        // Runs main looper tasks due within the next second, which here is enough for fragment
        // changes and the group's height animation to finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private Fragment top() {
        return activity.getFragmentManager().findFragmentById(R.id.menu_view);
    }

    private menuButton menu(int group, int item) {
        ViewGroup page = (ViewGroup) activity.findViewById(R.id.page2_view);
        // page2_view holds one child per menu group and each group holds its buttons, so (1, 0) is
        // the first button of the second group.
        return (menuButton) ((ViewGroup) page.getChildAt(group)).getChildAt(item);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void back() {
        click(R.id.toolbar_button);
    }

    private void pickOption(int pos) {
        ListView list = (ListView) activity.findViewById(R.id.menu_lista);
        // performItemClick needs a row view, so one is built from the adapter; the row id is taken
        // equal to its position.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        idle();
    }

    private LoginFragment openAccounts() {
        // Works both from the menu and from the Options screen. Only the menu needs its Options
        // button pressed first.
        if (top() instanceof MenuFragment) {
            menu(1, 0).performClick();
            idle();
        }
        pickOption(0);
        return (LoginFragment) top();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String s) {
        ((TextView) activity.findViewById(id)).setText(s);
    }

    private int selectedServer() {
        ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.btn_serwera_lay);
        // At most one server button may be selected, so a second one fails the assert. -1 means
        // none is selected.
        int selected = -1;
        for (int i = 0; i < buttons.getChildCount(); i++)
            if (buttons.getChildAt(i).isSelected()) {
                assertEquals(-1, selected);
                selected = i;
            }
        return selected;
    }

    /**
     * Searches depth first, the view itself included, and returns the first match or null.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void menuGroupsExpandOpenTheirScreensAndBackWalksOutOfTheActivity() {
        start();
        assertEquals("Menu", text(R.id.toolbar_title));
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.page2_view)).getChildCount());
        menuButton screens = menu(0, 0);
        View group = (View) screens.getParent();
        // The collapsed group is one button high; this is checked again after the group closes.
        int h = screens.getHeight();
        assertTrue(h > 0);
        screens.performClick();
        idle();
        // the bounce ends on its target of two buttons less one pixel
        assertEquals(2 * h - 1, group.getLayoutParams().height);
        screens.performClick();
        idle();
        assertEquals(h, group.getLayoutParams().height);

        menu(1, 0).performClick();
        idle();
        assertTrue(top() instanceof OptionsFragment);
        back();
        assertTrue(top() instanceof MenuFragment);
        menu(2, 0).performClick();
        idle();
        assertTrue(top() instanceof AboutFragment);
        back();
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());

        // the map entry closes the menu and is remembered, its group opening expanded next time
        start();
        menu(0, 1).performClick();
        // The map entry finishes the activity at once, with no looper idling needed.
        assertTrue(activity.isFinishing());
        assertEquals("Map", TerminalConstants.selectedMenuTag);
        start();
        // This start reads the remembered tag. The map button shows as selected and its group
        // opens already expanded, to the same height as after a click.
        assertTrue(menu(0, 1).isSelected());
        assertTrue(menu(0, 0).expanded);
        assertEquals(2 * h - 1, ((View) menu(0, 0).getParent()).getLayoutParams().height);
    }

    @Test
    public void optionsListConnectivityAndMapAndOpenTheirScreens() {
        start();
        menu(1, 0).performClick();
        idle();
        assertEquals("Options", text(R.id.toolbar_title));
        ListView list = (ListView) activity.findViewById(R.id.menu_lista);
        // There are two options: accounts at position 0 and map settings at 1.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Map", ((TextView) row.findViewById(R.id.opcje_lacznosc_txt)).getText().toString());
        assertTrue(((android.widget.ImageView) row.findViewById(R.id.img_srow_ikona)).getDrawable() != null);
        pickOption(0);
        assertTrue(top() instanceof LoginFragment);
        back();
        assertTrue(top() instanceof OptionsFragment);
        pickOption(1);
        assertTrue(top() instanceof MapSettingsFragment);
    }

    @Test
    public void accountsArePickedEditedDeletedAndKeptAcrossStarts() {
        saved("k1", CoreTest.account("jan", "p1", 2, "Jan", "k1"), CoreTest.account("ewa", "p2", 3, "Ewa", "k2"));
        start();
        openAccounts();
        assertEquals("jan", text(R.id.login));
        assertEquals("p1", text(R.id.pass));
        assertEquals("Jan", text(R.id.nazwa));
        // Server version 2 selects the second button, index 1.
        assertEquals(1, selectedServer());
        click(R.id.passclr);
        assertEquals("", text(R.id.pass));
        type(R.id.pass, "p1");

        click(R.id.listaLicencji);
        // The account picker lists the accounts by name in saved order. Picking one closes it and
        // fills the form.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Ewa", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("ewa", text(R.id.login));
        assertEquals(2, selectedServer());
        type(R.id.pass, "p2x");
        back();
        // Leaving after changing the login and password asks for exactly one reload, and the
        // picked account's key becomes the chosen one.
        assertEquals(Arrays.asList("activityReload"), reloads);
        assertEquals("k2", prefs().getString("kluczlic", ""));

        // delete asks first, then removes the account shown and shows the one left
        openAccounts();
        assertEquals("p2x", text(R.id.pass));
        click(R.id.kasujLicencje);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Nothing is removed until the confirmation's positive button is pressed.
        assertEquals(2, TerminalConstants.savedAccounts.size());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, TerminalConstants.savedAccounts.size());
        assertEquals("jan", text(R.id.login));
        back();

        start();
        assertEquals(1, TerminalConstants.savedAccounts.size());
        assertEquals("jan", TerminalConstants.settings.login);
        assertEquals("Jan", TerminalConstants.settings.name);
        assertTrue(new File(app.getFilesDir(), "cfg/lic.cfg").exists());
    }

    @Test
    public void verifyChecksTheAccountWithTheServerThenSavesItAndGoesBack() throws Exception {
        // The login goes to the fleet server over the network, off the main thread. Hence the
        // polling loops below: at most 200 rounds of 50 ms, about 10 seconds.
        fleetserver.FleetServer.ensureStarted();
        start();
        openAccounts();
        type(R.id.login, "demo");
        type(R.id.pass, "wrong");
        click(R.id.btn_serwer2);
        click(R.id.weryfikujBtn);
        Dialog busy = null;
        // The busy dialog is told apart from other shown dialogs by its loading text view.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.findViewById(R.id.loadingPanelText) != null)
                busy = d;
        assertEquals("Logging in, please wait…", ((TextView) busy.findViewById(R.id.loadingPanelText)).getText().toString());
        for (int i = 0; i < 200 && busy.isShowing(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertFalse(busy.isShowing());
        assertTrue(top() instanceof LoginFragment);
        // A refused login keeps the form open and saves nothing.
        assertTrue(TerminalConstants.savedAccounts.isEmpty());

        type(R.id.pass, "demo123");
        click(R.id.weryfikujBtn);
        for (int i = 0; i < 200 && !(top() instanceof OptionsFragment); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(top() instanceof OptionsFragment);
        assertEquals(1, TerminalConstants.savedAccounts.size());
        assertEquals("demo", TerminalConstants.settings.login);
        // The second server button stores version 2 with the verified account.
        assertEquals(2, TerminalConstants.settings.version);
        assertEquals(Arrays.asList("activityReload"), reloads);
    }

    @Test
    public void newAccountsGetTheFirstFreeDefaultNameAndAKnownKeyIsOverwritten() {
        // The default names licencja_1, _2 and _4 are taken, in that unsorted order, so the first
        // free one is licencja_3.
        saved("k2", CoreTest.account("a", "1", 1, "licencja_2", "k2"), CoreTest.account("b", "1", 1, "licencja_1", "k1"),
                CoreTest.account("c", "1", 1, "licencja_4", "k4"));
        start();
        LoginFragment form = openAccounts();
        click(R.id.dodajLicencje);
        assertEquals("", text(R.id.login));
        type(R.id.login, "d");
        type(R.id.pass, "2");
        // Saving the form adds the new account once. A second save of the same form updates that
        // entry, as its key is already known.
        form.saveFormState();
        List<TerminalConstants.TerminalSettings> list = TerminalConstants.savedAccounts;
        assertEquals(4, list.size());
        assertEquals("licencja_3", list.get(3).name);
        type(R.id.nazwa, "Dan");
        form.saveFormState();
        assertEquals(4, list.size());
        assertEquals("Dan", list.get(3).name);
        // an empty password is not saved
        click(R.id.dodajLicencje);
        type(R.id.login, "e");
        form.saveFormState();
        assertEquals(4, list.size());
        // with no history loaded yet the form starts it, and the account is saved
        type(R.id.pass, "3");
        // With no account list in memory, the save starts a new one, so storage then holds only
        // this account.
        TerminalConstants.savedAccounts = null;
        form.saveFormState();
        assertEquals(1, TerminalUtils.loadLicenses(app, new TerminalConstants.TerminalSettings(), "").size());
    }

    @Test
    public void serverButtonsMapToVersionsOneToFour() {
        start();
        LoginFragment form = openAccounts();
        // Versions 1 to 4 select buttons 0 to 3, while 0 and 5 fall back to the first button.
        int[] versions = {0, 1, 4, 5};
        int[] buttons = {0, 0, 3, 0};
        for (int i = 0; i < versions.length; i++) {
            form.fillFormFromSettings(CoreTest.account("x", "y", versions[i], "", "k"));
            assertEquals(buttons[i], selectedServer());
        }
        // The third button saves as version 3.
        click(R.id.btn_serwer3);
        TerminalConstants.TerminalSettings s = new TerminalConstants.TerminalSettings();
        form.fillSettingsFromForm(s);
        assertEquals(3, s.version);
    }

    @Test
    public void reloadIsAskedOnlyWhenLoginPasswordOrServerChanged() {
        saved("k1", CoreTest.account("jan", "p1", 1, "Jan", "k1"));
        start();
        openAccounts();
        type(R.id.nazwa, "Janek");
        back();
        // A name change alone is saved without a reload, and a server change asks for one.
        // Emptying the login asks for none.
        assertEquals("Janek", TerminalConstants.settings.name);
        assertTrue(reloads.isEmpty());
        openAccounts();
        click(R.id.btn_serwer2);
        back();
        assertEquals(2, TerminalConstants.settings.version);
        assertEquals(1, reloads.size());
        openAccounts();
        type(R.id.login, "");
        back();
        assertEquals(1, reloads.size());
    }

    @Test
    public void mapSettingsShowAndSaveTheirValues() {
        // Stored before start() so the settings screen opens with them. apply() updates the
        // in-memory preferences at once; only the disk write is deferred.
        prefs().edit().putInt("mapa_mapmode", 1).putInt("mapa_obszary", 1).putInt("ogon_dlugosc", 7).apply();
        start();
        menu(1, 0).performClick();
        idle();
        pickOption(1);
        Spinner mapType = (Spinner) activity.findViewById(R.id.mapa_mapmode);
        Spinner viewMode = (Spinner) activity.findViewById(R.id.mapa_trybWidokuPojazdow);
        Switch areas = (Switch) activity.findViewById(R.id.mapa_obszary);
        Switch trail = (Switch) activity.findViewById(R.id.mapa_sladPojazdu);
        SeekBar length = (SeekBar) activity.findViewById(R.id.mapa_sladyDlugosc);
        SeekBar tail = (SeekBar) activity.findViewById(R.id.ogon_dlugosc);
        assertEquals(1, mapType.getSelectedItemPosition());
        // Values not stored above show their defaults: view mode position 2 and thickness 10.
        assertEquals(2, viewMode.getSelectedItemPosition());
        assertTrue(areas.isChecked());
        assertFalse(trail.isChecked());
        assertEquals(1, length.getProgress());
        assertEquals(10, ((SeekBar) activity.findViewById(R.id.mapa_sladyGrubosc)).getProgress());
        assertEquals(7, tail.getProgress());
        // The label beside the length bar, the second child of its parent, reads progress 1 as one
        // hour.
        assertEquals("1h 0m", ((TextView) ((ViewGroup) length.getParent()).getChildAt(1)).getText().toString());

        mapType.setSelection(0);
        viewMode.setSelection(0);
        // The spinners report their selection through the looper, hence the idle. The switches and
        // bars save at once.
        idle();
        areas.performClick();
        trail.performClick();
        length.setProgress(3);
        tail.setProgress(20);
        TerminalConstants.MapViewSettings view = new TerminalConstants.MapViewSettings();
        // The values are read back from storage, not from the views, to prove the changes were
        // written.
        TerminalUtils.loadMapSettings(app, null, view);
        assertEquals(0, view.mapType);
        assertEquals(1, view.vehicleViewMode);
        assertEquals(0, view.areasMode);
        assertEquals(1, view.trailMode);
        TerminalConstants.TrailSettings trails = new TerminalConstants.TrailSettings();
        TerminalUtils.loadTrailSettings(app, trails);
        assertEquals(3, trails.trailLength);
        assertEquals(20, trails.tailLength);
        // The in-memory trail settings follow the stored length too.
        assertEquals(3, TerminalConstants.trailSettings.trailLength);
    }

    @Test
    public void aboutShowsVersionAndBuildDate() {
        start();
        menu(2, 0).performClick();
        idle();
        // The build time is a fixed instant formatted in the default time zone, so the expected
        // date is computed the same way.
        assertEquals("Version 1.0(1)\nBuild date " + new java.text.SimpleDateFormat("yyyy-MM-dd").format(1504373294328L), text(R.id.apkVer));
        assertEquals("Options", ((Button) activity.findViewById(R.id.toolbar_button)).getText().toString());
    }
}
