package com.renrovel.mobterminal;

final class page1_activity$MarkerLoadTask$2
  implements Runnable {
	final com.renrovel.mobterminal.MarkerLoadTask task;

	page1_activity$MarkerLoadTask$2(com.renrovel.mobterminal.MarkerLoadTask paramMarkerLoadTask) {
		task = paramMarkerLoadTask;
	}

	public final void run() {
		// scroll to the last entry
		task.activity.listView.setSelection(99999999);
	}
}
