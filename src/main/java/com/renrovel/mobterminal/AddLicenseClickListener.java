package com.renrovel.mobterminal;

import android.view.View;

/**
 * Builds a new license entry from the fragment's current input and saves it in the background.
 */
final class AddLicenseClickListener implements View.OnClickListener {

    final LoginFragment loginFragment;

    AddLicenseClickListener(LoginFragment LoginFragment) {
        super();
        this.loginFragment = LoginFragment;
    }

    @Override
    public void onClick(View v) {

        TerminalConstants.TerminalSettings licRec = new TerminalConstants.TerminalSettings();

        this.loginFragment.fillSettingsFromForm(licRec);

        // Set after fillSettingsFromForm, so it overrides whatever that call chose: new entries
        // always start without SSL.
        licRec.useSsl = false;

        // Inner task bound to this fragment instance.
        this.loginFragment.new LoginTask().execute(new TerminalConstants.TerminalSettings[]{licRec});
    }
}
