/*
 * Lets the user drag the parent view between a top position and a parked position near the bottom,
 * and, while parked, swipe it off to the left. It moves the parent by scrolling it rather than
 * moving itself. onInterceptTouchEvent claims a gesture once it passes the touch slop,
 * onTouchEvent scrolls the parent with the finger, and on release it picks an animated target. The
 * Scroller then drives that target frame by frame through computeScroll, which also sends the
 * listener callbacks. isScrolledBottom and isInRemoveScrolling are shared state that decide which
 * drags are allowed and which callback fires. mParentView and the sizes come from onLayout, so
 * interception and the scroll methods do nothing until the first changed layout.
 */
package com.talsavel.calm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.talsavel.calm.util.CommonUtils;
import com.jayfeng.lesscode.core.LogLess;

public class TopToBottomFinishLayout extends RelativeLayout {

    /**
     * Raw screen position of the last ACTION_DOWN, recorded in onInterceptTouchEvent; onTouchEvent
     * measures the total drag from it.
     */
    private int            downX;
    private int            downY;
    /**
     * Raw position of the previous move event, used to turn each move into a per-event delta.
     */
    private int            tempX;
    private int            tempY;
    private int            viewHeight;
    private int            viewWidth;
    private ViewGroup      mParentView;
    private Scroller       mScroller;
    /**
     * True while parked at the bottom or animating toward it. It decides whether a vertical drag
     * pulls down or pushes up, and whether left swipes are allowed.
     */
    private boolean        isScrolledBottom = false;
    private boolean scrollable;
    private OnScrollListener onScrollListener;
    private int mTouchSlop;
    /**
     * Set once a drag passes the slop and cleared on ACTION_UP, so onStartScroll fires once per
     * gesture.
     */
    private boolean isSliding;
    private long downTime;
    private long upTime;
    /**
     * Total displacement since the down event, positive to the right and downward; it is also read
     * on release to judge distance and speed.
     */
    private int curX;
    private int curY;
    /**
     * True during a leftward drag or the slide-off animation. It blocks both vertical branches and
     * makes computeScroll report onScrolledToLeft.
     */
    private boolean isInRemoveScrolling;

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public TopToBottomFinishLayout(Context context) {
        this(context, null, 0);
    }

    public TopToBottomFinishLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopToBottomFinishLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LogLess.$d("TTBFL-->TopToBottomFinishLayout");
        // System touch slop in pixels, the distance a finger must travel before a touch counts as
        // a drag.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mScroller = new Scroller(context);
        scrollable = true;
        // Runs 100 ms after construction, independent of onLayout, so it uses the parent's height
        // (this view fills it but may still be gone, so unmeasured) rather than viewHeight and
        // starts in the parked-bottom state. If the parent is 1920 high and dp2px(122) is 366,
        // finalYpos is 1554 and the scroll target is -1553, reached over 1 ms.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                int finalYpos = ((ViewGroup) getParent()).getHeight() - CommonUtils.dp2px(90 + 32);
                mScroller.startScroll(0, 0, 0, -finalYpos + 1, 1);
                postInvalidate();
                isScrolledBottom = true;
            }
        },100);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!scrollable || mParentView == null) {
            return super.onInterceptTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = tempX = (int) event.getRawX();
                downY = tempY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int motionX = (int) event.getRawX();
                int motionY = (int) event.getRawY();
                // A drag on either axis beyond the slop is taken from the children, while smaller
                // movements still reach them as taps.
                if (Math.abs(motionY - downY) > mTouchSlop ||
                    Math.abs(motionX - downX) > mTouchSlop) {
                    LogLess.$d("TTBFL-onInterceptTouchEvent->ACTION_MOVE-true");
                    return true;
                } else {
                    LogLess.$d("TTBFL-onInterceptTouchEvent->ACTION_MOVE-false");
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!scrollable) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downTime = System.currentTimeMillis();

                isInRemoveScrolling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int moveY = (int) event.getRawY();
                int moveX = (int) event.getRawX();
                // Deltas are previous minus current. A finger moving down 20 px gives dy -20, and
                // scrollBy(0, -20) moves the parent's content 20 px down so it follows the finger.
                int dy = tempY - moveY;
                int dx = tempX - moveX;
                tempY = moveY;
                tempX = moveX;
                curY = moveY - downY;
                curX = moveX - downX;

                LogLess.$d("TTBFL-curY->" + curY);
                LogLess.$d("TTBFL-curX->" + curX);
                // The slop test uses the total displacement, not the per-event delta, so slow
                // drags still start sliding.
                if (Math.abs(curY) > mTouchSlop || Math.abs(curX) > mTouchSlop) {
                    if (!isSliding) {
                        isSliding = true;
                        if (onScrollListener != null) {
                            onScrollListener.onStartScroll();
                        }
                    }
                }
                LogLess.$d("TTBFL-isSliding->" + isSliding);
                LogLess.$d("TTBFL-isScrolledBottom->" + isScrolledBottom);

                // Horizontal removal starts only when parked, moving left, and mostly horizontal.
                // From then on isInRemoveScrolling shuts out vertical scrolling for the rest of
                // the gesture.
                if (isSliding && curX < 0 && Math.abs(curX) > Math.abs(curY) && isScrolledBottom) {
                    isInRemoveScrolling = true;
                    mParentView.scrollBy(dx, 0);
                }

                // Pull-down from the top only follows downward finger travel relative to the down
                // point.
                if ((moveY - downY >= 0) && isSliding && !isScrolledBottom && !isInRemoveScrolling) {
                    mParentView.scrollBy(0, dy);
                    if ((Math.abs(curY) > (viewHeight / 3 * 2))) {
                        // Progress is reported only after two thirds of the height is passed. With
                        // height 1920 the threshold is 1280; curY 1440 with dp2px(160) at 480
                        // gives 0.33. Values outside -1..1 are dropped.
                        float percent = (float) (curY - (viewHeight / 3 * 2)) / CommonUtils.dp2px(160);
                        LogLess.$d("QQQ-percent->" + percent);
                        if (onScrollListener != null) {
                            if (percent >= (-1) && percent <= 1) {
                                onScrollListener.onScrolling(percent);
                            }
                        }
                    }
                }

                // Push-up from the parked position. Upward travel gives a negative percent: with
                // dp2px(160) at 480, 240 px up gives -0.5.
                if ((moveY - downY <= 0) && isSliding && isScrolledBottom && !isInRemoveScrolling) {
                    mParentView.scrollBy(0, dy);
                    float percent = (float) (moveY - downY) / CommonUtils.dp2px(160);
                    LogLess.$d("QQQ-percent->" + percent);
                    // Past 90% the value snaps to -1, so the listener sees the full-top state a
                    // little before the finger reaches it.
                    if (Math.abs(percent) > 0.9) {
                        percent = -1;
                    }
                    if (onScrollListener != null) {
                        if (percent >= (-1) && percent <= 1) {
                            onScrollListener.onScrolling(percent);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                upTime = System.currentTimeMillis();

                // Average speed in pixels per millisecond over the whole gesture, from down to up,
                // not the final flick speed.
                float yVelocityRate = Math.abs((float) curY / (upTime - downTime));
                float xVelocityRate = Math.abs((float) curX / (upTime - downTime));
                LogLess.$d("TTBFL-speedX->" + xVelocityRate);
                if (isInRemoveScrolling) {
                    // Slides off when the swipe is fast and beyond 30 dp, or slow but beyond a
                    // third of the width; otherwise it springs back to x 0.
                    if (xVelocityRate > 0.1 && isSliding && curX < -CommonUtils.dp2px(30)) {
                        scrollLeftNow();
                    } else if (isSliding && curX < -viewWidth / 3) {
                        scrollLeftNow();
                    } else {
                        scrollOriginXNow();
                    }

                } else if (!isScrolledBottom) {
                    // Scroll is negative when content is pushed down. With height 1920, a drag
                    // past 640 px animates to the bottom, and a shorter drag still parks if it was
                    // a fast flick over 30 dp.
                    if (mParentView.getScrollY() <= -viewHeight / 3) {
                        scrollBottom();
                    } else if (yVelocityRate > 1.4 && isSliding && curY > CommonUtils.dp2px(30)) {
                        scrollBottomNow();
                    } else {
                        scrollOriginY();
                    }
                } else {
                    // Parked at about -1553 for height 1920, pushing up until the absolute scroll
                    // is at most 1280 returns to the top. Otherwise a fast upward flick over 30 dp
                    // still returns, and anything else re-parks.
                    if (Math.abs(mParentView.getScrollY()) <= viewHeight / 3 * 2) {
                        scrollOriginY();
                    } else if (yVelocityRate > 1.4 && isSliding && curY < -CommonUtils.dp2px(30)) {
                        scrollOriginYNow();
                    } else {
                        scrollBottom();
                    }
                }

                isSliding = false;
                break;
        }
        // While scrollable, always consumes the event, so the later moves and the up arrive here.
        return true;
    }

    /**
     * Sizes and parent are refreshed only when the bounds change, which keeps the thresholds in
     * sync after rotation or resize.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int btm) {
        super.onLayout(changed, l, t, r, btm);
        if (changed) {
            LogLess.$d("TTBFL-onLayout->" + changed);
            mParentView = (ViewGroup) getParent();
            viewHeight = getHeight();
            viewWidth = getWidth();
        }
    }

    public interface OnScrollListener {
        void onScrolledToBottom();

        void onScrolledToTop();

        void onStartScroll();

        void onScrolling(float percent);

        void onScrolledToLeft();
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    /**
     * 滚到底部
     */
    public void scrollBottom() {
        if (mParentView == null) {
            return;
        }
        isScrolledBottom = true;
        // The end position does not depend on the start: start plus delta is -viewHeight +
        // dp2px(122) + 1. For height 1920 and 366 that is -1553 from any starting scroll.
        int finalYpos = (viewHeight + mParentView.getScrollY()) - CommonUtils.dp2px(90 + 32);
        // Duration equals the distance in milliseconds, so from scroll -400 the 1154 px trip takes
        // 1154 ms.
        mScroller.startScroll(0, mParentView.getScrollY(), 0, -finalYpos + 1, Math.abs(finalYpos));
        postInvalidate();
    }

    public void scrollBottomNow() {
        if (mParentView == null) {
            return;
        }
        isScrolledBottom = true;
        int finalYpos = (viewHeight + mParentView.getScrollY()) - CommonUtils.dp2px(90 + 32);
        // Same target as scrollBottom, but always over 400 ms, which suits a flick.
        mScroller.startScroll(0, mParentView.getScrollY(), 0, -finalYpos + 1, 400);
        postInvalidate();
    }

    public void scrollBottomNow(int duration) {
        if (mParentView == null) {
            return;
        }
        isScrolledBottom = true;
        int finalYpos = (viewHeight + mParentView.getScrollY()) - CommonUtils.dp2px(90 + 32);
        mScroller.startScroll(0, mParentView.getScrollY(), 0, -finalYpos + 1, duration);
        postInvalidate();
    }

    /**
     * Y轴方向回到初始位置
     */
    public void scrollOriginY() {
        if (mParentView == null) {
            return;
        }
        isScrolledBottom = false;
        // Duration is one millisecond per pixel, so returning from -600 takes 600 ms.
        int finalYpos = (0 + mParentView.getScrollY());
        mScroller.startScroll(0, mParentView.getScrollY(), 0, -finalYpos, Math.abs(finalYpos));
        postInvalidate();
    }

    /**
     * Y轴方向回到初始位置
     */
    public void scrollOriginYNow() {
        if (mParentView == null) {
            return;
        }
        LogLess.$d("TTBFL-->scrollOriginNow");
        isScrolledBottom = false;
        int finalYpos = mParentView.getScrollY();
        mScroller.startScroll(0, mParentView.getScrollY(), 0, -finalYpos, 400);
        postInvalidate();
    }

    /**
     * 回到初始位置
     */
    public void scrollOriginNow() {
        if (mParentView == null) {
            return;
        }
        LogLess.$d("TTBFL-->scrollOriginNow");
        isScrolledBottom = false;
        int finalYpos = mParentView.getScrollY();
        int finalXpos = mParentView.getScrollX();
        // Resets both axes at once over 400 ms, so it also undoes a partial left slide.
        mScroller.startScroll(mParentView.getScrollX(), mParentView.getScrollY(), -finalXpos,
                -finalYpos, 400);
        postInvalidate();
    }

    /**
     * X轴方向
     */
    public void scrollLeftNow() {
        if (mParentView == null) {
            return;
        }
        isInRemoveScrolling = true;
        // Ends at viewWidth + 1, just past full width, so the content is completely off screen.
        // For example, width 1080 from scroll 300 gives a delta of 781.
        int finalXpos = viewWidth - mParentView.getScrollX();
        mScroller.startScroll(mParentView.getScrollX(), mParentView.getScrollY(), finalXpos + 1, 0, 400);
        postInvalidate();
        LogLess.$d("scrollLeftNow-->");
    }

    /**
     * X轴方向回到初始位置
     */
    public void scrollOriginXNow() {
        if (mParentView == null) {
            return;
        }
        LogLess.$d("TTBFL-->scrollOriginXNow");
        isInRemoveScrolling = false;
        int finalXpos = mParentView.getScrollX();
        // Returns only horizontally, leaving the vertical parked position as it is.
        mScroller.startScroll(mParentView.getScrollX(), mParentView.getScrollY(), -finalXpos,
                0, 400);
        postInvalidate();
    }

    @Override public void computeScroll() {
        // computeScrollOffset also returns true on the final frame, after marking the scroller
        // finished, so the isFinished checks below see completion exactly there.
        if (mScroller.computeScrollOffset()) {
            mParentView.scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
            LogLess.$d("computeScroll-isInRemoveScrolling->" + isInRemoveScrolling);
            // onScrolledToLeft fires once the slide has finished, and the flag is cleared only
            // when a listener is set.
            if (isInRemoveScrolling) {
                LogLess.$d("computeScroll-->onScrolledToLeft");
                if (onScrollListener != null && mScroller.isFinished()) {
                    onScrollListener.onScrolledToLeft();
                    isInRemoveScrolling = false;
                }
            } else {
                if (isScrolledBottom) {
                    if (mScroller.isFinished()) {
                        if (onScrollListener != null) {
                            onScrollListener.onScrolling(1);
                            onScrollListener.onScrolledToBottom();
                        }
                    }
                } else {
                        // Unlike the bottom branch, this reports -1 and onScrolledToTop on every
                        // animation frame rather than only at the end.
                        if (onScrollListener != null) {
                            onScrollListener.onScrolling(-1);
                            onScrollListener.onScrolledToTop();
                        }
                }

            }
        }
    }
}
