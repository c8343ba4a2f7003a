/*
 * Holds static attribute arrays passed to obtainStyledAttributes; an empty array yields a
 * TypedArray with no entries.
 */
package com.talsavel.calm;

/**
 * Attribute arrays for obtainStyledAttributes in the app's own views.
 */
public final class Attrs {

    public static final class Styleable {
        // MyTextView reads no attribute from it.
        public static final int[] MyTextView = {};
    }
}
