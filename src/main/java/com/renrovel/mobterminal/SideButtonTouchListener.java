/*
 * Touch listener for the side button that forwards every event to the given GestureDetector and
 * returns whether the detector consumed it.
 */
package com.renrovel.mobterminal;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class SideButtonTouchListener
  implements View.OnTouchListener {
	final page1_activity activity;
	final GestureDetector detector;

	SideButtonTouchListener(page1_activity page, GestureDetector gestureDetector) {
		activity = page;
		detector = gestureDetector;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		// A false result leaves the event to the view's own handling.
		return detector.onTouchEvent(event);
	}
}
