package com.renrovel.mobterminal;

import android.view.View;

/**
 * Builds a license entry from the form and checks its login with the server in the background.
 */
final class CheckLoginClickListener implements View.OnClickListener {

    final LoginFragment loginFragment;

    CheckLoginClickListener(LoginFragment LoginFragment) {
        super();
        this.loginFragment = LoginFragment;
    }

    @Override
    public void onClick(View v) {

        // A fresh settings object is built on each click, so every LoginTask gets its own entry.
        TerminalConstants.TerminalSettings licRec = new TerminalConstants.TerminalSettings();

        // The useSsl override below must stay after this call to take effect.
        this.loginFragment.fillSettingsFromForm(licRec);

        // Set after fillSettingsFromForm, so it overrides whatever that call chose: new entries
        // always start without SSL.
        licRec.useSsl = false;

        // Inner task bound to this fragment instance.
        this.loginFragment.new LoginTask().execute(new TerminalConstants.TerminalSettings[]{licRec});
    }
}
