/*
 * Gives the positive button of the license picker, which ShowLicensesDialogListener labels as
 * cancel, the kolor_KlawiszUsun text colour once the dialog shows.
 */
package com.renrovel.mobterminal;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import android.support.v4.content.ContextCompat;

import pl.com.ekotrade.mobterminal.R;

final class LicenseListCancelColorizer implements DialogInterface.OnShowListener {

    final ShowLicensesDialogListener listener;
    final AlertDialog dialog;

    LicenseListCancelColorizer(ShowLicensesDialogListener listener, AlertDialog dialog) {

        super();
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {

        // The button is looked up here rather than while building the dialog, because an
        // AlertDialog only creates its buttons when it is shown.
        Button deleteBtn = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        deleteBtn.setTextColor(ContextCompat.getColor(this.listener.loginFragment.getActivity(), R.color.kolor_KlawiszUsun));
    }
}
