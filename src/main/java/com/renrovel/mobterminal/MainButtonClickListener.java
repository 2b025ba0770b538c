/*
 * Forwards each click to the held MenuFragment's onMenuItemClick, which decides by the clicked
 * button's iconRes what happens.
 */
package com.renrovel.mobterminal;

import android.view.View;

final class MainButtonClickListener implements View.OnClickListener {
    final MenuFragment fragment;

    MainButtonClickListener(MenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.onMenuItemClick(view);
    }
}
