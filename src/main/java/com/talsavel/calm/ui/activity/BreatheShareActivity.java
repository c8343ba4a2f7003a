/*
 * Shows the picture for the breathing type given by the caller and lets the user share the screen
 * as an image. launch puts the type into the "breathe_type" extra. onCreate reads that extra
 * before initViews, which uses it to choose the picture. onClick drops rapid repeat taps, then
 * either closes the screen or tries to share. Sharing needs a network connection and the storage
 * permission; without them, it shows a toast or the settings dialog instead.
 */
package com.talsavel.calm.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talsavel.calm.R;
import com.talsavel.calm.ui.base.BaseActivity;
import com.talsavel.calm.util.BlurTransformation;
import com.talsavel.calm.util.ShareHelper;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;
import com.jayfeng.lesscode.core.NetworkLess;
import com.jayfeng.lesscode.core.ToastLess;

public class BreatheShareActivity extends BaseActivity implements View.OnClickListener {

    private ImageView blurView;
    private ImageView backButton, breathPic;
    private LinearLayout shareLayout, breatheLayout, rootLayout;

    private int breatheType;
    /**
     * Set to this activity in initViews and passed to ShareHelper when sharing.
     */
    private Context context;

    public static void launch(Context context, int breatheType) {
        Intent intent = new Intent(context, BreatheShareActivity.class);
        intent.putExtra("breathe_type", breatheType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breath_share);
        // Falls back to 1 when the extra is missing, which selects the second picture below.
        breatheType = getIntent().getIntExtra("breathe_type", 1);
        CommonUtils.makeStatusBarTransparent(this);
        setToolbarVisible(false);
        initViews();
    }

    @Override
    public void initView() {

    }

    private void initViews() {
        context = this;
        backButton = findViewById(R.id.iv_left);
        backButton.setOnClickListener(this);

        breathPic = findViewById(R.id.iv_breath_pic);

        shareLayout = findViewById(R.id.ll_share);
        shareLayout.setOnClickListener(this);
        // This root layout is what ShareHelper.shareLayout receives, so the shared content is
        // whatever R.id.all contains.
        rootLayout = findViewById(R.id.all);
        breatheLayout = findViewById(R.id.ll_breathe);
        breatheLayout.setOnClickListener(this);

        blurView= findViewById(R.id.blurview);
        blurView.setOnTouchListener((view, motionEvent) -> consumeTouch(view,motionEvent));
        loadBlurBackground();

        // Type 0 shows pic_1 and type 2 shows pic_3; every other value, including 1 and the
        // missing-extra default, shows pic_2.
        if (breatheType == 2) {
            breathPic.setImageResource(R.mipmap.ic_breath_pic_3);
        } else if (breatheType == 0) {
            breathPic.setImageResource(R.mipmap.ic_breath_pic_1);
        } else {
            breathPic.setImageResource(R.mipmap.ic_breath_pic_2);
        }
    }

    @Override
    public void onClick(View view) {
        // Repeated taps judged too fast by CommonUtils.isFastClick are ignored before any button
        // is handled.
        if (CommonUtils.isFastClick()) return;
        switch (view.getId()) {
            case R.id.iv_left:
                finish();
                break;

            case R.id.ll_share:
                // When the device is offline, the screen shows a toast and returns before the
                // permission check, so no dialog appears.
                if (!NetworkLess.$online()) {
                    ToastLess.$(getResources().getString(R.string.please_connect_network));
                    return;
                }
                // 分享
                if (CommonUtils.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    ShareHelper.shareLayout(context, rootLayout);
                } else {
                    showSettingsDialog();
                }
                break;
        }
    }

    /**
     * Loads home_bg through Glide and blurs it with BlurTransformation(40, 10) into blurView,
     * which fills the background.
     */
    @SuppressLint("CheckResult")
    public void loadBlurBackground() {
        VideoPlayerContrller.getInstance(this).getCurVideoUrl();
        Glide.with(this).load(R.mipmap.home_bg)
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(40, 10)))
                .into(blurView);
    }

    /**
     * Always returns true, so the background view consumes every touch.
     */
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

}
