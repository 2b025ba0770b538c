/*
 * Runs a login form (login, password, name and one of four server buttons) that edits the shared
 * TerminalConstants.settings record and the saved list of license records in
 * TerminalConstants.savedAccounts. onResume fills the form from the shared settings, registers a
 * local receiver for busy messages and keeps a snapshot of login, password and version. onPause
 * writes the form back through saveFormState, broadcasts a reload when that snapshot no longer
 * matches, and unregisters the receiver. The timestamp field carries the key alias of the record
 * being edited between the form and the settings. LoginTask checks the credentials off the UI
 * thread, with busy broadcasts on each side that open and close the loading dialog.
 */
package com.renrovel.mobterminal;

import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrovel.mobterminal.TerminalConstants.TerminalSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import pl.com.ekotrade.mobterminal.R;

public final class LoginFragment extends Fragment {
    EditText loginField;
    EditText nameField;
    EditText passField;
    /**
     * Settings version taken in onResume; onPause compares it, with savedTitle (login) and
     * savedSubtitle (password), to decide whether a reload broadcast is needed.
     */
    private int savedVersion;
    /**
     * Zero-based index of the highlighted server button, 0 to 3 when valid; fillSettingsFromForm
     * stores it as version index + 1.
     */
    private int selectedServer;
    private Button toolbarButton;
    private View rootView;
    private String savedTitle;
    private String savedSubtitle;
    /**
     * Progress dialog shown while busy, or null when none is shown; the receiver both replaces and
     * clears it.
     */
    private Dialog loadingDialog;
    /**
     * Key alias of the record shown in the form; set from the settings by fillFormFromSettings, or
     * from the current time in milliseconds for a new record.
     */
    String timestamp;

    /**
     * A "busyoff" message dismisses and clears the dialog, and a "busyon" message shows one with
     * the optional "msg" text; a null or other message does nothing.
     */
    private BroadcastReceiver busyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String message = bundle.getString("message");
            if (message != null) {
                if (message.equals("busyoff")) {
                    if (LoginFragment.this.loadingDialog != null) {
                        LoginFragment.this.loadingDialog.dismiss();
                        LoginFragment.this.loadingDialog = null;
                    }
                } else if (message.equals("busyon")) {
                    final String msg = bundle.getString("msg", "");
                    // Dialog work has to run on the main thread, so delivery on any other thread
                    // is posted through runOnUiThread; the current dialog is passed in, and the
                    // returned dialog replaces it.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        LoginFragment.this.loadingDialog = TerminalUtils.showProgressDialog(LoginFragment.this.getActivity(), LoginFragment.this.loadingDialog, msg);
                    } else {
                        LoginFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                LoginFragment.this.loadingDialog = TerminalUtils.showProgressDialog(LoginFragment.this.getActivity(), LoginFragment.this.loadingDialog, msg);
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Selects the child whose tag string equals the index and deselects all others, so index 2
     * selects the button tagged "2". Each child is cast to Button and must carry a tag. The index
     * is stored even when no tag matches.
     */
    final void highlightServer(int index) {
        LinearLayout buttonGroup = rootView.findViewById(R.id.btn_serwera_lay);
        for (int i = 0; i < buttonGroup.getChildCount(); i++) {
            Button btn = (Button) buttonGroup.getChildAt(i);
            if (btn.getTag().toString().equals(String.valueOf(index))) {
                btn.setSelected(true);
            } else {
                btn.setSelected(false);
            }
        }
        this.selectedServer = index;
    }

    // Asks for confirmation before removing the license shown in the form
    static void confirmLicenseRemoval(LoginFragment fragment) {
        // The dialog opens only when at least one field has text; with all three empty the call
        // does nothing. The positive button hands over to DeleteLicenseDialogListener.
        if (!fragment.loginField.getText().toString().equals("")
                || !fragment.passField.getText().toString().equals("")
                || !fragment.nameField.getText().toString().equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
            TextView titleView = new TextView(fragment.getActivity());
            titleView.setText(fragment.getString(R.string.license_delete));
            titleView.setBackgroundColor(ContextCompat.getColor(fragment.getActivity(), R.color.color2));
            titleView.setPadding(10, 10, 10, 10);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextColor(Color.WHITE);
            titleView.setTextSize(20.0F);
            builder.setCustomTitle(titleView);
            builder.setMessage(fragment.nameField.getText().toString().concat("\r\n"));
            // The spaces around the cancel label make that button wider.
            builder.setNegativeButton("       ".concat(fragment.getString(R.string.msg_cancel).concat("       ")), null);
            builder.setPositiveButton(fragment.getString(R.string.msg_remove), new DeleteLicenseDialogListener(fragment));
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setOnShowListener(new RemoveButtonColorizer(fragment, dialog));
            dialog.show();
            // The message view is looked up only after show(), when the dialog content exists, and
            // then restyled.
            TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
            messageView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
            messageView.setTextColor(ContextCompat.getColor(fragment.getActivity(), R.color.kolor_licencjeAlertMsg));
            ((View) messageView.getParent()).setBackgroundColor(ContextCompat.getColor(fragment.getActivity(), R.color.color1));
        }
    }

    /**
     * Returns at once when login or password is empty, so nothing is stored. Otherwise it copies
     * the form into the shared settings and makes sure they have a key alias. It then updates the
     * saved record with the same alias, or appends a copy, and saves the whole list.
     */
    final void saveFormState() {
        boolean changed = false;
        if (loginField.getText().toString().equals("") || passField.getText().toString().equals(""))
            return;

        fillSettingsFromForm(TerminalConstants.settings);
        // An empty alias gets the current time in milliseconds, and timestamp takes the same
        // value, so the form and the settings share the alias that later saves match on.
        if (TerminalConstants.settings.keyAlias.equals("")) {
            timestamp = String.valueOf(System.currentTimeMillis());
            TerminalConstants.settings.keyAlias = timestamp;
        }
        TerminalSettings settings = TerminalConstants.settings;
        // When the history is null a fresh list is started and stored back, so a record added
        // to it reaches the save call.
        List<TerminalSettings> list = TerminalConstants.savedAccounts == null ? (TerminalConstants.savedAccounts = new ArrayList<TerminalSettings>()) : TerminalConstants.savedAccounts;

        if (settings.login.equals("") && settings.password.equals("") && settings.name.equals("")) {
            changed = false;
        } else {
            // The scan starts again after each hit, so list order does not matter; with records
            // named licencja_1 and licencja_2 the counter goes 1, 2, 3 and the name becomes
            // licencja_3.
            if (settings.name.equals("")) {
                // pick the first default license name not yet in the list
                int counter = 1;
                boolean found = true;
                while (found) {
                    found = false;
                    for (TerminalSettings terminalSettings : list) {
                        if (terminalSettings.name.equals("licencja_".concat(String.valueOf(counter)))) {
                            found = true;
                            counter += 1;
                            break;
                        }
                    }
                }
                settings.name = "licencja_".concat(String.valueOf(counter));
            }

            changed = false;
            // Records are matched only by keyAlias; the fields of the first match are replaced
            // from the settings, and a match stops the search.
            for (TerminalSettings terminalSettings : list) {
                if (terminalSettings.keyAlias.equals(settings.keyAlias)) {
                    TerminalUtils.copyRecordFields(terminalSettings, settings);
                    changed = true;
                    break;
                }
            }

            // With no match a new TerminalSettings is filled and appended, so the list entry is a
            // separate object from the shared settings.
            if (!changed) {
                TerminalSettings terminalSettings = new TerminalSettings();
                TerminalUtils.copyRecordFields(terminalSettings, settings);
                list.add(terminalSettings);
            }
            changed = true;
        }

        if (changed) {
            // The whole account list is written together with the current timestamp.
            TerminalUtils.saveLicenseConfig(this.getActivity(), this.timestamp, TerminalConstants.savedAccounts);
        }
    }

    /**
     * The clicked button's tag is parsed as the server index, so each server button needs a
     * numeric tag or Integer.valueOf throws NumberFormatException.
     */
    private void bindServerButton(int id) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                int server = Integer.valueOf(v.getTag().toString());
                LoginFragment.this.highlightServer(server);
            }
        };
        Button btn = rootView.findViewById(id);
        btn.setOnClickListener(listener);
    }

    /**
     * Starts a blank entry: a new alias from the current time, empty fields and the first server,
     * so the next saveFormState looks for a record with that new alias.
     */
    static void refreshLicenseList(LoginFragment fragment) {
        fragment.timestamp = String.valueOf(System.currentTimeMillis());
        fragment.loginField.setText("");
        fragment.passField.setText("");
        fragment.nameField.setText("");
        fragment.highlightServer(0);
    }

    /**
     * One listener serves all three clear buttons and picks the field to empty from the clicked
     * view's id; ids other than the three it knows do nothing.
     */
    private void bindClearButton(int id) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (v.getId() == R.id.loginclr) {
                    EditText loginField = rootView.findViewById(R.id.login);
                    loginField.setText("");
                } else if (v.getId() == R.id.passclr) {
                    EditText passField = rootView.findViewById(R.id.pass);
                    passField.setText("");
                } else if (v.getId() == R.id.nazwaclr) {
                    EditText nameField = rootView.findViewById(R.id.nazwa);
                    nameField.setText("");
                }
            }
        };
        ImageButton btn = rootView.findViewById(id);
        btn.setOnClickListener(listener);
    }

    /**
     * A version from 1 to 4 selects button version - 1, so version 3 highlights the button tagged
     * "2"; any other version, including 0, falls back to the first button. A null alias becomes an
     * empty timestamp.
     */
    void fillFormFromSettings(TerminalSettings settings) {
        timestamp = (settings.keyAlias == null ? "" : settings.keyAlias);
        loginField.setText(settings.login);
        passField.setText(settings.password);
        nameField.setText(settings.name);
        if (settings.version <= 0 || settings.version > 4) {
            this.highlightServer(0);
        } else {
            this.highlightServer(settings.version - 1);
        }
    }

    /**
     * Resets the shared settings to blank fields with version 1; the empty keyAlias makes the next
     * onCreateView or saveFormState assign a new alias.
     */
    static void showNoLicense() {
        TerminalConstants.settings.login = "";
        TerminalConstants.settings.password = "";
        TerminalConstants.settings.version = 1;
        TerminalConstants.settings.keyAlias = "";
        TerminalConstants.settings.name = "";
    }

    /**
     * A selected index of 0 to 3 becomes version 1 to 4, and anything else becomes 0, which
     * fillFormFromSettings maps back to the first button. The endpoint is then set from the
     * settings and TerminalConstants.portOffset.
     */
    void fillSettingsFromForm(TerminalSettings settings) {
        settings.login = loginField.getText().toString();
        settings.password = passField.getText().toString();
        settings.name = nameField.getText().toString();
        settings.keyAlias = (this.timestamp == null ? "" : this.timestamp);
        if (this.selectedServer < 0 || this.selectedServer > 3) {
            settings.version = 0;
        } else {
            settings.version = this.selectedServer + 1;
        }
        TerminalUtils.configureEndpoint(settings, TerminalConstants.portOffset);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.loginpass_fragment, container, false);
        // The toolbar belongs to the host activity's layout, so it must already be inflated there
        // when this view is created.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(com.google.android.gms.R.id.toolbar);
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.connectivity));
        toolbarButton = toolbar.findViewById(R.id.toolbar_button);
        selectedServer = 0;
        loginField = rootView.findViewById(R.id.login);
        passField = rootView.findViewById(R.id.pass);
        nameField = rootView.findViewById(R.id.nazwa);
        loadingDialog = null;
        bindClearButton(R.id.loginclr);
        bindClearButton(R.id.passclr);
        bindClearButton(R.id.nazwaclr);
        bindServerButton(R.id.btn_serwer1);
        bindServerButton(R.id.btn_serwer2);
        bindServerButton(R.id.btn_serwer3);
        bindServerButton(R.id.btn_serwer4);
        final Button btLoadLicences = rootView.findViewById(R.id.listaLicencji);
        btLoadLicences.setOnClickListener(new ShowLicensesDialogListener(this));
        ImageButton btNewLicence = rootView.findViewById(R.id.dodajLicencje);
        btNewLicence.setOnClickListener(new NewLicenseClickListener(this));
        ImageButton btRemoveLicences = rootView.findViewById(R.id.kasujLicencje);
        btRemoveLicences.setOnClickListener(new RemoveLicenseClickListener(this));
        Button btVerifyLicences = rootView.findViewById(R.id.weryfikujBtn);
        btVerifyLicences.setOnClickListener(new CheckLoginClickListener(this));
        // Gives the shared settings a key alias when they have none, the same way saveFormState
        // does.
        if (TerminalConstants.settings.keyAlias.equals("")) {
            timestamp = String.valueOf(System.currentTimeMillis());
            TerminalConstants.settings.keyAlias = timestamp;
        }
        try {
            // Builds a label of the form "versionName(versionCode)" with a build date line under
            // it, formatted as yyyy-MM-dd from a fixed millisecond value. If the package lookup
            // fails, the error is logged and the label is left as it is.
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0);
            TextView apkVer = rootView.findViewById(R.id.apkVer);
            apkVer.setText(getString(R.string.version).concat(" ").concat(info.versionName).concat("(").concat(String.valueOf(info.versionCode)).concat(")\n").concat(getString(R.string.build_date).concat(" ").concat(DateFormat.format("yyyy-MM-dd", new Date(1504373294328L)).toString())));
        } catch (PackageManager.NameNotFoundException ex) {
            FileLogger.writeLog("(getPackageInfo) ", ex);
        }
        return rootView;
    }

    @Override
    public final void onDestroyView() {
        // Hides the soft keyboard before super.onDestroyView, while getView still returns the view
        // and its window token.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService("input_method");
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onDestroyView();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Saving comes first, so the comparison below sees the values just taken from the form.
        saveFormState();
        boolean reloadServiceRequired =
                !TerminalConstants.settings.login.equals(savedTitle) ||
                !TerminalConstants.settings.password.equals(savedSubtitle) ||
                TerminalConstants.settings.version != savedVersion;
        // A reload is sent only when login, password or version differ from the onResume snapshot
        // and both login and password are non-empty. It sets accountChanged and sends
        // "activityReload" to the "page1Receiver" action.
        if (reloadServiceRequired && !TerminalConstants.settings.login.equals("") && !TerminalConstants.settings.password.equals("")) {
            TerminalConstants.accountChanged = true;
            Intent i = new Intent("page1Receiver");
            i .putExtra("message", "activityReload");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
        }
        // Pairs with the registration in onResume, so the receiver is only active while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(busyReceiver);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Both busy messages arrive through this one "busyOffReceiver" action and are told apart
        // by the "message" extra.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(busyReceiver, new IntentFilter("busyOffReceiver"));
        fillFormFromSettings(TerminalConstants.settings);
        savedTitle = TerminalConstants.settings.login;
        savedSubtitle = TerminalConstants.settings.password;
        savedVersion = TerminalConstants.settings.version;
        toolbarButton.setText(getString(R.string.options));
    }

    /**
     * Must be run with a TerminalSettings[] argument, because doInBackground casts the params
     * array to that type. The Boolean result decides whether the toolbar button is clicked.
     */
    final class LoginTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            TerminalSettings settings = ((TerminalSettings[]) params)[0];
            return TerminalUtils.checkLoginPassword(LoginFragment.this, LoginFragment.this.getActivity(), settings) ? Boolean.valueOf(true) : Boolean.valueOf(false);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean pass = (Boolean) result;
            // Busy off is sent for every result so the dialog always closes; only a successful
            // check goes on to click the toolbar button.
            TerminalUtils.sendBusyOffBroadcast(LoginFragment.this.getActivity());
            if (pass) {
                LoginFragment.this.toolbarButton.performClick();
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background check and shows the please-wait dialog
            // through a busy-on broadcast.
            TerminalUtils.sendBusyOnBroadcast(LoginFragment.this.getActivity(), LoginFragment.this.getString(R.string.login_in_please_wait));
        }

        @Override
        protected final void onProgressUpdate(Object[] params) {
        }
    }
}
