package com.renrovel.mobterminal;

/**
 * Runs when a seek button is released: the address is asked for once, for the position the
 * repeated steps stopped at.
 */
final class SeekButtonReleaseTask implements Runnable {
    final rides_map_activity activity;

    SeekButtonReleaseTask(rides_map_activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Same call as the seek bar's release, so buttons and drags request the address alike.
        activity.dispatchPendingSelection();
    }
}
