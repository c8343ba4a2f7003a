/*
 * Renders a LinearLayout into a new ARGB_8888 bitmap as wide as the layout.
 */
package com.talsavel.calm.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.LinearLayout;

public class LayoutCapture {

    public static Bitmap captureLayout(LinearLayout layout) {
        // The bitmap's height is the sum of the children's heights, without padding or margins:
        // children of 100 and 250 px give 350 px.
        int height = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            height += layout.getChildAt(i).getHeight();
        }
        Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        layout.draw(canvas);
        return bitmap;
    }
}
