// Stand-in for the com.loading CustomLoadingView: a page-state view showing nothing (0), a spinning indicator with its text (1) or an error that retries on tap (2).
package com.loading;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class CustomLoadingView extends FrameLayout {

    private final ProgressBar progress;
    private final TextView text;
    private View.OnClickListener loadingListener;

    public CustomLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        progress = new ProgressBar(context);
        text = new TextView(context);
        text.setTextColor(Color.GRAY);
        text.setGravity(Gravity.CENTER);
        box.addView(progress);
        box.addView(text);
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        text.setOnClickListener(v -> {
            if (loadingListener != null && progress.getVisibility() != View.VISIBLE) {
                loadingListener.onClick(this);
            }
        });
        setType(0);
    }

    /** The listener hears a tap on the error state and is handed this view. */
    public void setLoadingListener(View.OnClickListener listener) {
        loadingListener = listener;
    }

    public void setType(int type) {
        setVisibility(type == 0 ? View.GONE : View.VISIBLE);
        progress.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        text.setText(type == 1 ? "Loading..." : "Failed to load. Tap to retry.");
    }
}
