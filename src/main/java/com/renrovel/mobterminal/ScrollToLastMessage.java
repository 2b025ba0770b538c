/*
 * Runnable that jumps the message list of the send task's activity to its end with one
 * setSelection call.
 */
package com.renrovel.mobterminal;

final class ScrollToLastMessage
  implements Runnable {
	final com.renrovel.mobterminal.SendMessageTask task;

	ScrollToLastMessage(com.renrovel.mobterminal.SendMessageTask sendTask) {
		task = sendTask;
	}

	public final void run() {
		// scroll to the last entry
		task.activity.listView.setSelection(99999999);
	}
}
