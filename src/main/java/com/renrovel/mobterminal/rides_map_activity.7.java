package com.renrovel.mobterminal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.maps.GoogleMap;

import pl.com.ekotrade.mobterminal.R;

public class rides_map_activity extends AppCompatActivity implements OnChartValueSelectedListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnInfoWindowCloseListener, GoogleMap.OnMarkerClickListener {
    boolean panelExpanded;
    /**
     * Animates carPanel's height to a target and, when the animation ends, shows wysuwakDolny only
     * if expand is false. When expand is true the target is the top bar height; otherwise it is
     * mapLimitHeight. If the current height already equals the target, nothing changes.
     */
    private void slideBottomPanel(final boolean expand) {

        ViewGroup.LayoutParams layoutParams = carPanel.getLayoutParams();

        int currentHeight = layoutParams.height;
        int newHeight = mapLimitHeight;
        // When mapLimitHeight still equals the values bar dimension, the screen height in pixels
        // is used as the collapsed target instead.
        if(newHeight == (int) getResources().getDimension(R.dimen.rides_summary_valuesbar_height)) {
            //trzeba wyznaczyć rozmiar widoku mapy
            DisplayMetrics displaymetrics = new DisplayMetrics();

            this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            newHeight = displaymetrics.heightPixels;
        }
        int diff;

        if(expand) {
            View topMapButtonsBar = findViewById(R.id.rides_buttons);
            int topBarHeight = topMapButtonsBar.getLayoutParams().height;
            // Overwritten on line 42; the value that counts is topBarHeight, which also holds the
            // added raw position height.
            newHeight = topBarHeight;
            if(findViewById(R.id.rides_raw_position).getVisibility()==View.VISIBLE) {
                View rawPosHolder = findViewById(R.id.rides_raw_position_inner);
                newHeight += rawPosHolder.getLayoutParams().height;
                topBarHeight += rawPosHolder.getLayoutParams().height;
            }
            newHeight = topBarHeight;
            diff = newHeight - currentHeight;
            // The flag is set to the opposite of expand, so it holds false after an expand call
            // and true after a collapse call.
            panelExpanded = false;
        } else {
            diff = newHeight - currentHeight;
            panelExpanded = true;
        }
        // Returning here skips the end listener, so wysuwakDolny keeps its current visibility when
        // no resize is needed.
        if(diff == 0) {
            return;
        }
        boolean growing;
        // Only the magnitude is kept in diff; the direction is held in growing. For example, going
        // from 800 to 120 gives diff -680, so diff becomes 680 and growing is false.
        if (diff < 0) {
            // view wants to be smaller
            diff *= -1;
            growing = false;
        } else {
            growing = true;
        }

        if (growing) {
            //rozsuwamy, ze mniejszego do wiekszego
            //najpierw poprostu zmieniamy wysokość mapy
            ValueAnimator heightAnimator = ValueAnimator.ofInt(layoutParams.height, diff+layoutParams.height);
            heightAnimator
                    .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int val = (Integer) animation.getAnimatedValue();
                            ViewGroup.LayoutParams layoutParams = carPanel
                                    .getLayoutParams();
                            layoutParams.height = val;
                            carPanel.setLayoutParams(layoutParams);
                        }
                    });
            final boolean finalExpand = expand;
            final int targetHeight = newHeight;
            heightAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    // When growing, cursorView takes its new height only after the panel animation
                    // ends.
                    applyViewHeight(cursorView, targetHeight);
                    View glBtn = findViewById(R.id.wysuwakDolny);

                    if (finalExpand) {
                        glBtn.setVisibility(View.GONE);
                    } else {
                        glBtn.setVisibility(View.VISIBLE);
                    }
                }
            });

            heightAnimator.setDuration(300);
            heightAnimator.start();
        } else {
            //zamykamy, wiec od wiekszego do mniejszego
            applyViewHeight(cursorView, newHeight);
            //zmiejszamy wielkosc panelu
            ValueAnimator heightAnimator = ValueAnimator.ofInt(layoutParams.height, layoutParams.height-diff);
            heightAnimator
                    .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int val = (Integer) animation.getAnimatedValue();
                            ViewGroup.LayoutParams layoutParams = carPanel
                                    .getLayoutParams();
                            layoutParams.height = val;
                            carPanel.setLayoutParams(layoutParams);
                        }
                    });
            final boolean finalExpand = expand;
            heightAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    View glBtn = findViewById(R.id.wysuwakDolny);
                    if (finalExpand) {
                        glBtn.setVisibility(View.GONE);
                    } else {
                        glBtn.setVisibility(View.VISIBLE);
                    }
                }
            });
            heightAnimator.setDuration(300);
            heightAnimator.start();
        }
    }
    double averageSpeed;
    private int mapLimitHeight;

    private View cursorView;
    private View carPanel;
    double cursorLatitude;
}
