/*
 * Pull-to-refresh handler that requests older messages for the selected map item.
 */
package com.renrovel.mobterminal;

import android.support.v4.widget.SwipeRefreshLayout;

final class EarlierMessagesRefreshListener
  implements SwipeRefreshLayout.OnRefreshListener {
	final page1_activity activity;

	EarlierMessagesRefreshListener(page1_activity page) {
		activity = page;
	}

	@Override
	public final void onRefresh() {
		MapModels.MapItem item = activity
				.selectedItem();
		// With no selection or a zero distance there is nothing to load, so the spinner is stopped
		// here.
		if ((item == null) || (item.distance == 0L))
			activity.refreshLayout.setRefreshing(false);
		else
			// range of 364 days ending one second before the item's time
			activity
					.fetchMessages(item, 25, item.distance - 31449600000L,
							item.distance - 1000L, true, false, false, true);
	}
}
