/*
 * Builds a collapsible menu from the static menuItems table: onViewCreated fills each row's label
 * and tag from a string array, places each main button and the sub buttons that follow it in one
 * vertical LinearLayout, and records every button in menuButtons. Clicks come back through the two
 * listener classes into onMenuItemClick. There, main buttons expand or collapse their group by
 * animating its height and rotating their icon, and may open the options or about screen, while
 * highlighted sub buttons become the single selection. The chosen tag is kept in
 * TerminalConstants.selectedMenuTag, so the selection and its expanded group are restored each
 * time the view is created.
 */
package com.renrovel.mobterminal;

import android.animation.ValueAnimator;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.ekotrade.mobterminal.R;

public final class MenuFragment extends Fragment {
    /**
     * Looked up from the activity's toolbar in onViewCreated; onResume sets its text, so it stays
     * null until the view has been created.
     */
    private Button backButton;
    // Each row: main-item flag ("1"), label, tag, "-" when the item cannot be selected
    private static final String[][] menuItems =
            {{"1", "", "", "1"}, {"0", "", "", "1"}, {"1", "", "", "1"}, {"1", "", "", "1"}};

    /**
     * Every main and sub button in table order; it is cleared before each rebuild so a recreated
     * view does not keep stale buttons, and selectButtonByTag searches it by tag.
     */
    private List<menuButton> menuButtons = new ArrayList<>();

    /**
     * Rotates about the view's centre; the sign of degrees picks the direction, so 90 turns the
     * icon from 0 to 90 and -90 turns it back from 90 to 0.
     */
    private static void rotateView(ImageView iv, int degrees, int duration) {
        if (iv == null)
            return;
        int startDeg = 0;
        int endDeg = degrees;
        if (degrees > 0) {
            startDeg = 0;
            endDeg = degrees;
        } else {
            endDeg = 0;
            startDeg = Math.abs(degrees);
        }
        RotateAnimation rotate = new RotateAnimation(
                startDeg, endDeg,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new DecelerateInterpolator(5));
        rotate.setDuration(duration);
        // Fill-after keeps the icon at its end angle once the animation stops, and a duration of 0
        // jumps straight there.
        rotate.setFillEnabled(true);
        rotate.setFillAfter(true);
        // Start the animation
        iv.startAnimation(rotate);
    }

    /**
     * Only sub buttons (iconRes 0) can be selected; at most one stays selected, and its tag
     * becomes TerminalConstants.selectedMenuTag.
     */
    private void selectButton(menuButton mb) {
      if (mb.iconRes == 0) {
        // Hides the icon and clears the selection of every other sub button before the chosen
        // one's icon is shown.
        for (menuButton v : menuButtons) {
          if (v.iconRes == 0 && !v.equals(mb))
            if (v.iconRes == 0) {
              v.iconView.setVisibility(View.INVISIBLE);
              v.setSelected(false);
            }
        }
        mb.iconView.setVisibility(View.VISIBLE);
        mb.setSelected(true);
        TerminalConstants.selectedMenuTag = mb.getTag().toString();
      }
    }

    /**
     * Expands or collapses the LinearLayout that holds mb, animating its height and the icon's
     * rotation when animate is true.
     */
    private void toggleSubmenu(menuButton mb, boolean animate) {
        ViewGroup ll = (ViewGroup) mb.getParent();
        // A group holding only its main button has nothing to reveal, so it returns without
        // flipping expanded; in the current table this is true of the last two rows.
        if (ll.getChildCount() == 1)
            return;
        int expHeight = 0;
        int endHeight = 0;
        int rotate = 0;
        int duration = 0;
        ValueAnimator va = null;
        // Collapsing shrinks the group from its current measured height back to the height of the
        // main button alone.
        if (mb.expanded) {
            expHeight = ((View)mb.getParent()).getHeight();
            endHeight = mb.getHeight();
            va = ValueAnimator.ofInt(expHeight, endHeight);
            va.setInterpolator(new DecelerateInterpolator(1));
            duration = 450;
            rotate = -90;
        } else {
            // The layout height, as the view may not be laid out yet when a stored selection
            // expands its group from onViewCreated.
            expHeight = mb.getLayoutParams().height;
            int childCount = ll.getChildCount();
            // The target height is the row height times the number of buttons, less one, so three
            // buttons of 100 px give 299 px.
            if (childCount > 1)
                endHeight = childCount * expHeight - 1;
            else
                endHeight = expHeight;
            va = ValueAnimator.ofInt(expHeight, endHeight);
            va.setInterpolator(new MenuFragment.BounceInterpolator());
            duration = 600;
            rotate = 90;
        }
        if (animate) {
            // Each frame writes the animated height into the group's layout params; mb comes from
            // the enclosing call.
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator animation) {
                    int height = (Integer) animation.getAnimatedValue();
                    LinearLayout ll = (LinearLayout) mb.getParent();
                    ViewGroup.LayoutParams layoutParams = ll.getLayoutParams();
                    layoutParams.height = height;
                    ll.setLayoutParams(layoutParams);
                }
            });
            va.setDuration(duration);
            va.start();
            rotateView(mb.iconView, rotate, duration);
        } else {
            // Without animation the final height and angle are applied at once, which is how a
            // restored selection opens its group.
            ll = (LinearLayout) mb.getParent();
            ViewGroup.LayoutParams layoutParams = ll.getLayoutParams();
            layoutParams.height = endHeight;
            ll.setLayoutParams(layoutParams);
            rotateView(mb.iconView, rotate, 0);
        }
        // Flipped only at the end, because both branches above read the old state to choose their
        // start and end heights.
        mb.expanded = !mb.expanded;
    }

    /**
     * Does nothing when no button's tag equals tag, for example when no item has been chosen yet.
     */
    private void selectButtonByTag(String tag) {
        menuButton mb = null;
        for (menuButton b : menuButtons)
            if (b.getTag().toString().equals(tag)) {
                mb = b;
                break;
            }
        if (mb != null) {
            selectButton(mb);
            ViewGroup vg = (ViewGroup) mb.getParent();
            // The first menuButton child is the group's main button, so toggling it expands the
            // group holding the match; if the match is itself a main button, selectButton changes
            // nothing but its group still toggles.
            for (int i = 0; i < vg.getChildCount(); i++) {
                View v = vg.getChildAt(i);
                if (v instanceof menuButton) {
                    toggleSubmenu((menuButton) v, false);
                    break;
                }
            }
        }
    }

    public final void onMenuItemClick(View view) {
        menuButton mb = (menuButton) view;
        String tag = mb.getTag().toString();
        if (mb.iconRes == 0) {
            // Sub buttons whose row ends in "-" are not highlighted and ignore clicks.
            if (mb.highlighted) {
                selectButton(mb);
                // Choosing the map entry leaves this screen by finishing the activity with a zoom
                // transition.
                if (tag.equals(getString(R.string.page2_map))) {
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.animator.zoom_in, R.animator.zoom_out);
                }
            }
        }
        else if (mb.iconRes == 1) {
            // The group toggles before any screen replacement, so the settings and about entries
            // also expand or collapse their group.
            toggleSubmenu(mb, true);
            if (tag.equals(getString(R.string.page2_settings))) {
                TerminalUtils.replaceFragmentWithBackStack(new OptionsFragment(), getActivity());
            } else if (tag.equals(getString(R.string.page2_about))) {
                TerminalUtils.replaceFragmentWithBackStack(new AboutFragment(), getActivity());
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.page2_fragment, container, false);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Relies on onViewCreated having run first, since that is where backButton is assigned.
        backButton.setText(getString(R.string.btn_back));
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) getActivity().findViewById(com.google.android.gms.R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(getString(R.string.menu));
        backButton = (Button) toolbar.findViewById(R.id.toolbar_button);

        menuButtons.clear();
        LinearLayout menuLayout = (LinearLayout) getView().findViewById(R.id.page2_view);
        int buttonHeight = (int) getResources().getDimension(R.dimen.menu_btn_heigth);
        LinearLayout ll = null;
        // The array needs at least as many entries as menuItems has rows, since each row reads
        // labels[i].
        String[] labels = getResources().getStringArray(R.array.page2_menu);
        for (int i = 0; i < menuItems.length; i++) {
            // The shared static table is overwritten on every view creation, and the label is also
            // used as the tag that selection and click handling compare against.
            menuItems[i][1] = labels[i];
            menuItems[i][2] = menuItems[i][1];

            // A main row starts a new group whose height is one button, so the group starts
            // collapsed with its sub buttons hidden.
            if (menuItems[i][0].equals("1")) {
                ll = new LinearLayout(getActivity());
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        buttonHeight));
                menuLayout.addView(ll);

                menuButton b =  (menuButton) getActivity().getLayoutInflater().inflate(R.layout.lay_menu_button_main, ll, false);
                b.setTag(menuItems[i][2]);
                b.iconRes = 1;
                b.expanded = false;
                b.highlighted = !menuItems[i][3].equals("-");
                b.iconView = (ImageView) b.findViewById(R.id.mbtn_iv);
                ((TextView) b.findViewById(R.id.mbtn_tv)).setText(menuItems[i][1]);
                ll.addView(b);
                b.setOnClickListener(new MainButtonClickListener(this));
                menuButtons.add(b);
            } else if (ll != null) {
                menuButton b =  (menuButton) getActivity().getLayoutInflater().inflate(R.layout.lay_menu_button_sub, ll, false);
                b.setTag(menuItems[i][2]);
                b.iconRes = 0;
                b.expanded = false;
                b.iconView = (ImageView) b.findViewById(R.id.mbtn_iv);
                // The selection icon starts hidden; selectButton shows it for the chosen sub
                // button only.
                if (b.iconView != null) b.iconView.setVisibility(View.INVISIBLE);
                b.highlighted = !menuItems[i][3].equals("-");
                ((TextView)b.findViewById(R.id.mbtn_tv)).setText(menuItems[i][1]);
                ll.addView(b);
                b.setOnClickListener(new SubButtonClickListener(this));
                menuButtons.add(b);
            }
        }

        // Restores the previously chosen item from TerminalConstants.selectedMenuTag.
        selectButtonByTag(TerminalConstants.selectedMenuTag);
    }

    /**
     * Used only when a group expands, so its height overshoots and settles in a series of smaller
     * bounces.
     */
    private final class BounceInterpolator implements Interpolator {
        public BounceInterpolator() {}

        @Override
        public final float getInterpolation(float input) {
            // Input is scaled by 1.1226 so the four parabolic segments join and end at 1 at input
            // 1; each later bounce dips less (0.7, 0.9, 0.95 floors).
            float a = 1.1226F * input;
            // With input 0.3, a is 0.33678, which falls in the first segment, giving 8 × 0.1134 ≈
            // 0.907.
            float f1;
            if (a < 0.3535F)
                f1 = a * a * 8.0F;
            else if (a < 0.7408F) {
                float t = a - 0.54719F;
                f1 = t * t * 8.0F + 0.7F;
            } else if (a < 0.9644F) {
                float t = a - 0.8526F;
                f1 = t * t * 8.0F + 0.9F;
            } else {
                float t = a - 1.0435F;
                f1 = t * t * 8.0F + 0.95F;
            }
            return f1;
        }
    }
}
