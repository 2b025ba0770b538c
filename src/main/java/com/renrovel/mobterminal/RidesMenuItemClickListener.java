/*
 * Handles a choice in the rides menu dialog by passing the matching menu label to the activity and
 * then closing the dialog.
 */
package com.renrovel.mobterminal;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import pl.com.ekotrade.mobterminal.R;

final class RidesMenuItemClickListener
  implements AdapterView.OnItemClickListener {
	final page1_activity activity;
	final AlertDialog dialog;

	RidesMenuItemClickListener(page1_activity page, AlertDialog menuDialog) {
		activity = page;
		dialog = menuDialog;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The row's text is compared with the localized labels, so only the trip-animation and
		// exploitation entries trigger an action.
		String item = parent.getItemAtPosition(position).toString();
		if (item
				.equals(activity
						.getString(R.string.rides_menu_trip_animation)))
			activity
					.handleRideMenuChoice(activity
							.getString(R.string.rides_menu_trip_animation));
		else if (item.equals(activity
				.getString(R.string.rides_menu_exploitation)))
			activity.handleRideMenuChoice(activity
					.getString(R.string.rides_menu_exploitation));
		// Runs for every row, so unmatched entries still close the menu.
		dialog.dismiss();
	}
}
