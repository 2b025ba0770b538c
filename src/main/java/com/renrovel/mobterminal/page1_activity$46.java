package com.renrovel.mobterminal;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Passes every touch on the view to the shared GestureDetector; the return value tells whether it
 * consumed the event.
 */
final class page1_activity$46
  implements View.OnTouchListener {
	final page1_activity activity;
	final GestureDetector detector;

	page1_activity$46(page1_activity paramPage1_activity, GestureDetector paramGestureDetector) {
		activity = paramPage1_activity;
		detector = paramGestureDetector;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		return detector.onTouchEvent(event);
	}
}
