/*
 * A picker wheel. position holds the fractional row index on the centre line: touch moves change
 * it directly, and a release or fling animates it with a ValueAnimator to a whole row. When the
 * animation ends, onSettled wraps the row into the item range and posts selectedRunnable 200 ms
 * later. In loop mode rows wrap around by modulo; otherwise position is clamped to the first and
 * last item. onDraw draws only the rows that fit, with the row nearest the centre line in the
 * larger, brighter paint.
 */
package com.talsavel.calm.widget.Timewheel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text rows. Dragging turns it, a fling coasts on, and every turn ends on the
 * row nearest the centre line, which is then reported to the listener.
 */
public class LoopView extends View {
    /**
     * The default height fits this many rows: itemHeight times 5.
     */
    private static final int VISIBLE_ITEMS = 5;

    OnItemSelectedListener onItemSelectedListener;
    private final Runnable selectedRunnable = new OnItemSelectedRunnable(this);
    private final GestureDetector gestureDetector;
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float itemHeight;
    private List<String> items = new ArrayList<>();
    private boolean loop = true;
    // Index of the row on the centre line; fractional while the wheel turns.
    private float position;
    /**
     * Y of the previous touch event, so each move adds only the change since then.
     */
    private float lastY;
    /**
     * The running settle animation, or null. stopScroll removes its listeners before cancelling,
     * because cancel would otherwise call onAnimationEnd and report a row.
     */
    private ValueAnimator animator;

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The text is 20sp, so rows follow the user's font scale. Rows are 2.2 text heights tall,
        // e.g. 44 px for 20 px text.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                getResources().getDisplayMetrics());
        itemHeight = textSize * 2.2f;
        centerPaint.setTextSize(textSize);
        centerPaint.setColor(0xFFFFFFFF);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        // Rows away from the centre use 85% of the text size and half-transparent white.
        outerPaint.setTextSize(textSize * 0.85f);
        outerPaint.setColor(0x80FFFFFF);
        outerPaint.setTextAlign(Paint.Align.CENTER);
        dividerPaint.setColor(0x66FFFFFF);
        dividerPaint.setStrokeWidth(textSize / 20);
        gestureDetector = new GestureDetector(context, new LoopViewGestureListener(this));
        // Long press is off so that a slow hold before dragging is not taken as a long press.
        gestureDetector.setIsLongpressEnabled(false);
    }

    /**
     * This does not clamp the current position, so call it before setting the items or the initial
     * position.
     */
    public void setNotLoop() {
        loop = false;
    }

    /**
     * Jumps back to the first row without reporting it. The given list itself is kept, so a later
     * change to it shows only after the next invalidate.
     */
    public void setItems(List<String> items) {
        this.items = items;
        stopScroll();
        position = 0;
        invalidate();
    }

    /**
     * Ignored unless the items hold that index.
     */
    public void setInitPosition(int initPosition) {
        if (initPosition >= 0 && items.size() > initPosition) {
            stopScroll();
            position = initPosition;
            invalidate();
        }
    }

    public void setListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    public int getSelectedItem() {
        // Rounds the fractional position, so mid-turn it returns the row nearest the line. With no
        // items it returns 0.
        return items.isEmpty() ? 0 : toIndex(Math.round(position));
    }

    /**
     * Coasts about a quarter second's worth of the fling, then stops on a row.
     */
    void scrollBy(float velocityY) {
        // Example: with itemHeight 44 and an upward fling of -3520 px/s, the target moves 3520 / 4
        // / 44 = 20 rows forward.
        scrollTo(position - velocityY / 4 / itemHeight);
    }

    private void scrollTo(float target) {
        stopScroll();
        int row = Math.round(target);
        if (!loop) {
            // Without looping, the target is clamped to the list, so a fling past the end stops on
            // the last item.
            row = Math.max(0, Math.min(items.size() - 1, row));
        }
        final int settledRow = row;
        animator = ValueAnimator.ofFloat(position, row);
        // The duration grows by 60 ms per row from 150 ms, capped at 800 ms: a 2-row settle takes
        // 270 ms and a 20-row fling 800 ms.
        animator.setDuration(Math.min(800, 150 + (long) (Math.abs(row - position) * 60)));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            position = (Float) animation.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onSettled(settledRow);
            }
        });
        animator.start();
    }

    private void onSettled(int row) {
        // After a long fling in loop mode the row may lie outside 0 to size - 1, e.g. row 23 with
        // 10 items. Storing its index, 3, keeps position small, and nothing jumps on screen
        // because drawing uses the same modulo.
        position = toIndex(row);
        if (onItemSelectedListener != null) {
            // Replacing any pending post means a wheel turned again within 200 ms reports only its
            // last stop.
            removeCallbacks(selectedRunnable);
            postDelayed(selectedRunnable, 200);
        }
    }

    private void stopScroll() {
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
    }

    private int toIndex(int row) {
        if (loop) {
            // The double modulo keeps negative rows in range, e.g. row -1 with 10 items gives ((-1
            // % 10) + 10) % 10 = 9.
            return ((row % items.size()) + items.size()) % items.size();
        }
        return Math.max(0, Math.min(items.size() - 1, row));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no items, touches are refused, so the wheel neither turns nor settles.
        if (items.isEmpty()) {
            return false;
        }
        // The detector sees every event first. On ACTION_UP its result is the gesture listener's
        // answer for a fling, and when that is true the settle below is skipped.
        boolean flung = gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops any coasting, so the finger takes over at the current spot.
                stopScroll();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging down moves to earlier rows: 44 px down with 44 px rows lowers position
                // by 1.
                position -= (event.getY() - lastY) / itemHeight;
                lastY = event.getY();
                if (!loop) {
                    position = Math.max(0, Math.min(items.size() - 1, position));
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!flung) {
                    scrollTo(position);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default height fits five rows, and resolveSize honours EXACTLY and AT_MOST limits.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (itemHeight * VISIBLE_ITEMS), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // Two dividers one row apart bracket the centre row, and they are drawn even when there
        // are no items.
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, dividerPaint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, dividerPaint);
        if (items.isEmpty()) {
            return;
        }
        // Enough rows to cover half the height plus one spare each way. For example, a 110 px
        // centre with 44 px rows gives 3 + 1 = 4 rows above and below.
        int rows = (int) Math.ceil(centerY / itemHeight) + 1;
        int centerRow = Math.round(position);
        for (int row = centerRow - rows; row <= centerRow + rows; row++) {
            if (!loop && (row < 0 || row >= items.size())) {
                continue;
            }
            float distance = row - position;
            // The row within half a row of the line uses the big paint, and all others use the
            // smaller, dimmer one.
            Paint paint = Math.abs(distance) < 0.5f ? centerPaint : outerPaint;
            // ascent is negative, so subtracting half of descent + ascent centres the glyphs
            // vertically on the row's middle.
            float baseline = centerY + distance * itemHeight - (paint.descent() + paint.ascent()) / 2;
            // In loop mode toIndex wraps rows beyond either end, so the first item is drawn below
            // the last.
            canvas.drawText(items.get(toIndex(row)), centerX, baseline, paint);
        }
    }
}
