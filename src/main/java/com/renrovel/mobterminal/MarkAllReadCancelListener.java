/*
 * Negative-button handler for the mark-all-read confirmation; it only dismisses the dialog,
 * leaving counts and vehicle items unchanged.
 */
package com.renrovel.mobterminal;

import android.content.DialogInterface;

final class MarkAllReadCancelListener
  implements DialogInterface.OnClickListener {
	final MarkAllReadClickListener owner;

	MarkAllReadCancelListener(MarkAllReadClickListener listener) {
		owner = listener;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
