/*
 * Blurs a bitmap with a separable box filter. The pixels are read into an array, each row is
 * blurred with a running sum and written transposed, and a second pass over that array blurs the
 * original columns and transposes them back. The input bitmap is reused only when that is allowed
 * and it is mutable; otherwise an ARGB_8888 copy is blurred and returned. A radius below 1 returns
 * that bitmap unchanged.
 */
package com.talsavel.calm.util;

import android.graphics.Bitmap;

/**
 * Box blur: each pixel becomes the average of its (2 * radius + 1) neighbours, across and down.
 */
public class FastBlur {

    public static Bitmap blur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap = canReuseInBitmap && sentBitmap.isMutable() ? sentBitmap
                : sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] transposed = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        blurRows(pixels, transposed, width, height, radius);
        // Swapping width and height makes this pass walk the original columns, and its transposed
        // output lands back in row order in pixels.
        blurRows(transposed, pixels, height, width, radius);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Blurs each row of in and writes it as a column of out, so two calls blur both ways.
     */
    private static void blurRows(int[] in, int[] out, int width, int height, int radius) {
        int div = radius * 2 + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                // Edges repeat the border pixel: with radius 2, the first window sums p0, p0, p0,
                // p1 and p2.
                int p = in[row + Math.max(0, Math.min(i, width - 1))];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < width; x++) {
                // Integer division truncates each channel, e.g. a red sum of 767 over div 5 gives
                // 153.
                out[x * height + y] = (a / div) << 24 | (r / div) << 16 | (g / div) << 8 | (b / div);
                // Slides the window: the pixel entering on the right is added and the one leaving
                // on the left is dropped, both clamped to the row.
                int add = in[row + Math.min(x + radius + 1, width - 1)];
                int sub = in[row + Math.max(x - radius, 0)];
                a += (add >>> 24) - (sub >>> 24);
                r += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
                b += (add & 0xff) - (sub & 0xff);
            }
        }
    }
}
