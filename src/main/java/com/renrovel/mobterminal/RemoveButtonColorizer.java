/*
 * Gives the positive button of a dialog the kolor_KlawiszUsun text colour when that dialog
 * appears, reading the colour through the fragment's activity.
 */
package com.renrovel.mobterminal;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import android.support.v4.content.ContextCompat;

import pl.com.ekotrade.mobterminal.R;

/**
 * Same colouring as LicenseListCancelColorizer, but holds the fragment directly. It also targets the
 * positive button.
 */
final class RemoveButtonColorizer implements DialogInterface.OnShowListener {

    final LoginFragment loginFragment;
    final AlertDialog dialog;

    RemoveButtonColorizer(LoginFragment LoginFragment, AlertDialog dialog) {

        super();
        this.loginFragment = LoginFragment;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {

        // Uses the dialog captured at construction, not the onShow argument, and getButton returns
        // a button only once the dialog is showing.
        Button deleteBtn = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        deleteBtn.setTextColor(ContextCompat.getColor(this.loginFragment.getActivity(), R.color.kolor_KlawiszUsun));
    }
}
