/*
 * Yes handler for mark-all-read: it zeroes the unread and pending counts on each vehicle item,
 * then resets, saves and shows the message count and refreshes the markers.
 */
package com.renrovel.mobterminal;

import android.content.DialogInterface;

import java.util.Iterator;

final class MarkAllReadConfirmListener
  implements DialogInterface.OnClickListener {
	final MarkAllReadClickListener owner;

	MarkAllReadConfirmListener(MarkAllReadClickListener listener) {
		owner = listener;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The static vehicle list is not null-checked here; the click listener opens this dialog
		// only after finding it non-empty.
		Iterator<MapModels.MapItem> iterator = page1_activity.vehicleItems.iterator();
		while (iterator.hasNext()) {
			MapModels.MapItem item = iterator
					.next();
			item.unreadCount = 0;
			item.pendingCount = 0;
		}
		// The count is saved and shown before requestMarkerRefresh(true) runs, so the refresh starts
		// from zero.
		owner.activity.messageCount = 0;
		owner.activity.saveLastMessageDate();
		owner.activity.showMessageCount(owner.activity.messageCount);
		owner.activity.requestMarkerRefresh(true);
		dialog.dismiss();
	}
}
