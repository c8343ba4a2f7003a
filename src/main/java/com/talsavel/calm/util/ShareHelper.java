/*
 * Builds ACTION_SEND intents for a store link, an image URI, plain text or a captured layout, and
 * opens each through one chooser. share adds FLAG_ACTIVITY_NEW_TASK when the context is not an
 * Activity, because starting an activity from such a context requires it.
 */
package com.talsavel.calm.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.LinearLayout;

import com.talsavel.calm.R;

/**
 * Opens the system share sheet.
 */
public class ShareHelper {

    public static void shareApp(Activity activity, String title) {
        share(activity, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, title + "\nhttps://play.google.com/store/apps/details?id=" + activity.getPackageName()), title);
    }

    public static void shareImage(Context context, Uri imageUri, String title) {
        share(context, new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, imageUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), title);
    }

    /**
     * Saves a picture of the layout to the gallery and shares it. insertImage returns the new
     * content URI as a string, or null when the picture could not be saved (e.g. storage full or
     * write refused); that is reported and nothing is shared.
     */
    public static void shareLayout(Context context, LinearLayout layout) {
        // insertImage writes the bitmap into the shared gallery, so every shared layout also
        // leaves a picture there.
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(),
                LayoutCapture.captureLayout(layout), null, null);
        if (path == null) {
            CommonUtils.showToast(context, context.getString(R.string.request_fail));
            return;
        }
        shareImage(context, Uri.parse(path), context.getString(R.string.app_name));
    }

    public static void shareText(Activity activity, String text) {
        share(activity, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text), null);
    }

    private static void share(Context context, Intent intent, String title) {
        Intent chooser = Intent.createChooser(intent, title);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
