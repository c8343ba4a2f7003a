/*
 * A BaseDialog set up entirely in its constructor: no title, a notify container layout, and two
 * buttons. The right button calls goSetting (when a callback was given) and then dismisses; the
 * left button only dismisses.
 */
package com.talsavel.calm.widget;

import android.content.Context;
import android.view.View;

import com.talsavel.calm.R;

public class NotificationDialog extends BaseDialog {
    public NotificationDialog(Context context, NotifyCallback callback) {
        super(context);
        // An empty title makes BaseDialog.onCreate hide the title view.
        setTitleText("");
        setContainer(R.layout.layout_notify_dialog);
        setRightButton(context.getResources().getString(R.string.setting), view -> {
            if (callback != null) {
                callback.goSetting();
            }
            dismiss();
        });

        setLeftButton(context.getResources().getString(R.string.cancel), view -> {
            dismiss();
        });
    }

    /**
     * The inflated notify layout needs no binding, so this override does nothing.
     */
    @Override
    public void assembleChildView(View childView) {
        
    }
    
    public interface NotifyCallback{
        void goSetting();
    }
}
