/*
 * A FrameLayout with public display-state fields that callers set and read directly. The
 * constructor only passes context and XML attributes to FrameLayout, so the fields start as false,
 * 0 or null, and iconView stays null until assigned.
 */
package com.renrovel.mobterminal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Menu button view holding its display state.
 */
public class menuButton extends FrameLayout {

	public boolean highlighted;
	
	public boolean enabled;
	
	public boolean pressed;
	
	public int state;
	
	public int iconRes;

	public boolean expanded;

	public ImageView iconView;

	public menuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
