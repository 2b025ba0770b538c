/*
 * Fills an about screen. onCreateView inflates the layout and keeps its root. The framework calls
 * onActivityCreated after that; it retitles the host activity's toolbar and writes the app
 * version, version code and a fixed build date into a text view of that root. onResume relabels
 * the toolbar button that onActivityCreated looked up, so the order of these lifecycle calls
 * matters.
 */
package com.renrovel.mobterminal;

import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.R;

import java.util.Date;

public final class AboutFragment extends Fragment {
    /**
     * Found in the activity's toolbar during onActivityCreated; onResume uses it, so it depends on
     * that call coming first.
     */
    private Button toolbarButton;
    private View rootView;

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        TextView textView = (TextView) toolbar.findViewById(pl.com.ekotrade.mobterminal.R.id.toolbar_title);
        textView.setText(getString(pl.com.ekotrade.mobterminal.R.string.about));
        this.toolbarButton = (Button) toolbar.findViewById(pl.com.ekotrade.mobterminal.R.id.toolbar_button);
        try {
            // Looks up this app's own package with no flags; a NameNotFoundException skips the
            // whole version text and is only logged.
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0);
            String versionName = packageInfo.versionName;
            TextView versionText = (TextView) rootView.findViewById(pl.com.ekotrade.mobterminal.R.id.apkVer);
            int versionCode = packageInfo.versionCode;
            // fixed build timestamp shown on the about screen
            Date build = new Date();
            build.setTime(1504373294328L);
            String buildDate = DateFormat.format("yyyy-MM-dd", build).toString();
            // Builds two lines: for version name 1.2 and code 5, the version label is followed by
            // " 1.2(5)", then a newline, then the build date label and the yyyy-MM-dd date.
            versionText.setText(getString(pl.com.ekotrade.mobterminal.R.string.version).concat(" ").concat(versionName).concat("(").concat(String.valueOf(versionCode)).concat(")\n").concat(getString(pl.com.ekotrade.mobterminal.R.string.build_date).concat(" ").concat(buildDate)));
        } catch (PackageManager.NameNotFoundException e) {
            FileLogger.writeLog("(getPackageInfo) ", e);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(pl.com.ekotrade.mobterminal.R.layout.settings_about_fragment, container, false);
        return rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();
        toolbarButton.setText(getString(pl.com.ekotrade.mobterminal.R.string.options));
    }
}
