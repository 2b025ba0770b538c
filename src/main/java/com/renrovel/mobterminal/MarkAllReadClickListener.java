/*
 * Button handler for marking all messages read: it first checks that vehicle data has arrived,
 * then shows a non-cancelable confirmation dialog with a custom title whose Yes and Cancel buttons
 * go to MarkAllReadConfirmListener and MarkAllReadCancelListener.
 */
package com.renrovel.mobterminal;

import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pl.com.ekotrade.mobterminal.R;

final class MarkAllReadClickListener
  implements View.OnClickListener {
	final page1_activity activity;

	MarkAllReadClickListener(page1_activity page) {
		activity = page;
	}

	@Override
	public final void onClick(View v) {
		// A null or empty vehicle list means no data has been received yet, so a notice is shown
		// instead and no dialog opens.
		if ((page1_activity.vehicleItems == null)
				|| (page1_activity.vehicleItems.size() == 0)) {
			TerminalUtils.showOnUiThread(activity,
					activity.getString(R.string.msg_notify),
					activity.getString(R.string.awaiting_for_receive_data),
					activity.getString(R.string.msg_close));
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		TextView title = new TextView(activity);
		title.setText(activity
				.getString(R.string.confirmation));
		title.setBackgroundColor(ContextCompat.getColor(activity,
				R.color.color2));
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.WHITE);
		title.setTextSize(20F);
		builder.setCustomTitle(title);
		builder.setMessage(activity.getString(R.string.mark_as_readed));
		builder.setPositiveButton(R.string.msg_yes,
				new MarkAllReadConfirmListener(this));
		builder.setNegativeButton(R.string.msg_cancel, new MarkAllReadCancelListener(this));
		AlertDialog dialog = builder.create();
		// Both flags are cleared so the dialog can close only through its two buttons.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
		// The button and message views are styled after show(), since the dialog creates them when
		// it is shown.
		Button btn = dialog
				.getButton(DialogInterface.BUTTON_NEGATIVE);
		btn.setTextColor(ContextCompat.getColor(activity,
				R.color.kolor_KlawiszUsun));
		TextView msgTxt = (TextView) dialog.findViewById(android.R.id.message);
		msgTxt.setGravity(Gravity.CENTER_HORIZONTAL);
		msgTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
		msgTxt.setTextColor(ContextCompat.getColor(activity, R.color.kolor_licencjeAlertMsg));
		// The message TextView's parent is recoloured so the whole message area, not only the
		// text, gets the background.
		View msgParent = (View) msgTxt.getParent();
		msgParent.setBackgroundColor(ContextCompat.getColor(activity, R.color.color1));
		msgParent.setPadding(15, 5, 5, 15);
	}
}
