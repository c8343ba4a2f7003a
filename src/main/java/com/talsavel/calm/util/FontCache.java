/*
 * Lazily loads one shared Typeface from the application's assets and keeps it for the life of the
 * process.
 */
package com.talsavel.calm.util;

import android.graphics.Typeface;

import com.talsavel.calm.RelaxApplication;

public class FontCache {

    private static Typeface lightTypeface;

    /**
     * The light font from assets, loaded once. Null when it can't be loaded.
     */
    public static synchronized Typeface getLightTypeface() {
        // A failed load leaves the field null, so each later call tries again. synchronized stops
        // two threads from loading it at once.
        if (lightTypeface == null) {
            try {
                lightTypeface = Typeface.createFromAsset(RelaxApplication.getInstance().getAssets(), "fonts/sf_pro_xw.ttf");
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return lightTypeface;
    }
}
