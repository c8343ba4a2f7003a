/*
 * Shows a centered dialog with an optional title, content text, two buttons and a custom container
 * layout. The setters only store values; onCreate reads them when the dialog is first shown and
 * builds the views from them, so configuration must happen before show. Empty text hides the
 * matching view. The container stays hidden unless setContainer gave a layout; otherwise that
 * layout is inflated into it and handed to assembleChildView for subclasses to fill. setLeftText
 * and setRightText write straight to the buttons, so they work only after onCreate has run.
 */
package com.talsavel.calm.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talsavel.calm.R;
import com.talsavel.calm.util.CommonUtils;

/**
 * 自定义dialog
 */

public class BaseDialog extends Dialog {

    protected TextView mLeftBtn;
    protected TextView mRightBtn;
    private TextView mTitleView;
    private TextView mContentView;
    private CharSequence mTitleText = null;
    private CharSequence mContentText = null;
    protected FrameLayout mContainer;//自定添加的view容器
    /**
     * -1 means no custom layout, and onCreate then hides the container.
     */
    private int mContainerLayoutId = -1;
    private CharSequence mLeftText = null;
    private CharSequence mRightText = null;
    private View.OnClickListener mLeftListener;
    private View.OnClickListener mRightListener;
    private OnBackIsShowingListener listener;

    public BaseDialog(Context context) {
        super(context, R.style.MaterialDesignDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_base);

        //标题
        mTitleView = findViewById(R.id.dlg_title);
        // TextUtils.isEmpty is true for both null and zero length, so the null default hides the
        // title.
        if (TextUtils.isEmpty(mTitleText)) {
            mTitleView.setVisibility(View.GONE);
        } else {
            mTitleView.setText(mTitleText);
        }

        //内容
        mContentView = findViewById(R.id.dlg_content);
        if (TextUtils.isEmpty(mContentText)) {
            mContentView.setVisibility(View.GONE);
        } else {
            mContentView.setText(mContentText);
        }

        //左按钮
        mLeftBtn = findViewById(R.id.dlg_left_btn);
        if (!TextUtils.isEmpty(mLeftText)) {
            mLeftBtn.setVisibility(View.VISIBLE);
            mLeftBtn.setText(mLeftText);
        } else {
            mLeftBtn.setVisibility(View.GONE);
        }
        // No click handler is installed by default, so a visible button without a listener does
        // nothing when tapped.
        if (mLeftListener != null) {
            mLeftBtn.setOnClickListener(mLeftListener);
        }

        //右按钮
        mRightBtn = findViewById(R.id.dlg_right_btn);
        if (!TextUtils.isEmpty(mRightText)) {
            mRightBtn.setVisibility(View.VISIBLE);
            mRightBtn.setText(mRightText);
        } else {
            mRightBtn.setVisibility(View.GONE);
        }
        if (mRightListener != null) {
            mRightBtn.setOnClickListener(mRightListener);
        }

        mContainer = findViewById(R.id.dlg_container);
        if (mContainerLayoutId == -1) {
            mContainer.setVisibility(View.GONE);
        } else {
            // Inflating with a null parent drops the layout root's XML layout_ attributes. The
            // container then supplies default parameters when the view is added.
            View childView = LayoutInflater.from(getContext()).inflate(mContainerLayoutId, null);
            mContainer.addView(childView);
            // Runs after the child is attached, so subclasses can look up and bind views inside
            // it.
            assembleChildView(childView);
        }

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        // Width is the screen width minus a 58 dp margin. For example, if dp2px(58) gives 174 px,
        // a 1080 px screen yields a 906 px dialog.
        params.width = CommonUtils.screenWidth - CommonUtils.dp2px(58);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    /**
     * Empty hook, called from onCreate only when a container layout was set. Subclasses override
     * it to bind their inflated view.
     */
    public void assembleChildView(View view) {

    }

    public void setListener(OnBackIsShowingListener listener) {
        this.listener = listener;
    }

    public void setTitleText(int resId) {
        mTitleText = getContext().getString(resId);
    }

    public void setTitleText(CharSequence text) {
        mTitleText = text;
    }

    public void setContentText(int resId) {
        mContentText = getContext().getString(resId);
    }

    public void setContentText(CharSequence text) {
        mContentText = text;
    }

    public void setLeftButton(CharSequence text, View.OnClickListener listener) {
        mLeftText = text;
        mLeftListener = listener;
    }

    public void setLeftButton(int resId, final View.OnClickListener listener) {
        mLeftText = getContext().getString(resId);
        mLeftListener = listener;
    }

    public void setRightButton(CharSequence text, final View.OnClickListener listener) {
        mRightText = text;
        mRightListener = listener;
    }

    public void setRightButton(int resId, final View.OnClickListener listener) {
        mRightText = getContext().getString(resId);
        mRightListener = listener;
    }

    /**
     * 添加View布局到自定义容器上
     *
     * @param layoutId 布局ID
     */
    public void setContainer(int layoutId) {
        mContainerLayoutId = layoutId;
    }

    /**
     * mLeftBtn is assigned in onCreate, so this needs the dialog to have been shown first.
     */
    public void setLeftText(CharSequence text) {
        mLeftBtn.setText(text);
    }

    public void setRightText(CharSequence text) {
        mRightBtn.setText(text);
    }

    @Override
    public void onBackPressed() {
        // The listener is told only while the dialog is showing, and it is told before the default
        // back handling runs.
        if (isShowing()) {
            if (listener != null) {
                listener.isShowing();
            }
        }
        super.onBackPressed();
    }

    public interface OnBackIsShowingListener {
        void isShowing();
    }
}
