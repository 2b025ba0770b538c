/*
 * Shows a menu fragment under a toolbar whose button acts as back navigation. onCreate adds the
 * menu fragment to the back stack, so the stack count starts at one. Back presses pop fragments
 * until only that entry is left, then close the activity with a zoom animation.
 */
package com.renrovel.mobterminal;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import pl.com.ekotrade.mobterminal.R;

public class page2_activity extends AppCompatActivity {

    private FragmentManager fragmentManager;
    private Button backButton;

    @Override
    public void onBackPressed() {
        // The test is above one, not zero, because the first menu fragment is itself on the back
        // stack; popping it would leave the container empty instead of closing.
        if (fragmentManager.getBackStackEntryCount() > 1)
            fragmentManager.popBackStack();
        else {
            finish();
            // Placed right after finish so the zoom animators replace the default exit transition.
            overridePendingTransition(R.animator.zoom_in, R.animator.zoom_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page2_activity);

        fragmentManager = getFragmentManager();
        Fragment fragment = new MenuFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // This is why the back stack count in onBackPressed starts at one.
        fragmentTransaction.addToBackStack(fragment.toString());
        fragmentTransaction.add(R.id.menu_view, fragment);
        fragmentTransaction.commit();

        Toolbar toolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        setSupportActionBar(toolbar);

        getDelegate().getSupportActionBar()
                .setTitle("");

        Drawable drawableLeft = ContextCompat.getDrawable(this, R.drawable.rozwiniecie_lewo);
        // MULTIPLY tints the arrow icon with color2.
        drawableLeft.setColorFilter(ContextCompat.getColor(this, R.color.color2), PorterDuff.Mode.MULTIPLY);

        backButton = (Button) toolbar.findViewById(R.id.toolbar_button);
        backButton.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set in onResume, so the label is applied again each time the screen returns to the
        // foreground.
        backButton.setText(getString(R.string.btn_back));
    }
}
