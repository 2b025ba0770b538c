package com.renrovel.mobterminal;

import android.content.DialogInterface;

final class page1_activity$40$2
  implements DialogInterface.OnClickListener {
	final page1_activity$40 owner;

	page1_activity$40$2(page1_activity$40 param40) {
		owner = param40;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
