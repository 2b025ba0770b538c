package com.renrovel.mobterminal;

import android.view.View;

/**
 * Saves the shown account, then clears the form for a new one.
 */
final class RefreshClickListener implements View.OnClickListener {

    final LoginFragment loginFragment;

    RefreshClickListener(LoginFragment LoginFragment) {
        super();
        this.loginFragment = LoginFragment;
    }

    @Override
    public void onClick(View v) {

        this.loginFragment.saveFormState();

        LoginFragment.refreshLicenseList(this.loginFragment);
    }
}
