package com.renrovel.mobterminal;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;
import at.grabner.circleprogress.TextMode;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import local.broadcast.BroadcastDispatcher;
import pl.com.ekotrade.mobterminal.R;

/**
 * Utility class for UI and Android helper methods.
 */
public final class TerminalUtils {
    /**
     * Builds a summary entry for every item not yet loaded and opens the search screen with them.
     * The request code i also decides whether str goes along as "extraData"; it is attached only
     * when i is 2 and str is non-null. The entry whose rank matches mapItem is flagged as
     * selected; a null mapItem gives -1, which selects nothing unless an item has rank -1.
     */
    public static void startCarsSearchActivity(Activity activity, List<MapModels.MapItem> list, MapModels.MapItem mapItem, int i, String str) {
        int i2;
        Intent intent = new Intent(activity, (Class<?>) cars_search_activity.class);
        ArrayList<SummaryParcel> arrayList = new ArrayList<>();
        int i3 = mapItem == null ? -1 : mapItem.rank;
        for (MapModels.MapItem mapItem2 : list) {
            if (!mapItem2.loaded) {
                // These are ARGB colour ints: mode 1 is green, 3 is red, and 2 and 4 share the
                // same blue. Any other mode falls back to opaque black.
                if (mapItem2.viewport.viewMode == 1) {
                    i2 = -16711936;
                } else if (mapItem2.viewport.viewMode == 3) {
                    i2 = -65536;
                } else if (mapItem2.viewport.viewMode == 2) {
                    i2 = -16763137;
                } else if (mapItem2.viewport.viewMode == 4) {
                    i2 = -16763137;
                } else {
                    i2 = -16777216;
                }
                arrayList.add(new SummaryParcel(mapItem2.rank, mapItem2.key, mapItem2.address, i2, i3 == mapItem2.rank, mapItem2.extra));
            }
        }
        // Entries with a non-empty sort key come first (ordered by it), the rest are ordered by name.
        Collections.sort(arrayList, new Comparator<SummaryParcel>() {
            @Override
            public final int compare(SummaryParcel first, SummaryParcel second) {
                // Returns 1 when only the first key is empty, so empty keys sort after all
                // non-empty ones. Two empty keys fall through to the name comparison.
                return !first.sortKey.equals("") && !second.sortKey.equals("")
                        ? first.sortKey.compareTo(second.sortKey)
                        : first.sortKey.equals("") && !second.sortKey.equals("") ? 1
                        : !first.sortKey.equals("") && second.sortKey.equals("") ? -1
                        : first.name.compareTo(second.name);
            }
        });
        intent.putParcelableArrayListExtra("listaPojazdow", arrayList);
        if (i == 2 && str != null) {
            intent.putExtra("extraData", str);
        }
        activity.startActivityForResult(intent, i);
        // Must follow startActivityForResult, because the override applies to the transition that
        // was just started.
        activity.overridePendingTransition(R.animator.zoom_in, R.animator.zoom_out);
    }

    /**
     * When z is false the keyboard is hidden using the decor view's token, and view is ignored.
     * When z is true the keyboard is toggled only if view is non-null. This is a toggle, so
     * calling it while the keyboard is open closes it.
     */
    public static void toggleSoftKeyboard(Activity activity, boolean z, View view) {
        if (activity != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
            if (!z) {
                inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getRootView().getWindowToken(), 0);
            } else if (view != null) {
                inputMethodManager.toggleSoftInput(1, 0);
            }
        }
    }

    public static void setCircleProgressValue(Dialog dialog, float f) {
        if (dialog != null) {
            ((CircleProgressView) dialog.findViewById(R.id.circle_progress2)).setValue(f);
        }
    }

    /**
     * Mode 0 shows the plain indeterminate bar. Any other mode shows the circular view, resets it
     * to 0 and sets its maximum to f, so later setCircleProgressValue calls should stay within
     * 0..f.
     */
    public static void setProgressMode(Dialog dialog, int i, float f) {
        if (dialog != null) {
            ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.circle_progress);
            CircleProgressView circleProgressView = (CircleProgressView) dialog.findViewById(R.id.circle_progress2);
            if (i == 0) {
                progressBar.setVisibility(0);
                circleProgressView.setVisibility(8);
                return;
            }
            progressBar.setVisibility(8);
            circleProgressView.setVisibility(0);
            circleProgressView.setMaxValue(f);
            circleProgressView.setValue(0.0f);
            circleProgressView.setTextMode(TextMode.PERCENT);
            circleProgressView.setUnitVisible(true);
        }
    }

    public static void setLoadingText(Dialog dialog, String str) {
        if (dialog != null) {
            ((TextView) dialog.findViewById(R.id.loadingPanelText)).setText(str);
        }
    }

    public static void replaceFragmentWithBackStack(Fragment fragment, Activity activity) {
        if (activity != null) {
            FragmentTransaction beginTransaction = activity.getFragmentManager().beginTransaction();
            beginTransaction.setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out, R.animator.nothing, R.animator.out1);
            // The fragment's toString is used as the back-stack name.
            beginTransaction.addToBackStack(fragment.toString());
            beginTransaction.replace(R.id.menu_view, fragment);
            beginTransaction.commit();
        }
    }

    /**
     * All three busy broadcasts share the "busyOffReceiver" action and are told apart by their
     * "message" extra.
     */
    public static void sendBusyOffBroadcast(Context context) {
        if (context != null) {
            Intent intent = new Intent("busyOffReceiver");
            Bundle bundle = new Bundle();
            bundle.putString("message", "busyoff");
            intent.putExtras(bundle);
            BroadcastDispatcher.getInstance(context).sendBroadcast(intent);
        }
    }

    public static void sendBusyProgressBroadcast(Context context, float f) {
        if (context != null) {
            Intent intent = new Intent("busyOffReceiver");
            Bundle bundle = new Bundle();
            bundle.putString("message", "busyprogress");
            bundle.putFloat("step", f);
            intent.putExtras(bundle);
            BroadcastDispatcher.getInstance(context).sendBroadcast(intent);
        }
    }

    public static void saveTimeRange(Context context, TerminalConstants.SessionRecord sessionOptions) {
        if (sessionOptions != null && context != null) {
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            edit.putBoolean("fastRouteEnabled", sessionOptions.isClosed);
            edit.putBoolean("fullAnaliseEnabled", sessionOptions.isSecure);
            edit.putInt("timeRangesSelected", sessionOptions.portNumber);
            edit.apply();
        }
    }

    /**
     * Despite the name, this method only reads preferences into largeParams. The defaults are 1,
     * 10 and 12.
     */
    public static void saveTrailSettings(Context context, TerminalConstants.SettingsData largeParams) {
        if (largeParams != null && context != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            largeParams.totalCount = settings.getInt("mapa_sladyDlugosc", 1);
            largeParams.originY = settings.getInt("mapa_sladyGrubosc", 10);
            largeParams.originX = settings.getInt("ogon_dlugosc", 12);
        }
    }

    public static void sendBusyOnBroadcast(Context context, String str) {
        if (context != null) {
            Intent intent = new Intent("busyOffReceiver");
            Bundle bundle = new Bundle();
            bundle.putString("message", "busyon");
            bundle.putString("msg", str);
            intent.putExtras(bundle);
            BroadcastDispatcher.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * This method reads rather than saves. A null str selects the default preferences; otherwise
     * str names a private preferences file.
     */
    public static void saveMapViewSettings(Context context, String str, TerminalConstants.RetryPolicy mapState) {
        if (mapState != null && context != null) {
            SharedPreferences defaultSharedPreferences;
            if (str != null) {
                defaultSharedPreferences = context.getSharedPreferences(str, 0);
            } else {
                defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            }
            mapState.mapMode = defaultSharedPreferences.getInt("mapa_mapmode", 0);
            mapState.maxAttempts = defaultSharedPreferences.getInt("mapa_trybWidokuPojazdow", 3);
            mapState.attemptCount = defaultSharedPreferences.getInt("mapa_obszary", 0);
            mapState.backoffLevel = defaultSharedPreferences.getInt("mapa_sladPojazdu", 0);
            // A stored 0 is treated as unset and replaced by the default of 3.
            if (mapState.maxAttempts == 0) {
                mapState.maxAttempts = 3;
            }
        }
    }

    /**
     * Rewrites the account list in two places: the "kluczlic" preference and the file cfg/lic.cfg
     * under the app files directory. Each account becomes a <KONTO>...</KONTO> block with CRLF
     * line ends. A null list counts as empty, but str must not be null, because str.equals is
     * called on it.
     */
    public static void saveLicenseConfig(Context context, String str, List<TerminalConstants.TerminalSettings> list) {
        List<TerminalConstants.TerminalSettings> arrayList = list == null ? new ArrayList<TerminalConstants.TerminalSettings>() : list;
        ArrayList<String> arrayList2 = new ArrayList<>();
        for (TerminalConstants.TerminalSettings configListViewItem : arrayList) {
            arrayList2.add("<KONTO>" + "\r\n");
            arrayList2.add(wrapTag("LOGIN", configListViewItem.title));
            arrayList2.add(wrapTag("PASS", configListViewItem.subtitle));
            arrayList2.add(wrapTag("SERVER", String.valueOf(configListViewItem.version)));
            arrayList2.add(wrapTag("LICNAME", configListViewItem.licenseName));
            arrayList2.add(wrapTag("KLUCZLIC", configListViewItem.keyAlias));
            arrayList2.add("</KONTO>" + "\r\n");
        }
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // With no accounts the stored key is removed first. If str is non-empty, the put that
        // follows on the same editor still writes it back, so the key survives only when one was
        // passed in.
        if (arrayList2.size() == 0) {
            edit.remove("kluczlic");
            edit.apply();
        }
        if (!str.equals("")) {
            edit.putString("kluczlic", str);
            edit.apply();
        }
        // The parameter is reused here as the directory path, so the passed key is no longer
        // available below this line.
        str = context.getFilesDir().toString() + "/cfg";
        File file = new File(str);
        if (!file.exists()) {
            file.mkdir();
        }
        // Checked again after mkdir, because mkdir can fail or the path can be an existing plain
        // file. In either case nothing is written or deleted.
        if (file.exists() && file.isDirectory()) {
            File file2 = new File(str + "/lic.cfg");
            // An empty account list deletes lic.cfg instead of leaving an empty file, and the
            // method returns before any writing.
            if (arrayList2.size() == 0) {
                file2.delete();
                return;
            }
            try {
                // FileWriter truncates the file, so each call replaces its contents completely. If
                // a write fails, the file can be left partly written, and the failure is only
                // logged.
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file2));
                try {
                    for (String line : arrayList2) {
                        bufferedWriter.write(line);
                    }
                } finally {
                    bufferedWriter.close();
                }
            } catch (IOException e) {
                AppLog.writeLog("(zapiszLicencje) save config file IO exception", e);
            }
        }
    }
}
