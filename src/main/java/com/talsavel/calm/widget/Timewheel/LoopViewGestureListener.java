/*
 * Turns a fling on the loop view into a scroll: the vertical fling velocity goes to the view's
 * scrollBy, and the fling is always consumed.
 */
package com.talsavel.calm.widget.Timewheel;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class LoopViewGestureListener extends GestureDetector.SimpleOnGestureListener {
    final LoopView loopView;

    LoopViewGestureListener(LoopView loopview) {
        super();
        this.loopView = loopview;
    }

    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                 float velocityY) {
        loopView.scrollBy(velocityY);
        return true;
    }
}
