/*
 * Pads every RecyclerView item by space on its left, right and bottom, and on its top only at
 * adapter position 0. Neighbouring items are therefore separated by one space rather than two.
 */
package com.talsavel.calm.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int space;

    public SpacingItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = space;
        outRect.right = space;
        outRect.bottom = space;

        // 当是第一个位置时，顶部的间隔不为0；其他情况，间隔均为0
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = space;
        }else {
            outRect.top = 0;
        }
    }
}
