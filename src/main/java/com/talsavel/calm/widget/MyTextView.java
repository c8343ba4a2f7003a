/*
 * A TextView that sets FontCache's light typeface when it is created, unless it is being shown in
 * the layout editor. Whether or not XML attributes are supplied, the typeface that ends up applied
 * is FontCache.getLightTypeface(). The styled attributes are still obtained and recycled when
 * present.
 */
package com.talsavel.calm.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.talsavel.calm.Attrs;
import com.talsavel.calm.util.FontCache;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MyTextView extends AppCompatTextView {

    /**
     * Source-only annotation with no elements; nothing about it survives into the compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TypeFace {
    }

    public MyTextView(final Context context) {
        this(context, null);
    }

    public MyTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    private void init(final Context context, final AttributeSet attrs) {
        // The editor preview skips font loading and renders with the default typeface.
        if (isInEditMode()) {
            return;
        }

        Typeface typeface = null;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, Attrs.Styleable.MyTextView);
            typeface = typefaceFromAttrs(context, typedArray);
            // Recycling the TypedArray right after use returns it for reuse, as
            // obtainStyledAttributes requires.
            typedArray.recycle();
        }
        // The fallback for when no attributes were passed, as in the single-argument constructor.
        if (typeface == null) {
            typeface = FontCache.getLightTypeface();
        }
        setTypeface(typeface);
    }

    private Typeface typefaceFromAttrs(final Context context, final TypedArray typedArray) {
        Typeface typeface = FontCache.getLightTypeface();
        if (typeface == null) {
            typeface = FontCache.getLightTypeface();
        }
        return typeface;
    }

    public static class TypefaceValue {
        public final static int sf_pro_xw = 0;
    }
}
