package com.renrovel.mobterminal;

final class ScrollToLastMessage
  implements Runnable {
	final com.renrovel.mobterminal.MarkerLoadTask task;

	ScrollToLastMessage(com.renrovel.mobterminal.MarkerLoadTask sendTask) {
		task = sendTask;
	}

	public final void run() {
		// scroll to the last entry
		task.activity.listView.setSelection(99999999);
	}
}
