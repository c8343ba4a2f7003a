/*
 * Shows and hides one static loading ProgressDialog with an empty title. dismiss acts only on the
 * dialog from the latest show call, and only while it is showing.
 */
package com.talsavel.calm.util;

import android.app.Activity;
import android.app.ProgressDialog;

import com.talsavel.calm.R;

public class LoadingDialogUtil {
    static ProgressDialog dialog;

    public static void show(Activity ctx) {
        dialog = ProgressDialog.show(ctx, "",
                ctx.getResources().getString(R.string.loading));
    }

    public static void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

    }

}
