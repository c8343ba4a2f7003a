/*
 * Draws a hand-made slider: a line with a white dot thumb that snaps to one of several sections,
 * whose count comes from initData's three strings. initData must run before measuring, because
 * onMeasure, onDraw and responseTouch all use section_title's size. onMeasure fixes the height at
 * 30 dp and computes perWidth, the gap between spots. Each touch maps x to a section index in
 * cur_sections, redraws, and reports that index to ResponseOnTouch on down, move and up, so a
 * listener must be set before any touch. setProgress sets the section directly.
 */
package com.talsavel.calm.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.talsavel.calm.R;

import java.util.ArrayList;

public class BreathSeekBar extends View {

    private final String TAG = "CustomSeekBar";
    private Paint mPaint;
    private int upX = 0;
    private Paint buttonPaint;
    private Bitmap thumb;
    private Bitmap spot;
    private Bitmap spot_on;
    private int upY = 0;
    private int moveX = 0;
    private int moveY = 0;
    private int width;
    private int height;
    private int perWidth = 0;
    private int cur_sections = 2;
    private ResponseOnTouch responseOnTouch;
    private ArrayList<String> section_title;
    /**
     * Replaced in the constructor by half the thumb height (50 / 2 = 25). It serves as the
     * horizontal inset and as the thumb's vertical offset.
     */
    private int bitMapHeight = 38;
    private int[] colors = {Color.WHITE, 0x99999999};

    public BreathSeekBar(Context context) {
        this(context, null);
    }

    public BreathSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BreathSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Starts on the first section, index 0.
        cur_sections = 0;
        thumb = getDotBitmap(50, 50, Color.WHITE);
        spot = getDotBitmap(8, 8, Color.WHITE);
        spot_on = getDotBitmap(8, 8, Color.WHITE);
        bitMapHeight = thumb.getHeight() / 2;
        mPaint = new Paint(Paint.DITHER_FLAG);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(5);
        buttonPaint = new Paint(Paint.DITHER_FLAG);
        buttonPaint.setAntiAlias(true);
    }

    /**
     * Fills a circle of diameter min(width, height) centered in a new transparent bitmap.
     */
    private Bitmap getDotBitmap(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        Canvas canvas = new Canvas(bitmap);
        int cx = width / 2;
        int cy = height / 2;
        int radius = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, radius, paint);
        return bitmap;
    }

    public void initData() {
        String[] data_str;
        data_str = new String[]{getResources().getString(R.string.per_min_4), getResources().getString(R.string.per_min_6),
                getResources().getString(R.string.per_min_8)};

        section_title = new ArrayList<>();
        for (int i = 0; i < data_str.length; i++) {
            section_title.add(data_str[i]);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        // The height is always 30 dp, whatever heightMeasureSpec asks for.
        height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        setMeasuredDimension(width, height);
        // Shrinks the usable width by 12 px (25 / 2 in integer math).
        width = width - bitMapHeight / 2;
        // Needs at least two sections. Example: a 1000 px measure gives width 988, and (988 - 3*8
        // - 25) / 2 = 469.
        perWidth = (width - (section_title.size() * spot.getWidth()) - thumb.getWidth() / 2) / (section_title.size() - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        // Alpha 0 makes this rectangle invisible; alpha is set back to 255 before the track is
        // drawn.
        mPaint.setAlpha(0);
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), mPaint);

        mPaint.setAlpha(255);
        mPaint.setColor(colors[0]);

        // The track sits at two thirds of the height. For example, 90 px gives y = 60, and the
        // line runs from x 25 to width - 29.
        canvas.drawLine(bitMapHeight, height * 2 / 3, width - bitMapHeight - (spot_on.getWidth() / 2), height * 2 / 3, mPaint);

        // The last section is pinned to the right end; with width 988 its x is 988 - 8 - 12 - 25 =
        // 943. Any other section s lands at 25 + s*469 + s*8 - 12, so s = 1 gives 490. The thumb
        // top at 60 - 25 centers it on the track.
        if (cur_sections == section_title.size() - 1)
            canvas.drawBitmap(thumb, width - spot_on.getWidth() - bitMapHeight / 2 - thumb.getWidth() / 2, height * 2 / 3 - bitMapHeight, buttonPaint);
        else
            canvas.drawBitmap(thumb, thumb.getWidth() / 2 + cur_sections * perWidth + cur_sections * spot_on.getWidth() - thumb.getWidth() / 4, height * 2 / 3 - bitMapHeight, buttonPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event keeps the move and up events coming after down.
        super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                thumb = getDotBitmap(50, 50, Color.WHITE);
                upX = (int) event.getX();
                upY = (int) event.getY();
                responseTouch(upX, upY);
                responseOnTouch.onTouchDown(cur_sections);
                break;
            case MotionEvent.ACTION_MOVE:
                thumb = getDotBitmap(50, 50, Color.WHITE);
                moveX = (int) event.getX();
                moveY = (int) event.getY();
                responseTouch(moveX, moveY);
                responseOnTouch.onTouchMove(cur_sections);
                break;
            case MotionEvent.ACTION_UP:
                thumb = getDotBitmap(50, 50, Color.WHITE);
                upX = (int) event.getX();
                upY = (int) event.getY();
                responseTouch(upX, upY);
                responseOnTouch.onTouchResponse(cur_sections);
                break;
        }
        return true;
    }

    private void responseTouch(int touch_x, int touch_y) {
        // Touches in the last 12 px of width pick the last section; with width 988 that means x >
        // 976.
        if (touch_x > width - bitMapHeight / 2)
            cur_sections = section_title.size() - 1;
        else {
            // number of spots left of the touch point, then the nearest section, not below the first
            cur_sections = (touch_x - 12) / (perWidth + spot.getWidth()) + 1;
            // Example with perWidth 469 and x = 500: the first step gives (488 / 477) + 1 = 2,
            // then (500 - 16 + 234) / 469 = 1. Negative x truncates toward zero and ends at 0.
            cur_sections = Math.max(0, (touch_x - spot.getWidth() * cur_sections + (perWidth / 2)) / perWidth);
        }
        invalidate();
    }

    public void setResponseOnTouch(ResponseOnTouch responseOnTouch) {
        this.responseOnTouch = responseOnTouch;
    }

    /**
     * There is no range check, so callers must pass a value from 0 to the section count minus one.
     */
    public void setProgress(int section) {
        this.cur_sections = section;
        invalidate();
    }

    /**
     * Every callback receives the zero-based section index chosen by the touch.
     */
    public interface ResponseOnTouch {
        void onTouchDown(int section);

        void onTouchMove(int section);

        void onTouchResponse(int section);
    }
}
