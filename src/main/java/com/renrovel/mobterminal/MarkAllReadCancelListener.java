package com.renrovel.mobterminal;

import android.content.DialogInterface;

final class MarkAllReadCancelListener
  implements DialogInterface.OnClickListener {
	final MarkAllReadClickListener owner;

	MarkAllReadCancelListener(MarkAllReadClickListener param40) {
		owner = param40;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
