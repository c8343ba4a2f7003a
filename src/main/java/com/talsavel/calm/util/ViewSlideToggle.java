/*
 * Slides a view open or closed by animating its layout height between 0 and a fixed target. The
 * constructor converts the target from dp to pixels and picks the animation length. toggle chooses
 * show or hide from the view's current visibility.
 */
package com.talsavel.calm.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class ViewSlideToggle {
    private int duration;
    private View view;
    private int heightPx;

    public static ViewSlideToggle create(Context context, View view, int heightDp) {
        return new ViewSlideToggle(context, view, heightDp);
    }

    private ViewSlideToggle(Context context, View view, int heightDp) {
        this.view = view;
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: 45 dp at density 1.5 gives 67.5
        // + 0.5 = 68 px.
        heightPx = (int) (heightDp * scale + 0.5);

        // Integer division makes this true from 330 dp up: 329 / 30 = 10 keeps 300 ms, while 330 /
        // 30 = 11 gives 600 ms.
        if (heightDp / 30 > 10) {
            duration = 600;
        } else {
            duration = 300;
        }
    }

    public void toggle() {
        // INVISIBLE and GONE both count as hidden and lead to show.
        if (view.getVisibility() == View.VISIBLE) {
            hide(view);
        } else {
            show(view);
        }
    }

    private void show(final View view) {
        view.setVisibility(View.VISIBLE);
        ValueAnimator animator = createHeightAnimator(view, 0, this.heightPx);
        animator.start();
    }

    private void hide(final View view) {
        // Starts from the current height, so a partly opened view closes smoothly. GONE is set
        // only after the height reaches 0.
        ValueAnimator animator = createHeightAnimator(view, view.getHeight(), 0);
        animator.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
                view.setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    private ValueAnimator createHeightAnimator(final View view, int from, int to) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(this.duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animator) {
                int value = (int) animator.getAnimatedValue();
                // Each frame writes the height into the view's existing layout params, which must
                // be non-null. setLayoutParams then requests a new layout.
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = value;
                view.setLayoutParams(layoutParams);

            }
        });
        return animator;
    }
}
