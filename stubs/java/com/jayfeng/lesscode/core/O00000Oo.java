// Stand-in for lesscode-core's KeyBoardLess under its obfuscated name O00000Oo: hides the soft keyboard.
package com.jayfeng.lesscode.core;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class O00000Oo {

    public static void O000000o(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
