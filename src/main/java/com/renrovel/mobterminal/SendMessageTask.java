package com.renrovel.mobterminal;

/**
 * Sends a typed message to the vehicle off the UI thread. Once the server has taken it, the
 * vehicle's new messages are loaded into the list, which then scrolls to the last entry.
 */
final class SendMessageTask implements Runnable {
    final page1_activity activity;
    final MapModels.MapItem item;
    final String text;

    SendMessageTask(page1_activity activity, MapModels.MapItem item, String text) {
        this.activity = activity;
        this.item = item;
        this.text = text;
    }

    @Override
    public final void run() {
        // sendMessage refuses an empty text, so then nothing is sent and the list stays as it is.
        if (TerminalUtils.sendMessage(activity, item.level, System.currentTimeMillis(), text)) {
            // Called directly, not started as a thread, so the fetch finishes on this thread
            // before the scroll is posted.
            new MessageListRefresher(activity).run();
            // posted after the list update that MessageListRefresher posts
            activity.runOnUiThread(new ScrollToLastMessage(this));
        }
    }
}
