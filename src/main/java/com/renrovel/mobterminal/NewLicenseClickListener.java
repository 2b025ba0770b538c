package com.renrovel.mobterminal;

import android.view.View;

/**
 * Saves the shown account, then clears the form for a new one.
 */
final class NewLicenseClickListener implements View.OnClickListener {

    final LoginFragment loginFragment;

    NewLicenseClickListener(LoginFragment LoginFragment) {
        super();
        this.loginFragment = LoginFragment;
    }

    @Override
    public void onClick(View v) {

        // The shown account must be saved first, because the refresh that follows clears the form.
        this.loginFragment.saveFormState();

        LoginFragment.refreshLicenseList(this.loginFragment);
    }
}
