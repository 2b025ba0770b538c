package com.renrovel.mobterminal;

import java.util.ArrayList;
import java.util.Iterator;

import pl.com.ekotrade.mobterminal.R;

/**
 * Reloads the selected item's messages and replaces the list contents. SendMessageTask also calls
 * it directly on its own thread.
 */
final class MessageListRefresher
  implements Runnable {
	final page1_activity activity;

	MessageListRefresher(page1_activity page) {
		activity = page;
	}

	@Override
	public final void run() {
		// Runs off the UI thread; only the list update below is posted to the UI thread, so the
		// query and fetchNewMessages stay here.
		final MapModels.MapItem item = activity
				.selectedItem();
		// The list is refreshed only while the camera follows, the messages tab is selected, a
		// marker exists and fetchNewMessages accepts a window starting 1000 ms after endTime.
		if (activity.cameraFollowing
				&& activity.selectedButtonId == R.id.msgsBtn && item != null
				&& activity.fetchNewMessages(page1_activity.vehicleItems,
						1000L + item.endTime, item.level))
			activity.runOnUiThread(new Runnable() {
				// item was captured when run() started, so this fills the list for that marker
				// even if the selection has changed since.
				public final void run() {
					// The new list is built from item.messages only after fetchNewMessages has
					// returned true.
					ArrayList chatMessages = new ArrayList();
					Iterator<MapModels.TrackPoint> iterator = item.messages
							.iterator();
					while (iterator.hasNext()) {
						// Bit 0 of y selects the third ChatMessage flag; 0x1 gives true, 0x0 gives
						// false.
						MapModels.TrackPoint trackItem = iterator
								.next();
						chatMessages
								.add(new MessageListAdapters.ChatMessage(
										trackItem.name, TerminalUtils
												.formatDate(trackItem.time),
										(trackItem.y & 0x1) == 1,
										trackItem.colorIndex, false));
					}
					// Notifications are paused so clear and addAll fire one change instead of two.
					activity.messageAdapter
							.setNotifyOnChange(false);
					activity.messageAdapter.messages.clear();
					activity.messageAdapter.messages.addAll(chatMessages);
					activity.messageAdapter.notifyDataSetChanged();
				}
			});
	}
}
