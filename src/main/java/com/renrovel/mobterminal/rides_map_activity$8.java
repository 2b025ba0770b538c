package com.renrovel.mobterminal;

/**
 * Runs when a seek button is released: the address is asked for once, for the position the
 * repeated steps stopped at.
 */
final class rides_map_activity$8 implements Runnable {
    final rides_map_activity activity;

    rides_map_activity$8(rides_map_activity this$0) {
        activity = this$0;
    }

    @Override
    public final void run() {
        activity.dispatchPendingSelection();
    }
}
