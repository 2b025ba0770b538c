package com.renrovel.mobterminal;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

/**
 * Handles a tap on a row of the license list dialog. The row position maps directly onto
 * savedAccounts.
 */
final class LicensePickListener implements AdapterView.OnItemClickListener {

    final ShowLicensesDialogListener listener;
    final AlertDialog dialog;

    LicensePickListener(ShowLicensesDialogListener listener, AlertDialog dialog) {

        super();
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Dismisses the dialog first, so it closes even when the position is ignored below.
        dialog.dismiss();

        // The labels were copied from savedAccounts when the dialog opened. If the list has
        // shrunk since then, an out-of-range position is dropped instead of throwing.
        if ((TerminalConstants.savedAccounts.size() > 0) && (position <= (TerminalConstants.savedAccounts.size() - 1))) {

            TerminalConstants.TerminalSettings licRecord = TerminalConstants.savedAccounts.get(position);

            this.listener.loginFragment.saveFormState();

            this.listener.loginFragment.fillFormFromSettings(licRecord);
        }
    }
}
