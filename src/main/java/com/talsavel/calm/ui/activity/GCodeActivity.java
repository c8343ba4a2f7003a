/*
 * Shows a screen with a code field, a share button and an underlined text that opens a popup
 * covering the whole window. Tapping the text inflates gcode_pop, dims the activity and shows the
 * popup. A flag stops a second tap from opening another popup while one is showing. Every way of
 * closing the popup runs the dismiss listener, which clears the flag and restores full opacity.
 * The back key closes the popup if it is showing and is always consumed in onKeyDown.
 */
package com.talsavel.calm.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talsavel.calm.R;
import com.talsavel.calm.ui.base.BaseActivity;
import com.talsavel.calm.util.BlurTransformation;
import com.talsavel.calm.util.ShareHelper;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;

public class GCodeActivity extends BaseActivity implements View.OnClickListener{

    private ImageView blurView;
    private EditText codeInput;
    private Button startButton;
    private TextView codeText;
    private ImageView shareButton;
    private ImageView backButton;

    /**
     * Created again on each opening of the popup and still null before the first tap, which is why
     * onKeyDown checks it.
     */
    private PopupWindow popupWindow;

    /**
     * True from the moment the popup opens until its dismiss listener runs.
     */
    private boolean popupShowing = false;

    private Context context;

    public static void launch(Context context) {
        Intent intent = new Intent(context, GCodeActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_g_code);
        context = this;
        CommonUtils.makeStatusBarTransparent(this);
        setToolbarVisible(false);
        initViews();
    }

    @Override
    public void initView() {

    }

    private void initViews() {
        blurView= findViewById(R.id.blurview);
        blurView.setOnTouchListener((view, motionEvent) -> consumeTouch(view,motionEvent));
        loadBlurBackground();

        codeInput = findViewById(R.id.edit_g_code);
        startButton = findViewById(R.id.bt_start_free);
        startButton.setOnClickListener(this);
        codeText = findViewById(R.id.tv_code);
        codeText.setOnClickListener(this);
        // setFlags replaces the paint's whole flag set with the underline flag alone.
        codeText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        shareButton = findViewById(R.id.iv_share);
        shareButton.setOnClickListener(this);

        backButton = findViewById(R.id.iv_left);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.iv_left:
                finish();
                break;

            case R.id.iv_share:
                // 分享
                if (CommonUtils.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    ShareHelper.shareApp(this, getResources().getString(R.string.app_name));
                } else {
                    showSettingsDialog();
                }
                break;
            case R.id.bt_start_free:

                break;

            case R.id.tv_code:
                // Ignores taps while a popup is already open, so only one popup exists at a time.
                if (popupShowing) return;
                popupShowing = true;
                View popupView = LayoutInflater.from(this).inflate(R.layout.gcode_pop, null);
                // MATCH_PARENT in both directions, so the popup covers the whole window.
                popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ImageView leftImage = popupView.findViewById(R.id.iv_dismiss);
                // Dims the activity window to 0.4 alpha behind the popup; onPopupDismissed sets it
                // back to 1.
                CommonUtils.setWindowAlpha(this, 0.4f);
                popupWindow.setTouchable(true);
                // The popup cannot take focus, so key events, including back, still reach this
                // activity's onKeyDown.
                popupWindow.setFocusable(false);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                // Outside touches do not close the popup, so only iv_dismiss or the back key
                // dismiss it.
                popupWindow.setOutsideTouchable(false);
                popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
                popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                popupWindow.update();
                // Every way of dismissing the popup goes through this listener, so the flag and
                // the alpha are reset in one place.
                popupWindow.setOnDismissListener(() -> onPopupDismissed());

                leftImage.setOnClickListener(this::dismissPopup);
                break;
        }
    }

    private void onPopupDismissed() {
        popupShowing = false;
        CommonUtils.setWindowAlpha(this, 1f);
    }

    private void dismissPopup(View view) {
        popupWindow.dismiss();
    }

    /**
     * Consumes the back key in every case instead of passing it to super; if the popup is open,
     * the key only closes it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (popupWindow != null && popupWindow.isShowing() && popupShowing) {
                    popupWindow.dismiss();
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Loads home_bg through Glide with BlurTransformation(40, 10) applied and shows it in
     * blurView.
     */
    @SuppressLint("CheckResult")
    public void loadBlurBackground() {
        VideoPlayerContrller.getInstance(this).getCurVideoUrl();
        Glide.with(this).load(R.mipmap.home_bg)
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(40, 10)))
                .into(blurView);
    }

    /**
     * Always returns true, so the blurred background consumes every touch.
     */
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

}
