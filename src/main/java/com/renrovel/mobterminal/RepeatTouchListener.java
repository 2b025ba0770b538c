/*
 * Turns a press and hold into repeated clicks. The click listener fires on touch down, again after
 * 400 ms, then every 500 ms until the finger lifts or the touch is cancelled. At that point an
 * optional release callback runs.
 */
package com.renrovel.mobterminal;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public final class RepeatTouchListener implements View.OnTouchListener {
    private View pressedView;
    private Handler handler = new Handler();
    private final Runnable releaseCallback;
    private final View.OnClickListener clickListener;
    private final int repeatDelay = 500;
    private int initialDelay = 400;
    /**
     * Reposts itself before clicking, so the chain keeps going until removeCallbacks stops it; a
     * 1.5 s hold gives clicks at 0, 400, 900 and 1400 ms.
     */
    private Runnable repeatRunnable = new Runnable() {
        @Override
        public final void run() {
            RepeatTouchListener.this.handler.postDelayed(this, RepeatTouchListener.this.repeatDelay);
            RepeatTouchListener.this.clickListener.onClick(RepeatTouchListener.this.pressedView);
        }
    };

    public RepeatTouchListener(View.OnClickListener clickListener, Runnable runnable) {
        this.clickListener = clickListener;
        this.releaseCallback = runnable;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Clears any pending repeat first so two chains never run at once.
                this.handler.removeCallbacks(this.repeatRunnable);
                this.handler.postDelayed(this.repeatRunnable, this.initialDelay);
                this.pressedView = v;
                this.pressedView.setPressed(true);
                this.clickListener.onClick(v);
                // Returning true claims the gesture, so the later UP or CANCEL events reach this
                // listener.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.handler.removeCallbacks(this.repeatRunnable);
                this.pressedView.setPressed(false);
                this.pressedView = null;
                if (this.releaseCallback == null) {
                    return true;
                }
                this.releaseCallback.run();
                return true;
            default:
                // Other actions, such as moves, are not consumed.
                return false;
        }
    }
}
