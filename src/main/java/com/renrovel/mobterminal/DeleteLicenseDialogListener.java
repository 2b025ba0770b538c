/*
 * Runs when the user confirms removal. It dismisses the dialog, deletes the saved account whose
 * keyAlias equals the fragment's timestamp and stores the shortened list. It then loads the last
 * remaining account into the form, or refreshes the list and shows the no-license state when none
 * is left.
 */
package com.renrovel.mobterminal;

import android.content.DialogInterface;

final class DeleteLicenseDialogListener implements DialogInterface.OnClickListener {

    final LoginFragment loginFragment;

    DeleteLicenseDialogListener(LoginFragment LoginFragment) {

        super();
        this.loginFragment = LoginFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();

        if (TerminalConstants.savedAccounts.size() > 0) {

            for (TerminalConstants.TerminalSettings item : TerminalConstants.savedAccounts) {

                if (item.keyAlias == this.loginFragment.timestamp) {

                    TerminalConstants.savedAccounts.remove(item);

                    TerminalUtils.saveLicenseConfig(this.loginFragment.getActivity(), "", TerminalConstants.savedAccounts);
                    // Stops at the first match, so at most one entry is removed and the loop never
                    // moves on over the changed list.
                    break;
                }
            }
        }

        if (TerminalConstants.savedAccounts.size() > 0) {

            TerminalConstants.TerminalSettings licRecord = TerminalConstants.savedAccounts.get(TerminalConstants.savedAccounts.size() - 1);

            if (licRecord != null) {

                this.loginFragment.fillFormFromSettings(licRecord);

            } else {

                LoginFragment.refreshLicenseList(this.loginFragment);
                LoginFragment.showNoLicense();
            }
        } else {

            LoginFragment.refreshLicenseList(this.loginFragment);
            LoginFragment.showNoLicense();
        }
    }
}
