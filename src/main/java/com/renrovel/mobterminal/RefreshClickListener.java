package com.renrovel.mobterminal;

import android.view.View;

/**
 * Hides the license panel, then rebuilds the license list.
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
