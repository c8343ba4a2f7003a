/*
 * Base screen that wraps each subclass layout in a shared frame with a toolbar and title widgets,
 * registers itself with the app's activity tracking, reports page views and owns one loading
 * dialog. onCreate loads the frame through the overridden setContentView, which binds the header
 * views. A later setContentView call from the subclass inflates its layout into the frame's center
 * area, installs the toolbar and calls initView. Subclasses must therefore call super.onCreate
 * before setting their own layout, since the center container is null until then.
 */
package com.talsavel.calm.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsavel.calm.R;
import com.talsavel.calm.RelaxApplication;
import com.talsavel.calm.manager.ActivityStack;
import com.talsavel.calm.util.MobclickAgent;
import com.talsavel.calm.widget.BaseDialog;
import com.loading.LoadingDialog;

public abstract class BaseActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private LinearLayout centerLayout = null;
    private RelativeLayout titleLayout;
    private TextView titleText;
    private ImageView titleImage;
    private ImageView headImage;
    private ImageView leftImage;
    private ImageView rightImage;
    private TextView rightText;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any subclass layout is set: this call takes the frame branch of
        // setContentView, which binds centerLayout and the header views.
        setContentView(R.layout.activity_base);
        RelaxApplication.getInstance().addActivity(this);
        // Pushed here and removed in onDestroy; onResume also marks this instance as the current
        // one in ActivityStack.
        ActivityStack.push(this);
        // Created once per activity; showLoading relies on this field already being set.
        initLoadingDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page name is the simple class name, so renaming a subclass changes what is reported.
        // onPause mirrors these calls with onPageEnd and onPause, so keep both sides paired.
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);
        ActivityStack.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing a dialog that is still showing keeps it from outliving the activity's window.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        ActivityStack.remove(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Only the frame layout itself goes straight to the platform; any other id is treated as
        // page content.
        if (R.layout.activity_base == layoutResID) {
            super.setContentView(layoutResID);
            centerLayout = findViewById(R.id.layout_center);
            toolbar = findViewById(R.id.toolbar);
            titleLayout = findViewById(R.id.rl_title);
            titleText = findViewById(R.id.toolbar_title);
            titleImage = findViewById(R.id.img_title);
            headImage = findViewById(R.id.img_head);
            leftImage = findViewById(R.id.leftImg);
            rightImage = findViewById(R.id.rightImg);
            rightText = findViewById(R.id.rightText);
            // Clears whatever the frame declares in its center, so only the page content added
            // later sits there.
            centerLayout.removeAllViews();
            return;
        }
        // Inflating with a null parent drops the root's XML layout params, so explicit
        // MATCH_PARENT params are passed instead and the page fills the center area.
        View view = LayoutInflater.from(this).inflate(layoutResID, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        centerLayout.addView(view, params);
        // The toolbar becomes the action bar, but its built-in title is turned off so titleText is
        // the only title shown.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // initView runs after every non-frame setContentView call, so subclass views can be looked
        // up there.
        initView();
    }

    /**
     * Does nothing before the frame is bound. Hiding uses GONE, so the content moves up into the
     * freed space.
     */
    public void setToolbarVisible(boolean visible) {
        if (null == toolbar) {
            return;
        }
        if (visible) {
            toolbar.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * titleText is bound by the frame layout, so calling this before onCreate has run throws
     * NullPointerException.
     */
    public void setTitleText(String text) {
        titleText.setText(text);
    }

    /**
     * Applies the color to the custom title view rather than to the Activity's own title.
     */
    @Override
    public void setTitleColor(int color) {
        titleText.setTextColor(color);
    }

    /**
     * The image and listener change only when visibility is VISIBLE. Hiding keeps the previous ones
     * for a later show.
     */
    public void setLeftButton(final int leftId, int visibility, View.OnClickListener listener) {
        if (visibility == View.VISIBLE) {
            leftImage.setImageResource(leftId);
            leftImage.setOnClickListener(listener);
        }
        leftImage.setVisibility(visibility);
    }

    /**
     * Back can cancel the dialog, but touches outside it cannot.
     */
    private void initLoadingDialog() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
        builder.setCancelable(true);
        builder.setCancelOutside(false);
        builder.setMessage(getString(R.string.loading));
        builder.setShowMessage(true);
        loadingDialog = builder.create();
    }

    /**
     * Showing while already shown does nothing, and hiding always calls dismiss. Cancelable is
     * reset to true on every call.
     */
    public void showLoading(boolean show) {
        loadingDialog.setCancelable(true);
        if (show && !loadingDialog.isShowing()) {
            loadingDialog.show();
        } else if (!show) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 跳转到设置页面
     */
    public void showSettingsDialog() {
        final BaseDialog dialog = new BaseDialog(this);
        dialog.setTitleText(getResources().getString(R.string.prompt));
        dialog.setContentText(getResources().getString(R.string.please_go_to_settings));
        // Cancel only closes the dialog; Go opens the system settings screen and then closes it.
        dialog.setLeftButton(getResources().getString(R.string.cancel),
                view -> dismissDialog(dialog ,view));
        dialog.setRightButton(getResources().getString(R.string.go),
                view -> openSettings(dialog,view));
        dialog.show();
    }

    private static void dismissDialog(BaseDialog dialog, View view) {
        dialog.dismiss();
    }

    private void openSettings(BaseDialog dialog, View view) {
        // ACTION_SETTINGS opens the top-level system settings, not this app's detail page.
        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        startActivity(intent);
        dialog.dismiss();
    }

    /**
     * Called from setContentView once the page layout is inside the frame, so both findViewById
     * and the header setters work here.
     */
    public abstract void initView();

}
