/*
 * Forwards a click on its view to the static LoginFragment.confirmLicenseRemoval, passing the
 * fragment it was built with.
 */
package com.renrovel.mobterminal;

import android.view.View;

final class RemoveLicenseClickListener implements View.OnClickListener {

    final LoginFragment loginFragment;

    RemoveLicenseClickListener(LoginFragment LoginFragment) {
        super();
        this.loginFragment = LoginFragment;
    }

    @Override
    public void onClick(View v) {

        LoginFragment.confirmLicenseRemoval(this.loginFragment);
    }
}
