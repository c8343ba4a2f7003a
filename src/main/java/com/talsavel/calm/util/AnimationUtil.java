/*
 * Static helpers that start view animations: alpha fade-in and fade-out, and an endless
 * side-to-side rotation.
 */
package com.talsavel.calm.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;

public class AnimationUtil {
    public static int NO_VALUE = -1;
    public static int UNSET_VALUE = -2;
    private static boolean enabled = true;
    private static int defaultValue = -1;

    /**
     * 渐显动画
     */
    public static void fadeIn(View view, long duration) {
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(duration);
        // Fill-after keeps the view at full alpha once the animation ends instead of snapping back
        // to its start value.
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    /**
     * 渐失动画
     */
    public static void fadeOut(View view, long duration) {
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        animation.setRepeatCount(0);
        view.startAnimation(animation);
    }

    /**
     * 旋转
     */
    public static void rotate(View view, float degree, long duration) {
        // Pivots on the view's centre and sweeps from -degree to +degree. Each sweep takes a tenth
        // of duration, and REVERSE with INFINITE repeat rocks the view back and forth until it is
        // cleared. For example, degree 10 and duration 1000 swing through 20 degrees every 100 ms.
        Animation mRotateAnimation = new RotateAnimation(-degree, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setDuration(duration / 10);
        mRotateAnimation.setRepeatMode(RotateAnimation.REVERSE);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        AnimationSet mAnimationSet = new AnimationSet(false);
        mAnimationSet.addAnimation(mRotateAnimation);
        view.startAnimation(mAnimationSet);
    }

}
