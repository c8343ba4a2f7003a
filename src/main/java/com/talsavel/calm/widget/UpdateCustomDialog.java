/*
 * Builds a dialog from a layout, with a fixed pixel size, centered, and with an optional theme and
 * tap-outside cancellation. Builder collects the values, and build chooses the themed constructor
 * when a style was set. onCreate applies the view, the cancel flag, the gravity and the size to
 * the window when the dialog is first created. view() must be called before addViewOnclick, which
 * looks up children in the inflated view.
 */
package com.talsavel.calm.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.talsavel.calm.util.CommonUtils;

public class UpdateCustomDialog extends Dialog {

    private Context context;
    private int height;
    private int width;
    private boolean cancelTouchout;
    private View view;

    public UpdateCustomDialog(Builder builder) {
        super(builder.context);
        context = builder.context;
        height = builder.height;
        width = builder.width;
        cancelTouchout = builder.cancelTouchout;
        view = builder.view;
    }

    private UpdateCustomDialog(Builder builder, int resStyle) {
        super(builder.context, resStyle);
        context = builder.context;
        height = builder.height;
        width = builder.width;
        cancelTouchout = builder.cancelTouchout;
        view = builder.view;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(view);
        setCanceledOnTouchOutside(cancelTouchout);
        Window window = getWindow();
        // Size goes through the window attributes after setContentView. Width and height stay 0 if
        // never set on the builder, and ViewGroup.LayoutParams.MATCH_PARENT or WRAP_CONTENT can be
        // passed through heightpx and widthpx.
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        params.height = height;
        params.width = width;
        window.setAttributes(params);
    }

    public static final class Builder {

        private Context context;
        private int height, width;
        private boolean cancelTouchout;
        private View view;
        /**
         * -1 means no style; build checks for it to pick the constructor.
         */
        private int resStyle = -1;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder view(int resView) {
            // Inflated with no parent, so the root's layout size attributes are not applied; the
            // dialog's size comes only from the builder.
            view = LayoutInflater.from(context).inflate(resView, null);
            return this;
        }

        public Builder heightpx(int val) {
            height = val;
            return this;
        }

        public Builder widthpx(int val) {
            width = val;
            return this;
        }

        public Builder heightdp(int val) {
            // Converted to pixels immediately through CommonUtils.dp2px.
            height = CommonUtils.dp2px(val);
            return this;
        }

        public Builder widthdp(int val) {
            width = CommonUtils.dp2px(val);
            return this;
        }

        public Builder heightDimenRes(int dimenRes) {
            // getDimensionPixelOffset truncates the dimension to whole pixels.
            height = context.getResources().getDimensionPixelOffset(dimenRes);
            return this;
        }

        public Builder widthDimenRes(int dimenRes) {
            width = context.getResources().getDimensionPixelOffset(dimenRes);
            return this;
        }

        public Builder style(int resStyle) {
            this.resStyle = resStyle;
            return this;
        }

        public Builder cancelTouchout(boolean val) {
            cancelTouchout = val;
            return this;
        }

        public Builder addViewOnclick(int viewRes, View.OnClickListener listener) {
            // Needs view() to have been called first, since it searches that inflated layout for
            // the child.
            view.findViewById(viewRes).setOnClickListener(listener);
            return this;
        }

        public UpdateCustomDialog build() {
            if (resStyle != -1) {
                return new UpdateCustomDialog(this, resStyle);
            } else {
                return new UpdateCustomDialog(this);
            }
        }
    }
}
