/*
 * Overrides only the one-argument setCurrentItem, passing smoothScroll false so page changes made
 * in code jump. setCurrentItem(item, true) still animates.
 */
package com.talsavel.calm.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that jumps to a page set in code without the scroll animation. Swiping still works.
 */
public class NoAnimationViewPager extends ViewPager {

    public NoAnimationViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item, false);
    }
}
