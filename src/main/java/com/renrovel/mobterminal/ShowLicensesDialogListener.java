/*
 * On a click, copies each saved account's name into a list, shows it in a ListView inside a
 * non-cancelable AlertDialog, and attaches the colouring and row-pick listeners before showing it.
 * Nothing happens when savedAccounts is empty.
 */
package com.renrovel.mobterminal;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import android.support.v4.content.ContextCompat;

import pl.com.ekotrade.mobterminal.R;

/**
 * Shows a picker of saved licenses, one row per savedAccounts entry in list order. Row positions
 * must keep that order for LicensePickListener.
 */
final class ShowLicensesDialogListener implements View.OnClickListener {

    final LoginFragment loginFragment;

    ShowLicensesDialogListener(LoginFragment LoginFragment) {

        super();

        this.loginFragment = LoginFragment;
    }

    @Override
    public void onClick(View v) {

        if (TerminalConstants.savedAccounts.size() != 0) {

            List<String> labels = new ArrayList<>();

            for (TerminalConstants.TerminalSettings item : TerminalConstants.savedAccounts) {

                labels.add(item.name);
            }

            ListView listView = new ListView(this.loginFragment.getActivity());
            listView.setAdapter(new ArrayAdapter<>(this.loginFragment.getActivity(), R.layout.licenses_list_single_row, R.id.listaLic_txt, labels));
            listView.setDivider(ContextCompat.getDrawable(this.loginFragment.getActivity(), R.drawable.list_divider_gradient));
            listView.setDividerHeight(1);

            AlertDialog.Builder builder = new AlertDialog.Builder(this.loginFragment.getActivity());

            // With cancel disabled, back and outside taps do nothing, so the dialog closes only
            // through its single button or through LicensePickListener dismissing it on a row tap.
            builder.setCancelable(false);
            // A null listener still lets this button close the dialog, because AlertDialog buttons
            // dismiss it by default.
            builder.setPositiveButton(this.loginFragment.getString(R.string.msg_cancel), null);

            builder.setView(listView);

            AlertDialog dialog = builder.create();

            // Registered before show, so the listener runs once the dialog's buttons exist.
            dialog.setOnShowListener(new LicenseListCancelColorizer(this, dialog));

            listView.setOnItemClickListener(new LicensePickListener(this, dialog));

            dialog.show();
        }
    }
}
