package com.renrovel.mobterminal;

import android.view.View;

/**
 * Forwards each click on a sub button to the held MenuFragment's onMenuItemClick, which selects
 * highlighted sub buttons.
 */
final class SubButtonClickListener implements View.OnClickListener {
    final MenuFragment fragment;

    SubButtonClickListener(MenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.onMenuItemClick(view);
    }
}
