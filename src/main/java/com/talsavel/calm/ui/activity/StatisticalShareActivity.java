/*
 * Shows the user's total learning statistics over a blurred background and lets the stats layout
 * be shared. A caller launches it through start, which puts a UserSumInfoRes into the intent.
 * initViews reads that object back, fills the four counters and, when data is present, schedules
 * one automatic share on the handler. The share button repeats the share on demand. Both paths
 * need write-storage permission, but only the button path offers a Settings prompt when it is
 * missing.
 */
package com.talsavel.calm.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talsavel.calm.R;
import com.talsavel.calm.bean.UserSumInfoRes;
import com.talsavel.calm.ui.base.BaseActivity;
import com.talsavel.calm.util.AnalyticsUtil;
import com.talsavel.calm.util.BlurTransformation;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.util.ShareHelper;
import com.talsavel.calm.widget.BaseDialog;

public class StatisticalShareActivity extends BaseActivity implements View.OnClickListener{
    private Context context;
    private UserSumInfoRes userSumInfo;
    private LinearLayout infoLayout;
    private TextView allDayCountView;
    private TextView continueLearnDaysView;
    private TextView allLearnCountView;
    private TextView allLearnTimeView;
    private ImageView blurView;
    /**
     * Created with the activity on the main thread, so delayed tasks posted here run on the UI
     * thread; onDestroy clears every task it holds.
     */
    private Handler handler = new Handler();


    /**
     * The extra key must match the one getSerializableExtra reads in initViews, or the screen
     * opens with no data.
     */
    public static void start(Context context, UserSumInfoRes sumInfo) {
        Intent starter = new Intent(context, StatisticalShareActivity.class);
        starter.putExtra("UserSumInfoRes", sumInfo);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistical_share);
        CommonUtils.makeStatusBarTransparent(this);
        setToolbarVisible(true);
        initViews();
    }

    private void initViews() {
        context = this;
        // Null when the activity was started without the extra; every use below is guarded by the
        // check that follows.
        userSumInfo = (UserSumInfoRes) getIntent().getSerializableExtra("UserSumInfoRes");
        blurView = findViewById(R.id.blurview);
        // Consume touches on the blurred background
        blurView.setOnTouchListener((v,event)->{
            return true;
        });
        loadBlurBackground();

        infoLayout = findViewById(R.id.ll_info);
        allDayCountView = findViewById(R.id.tv_allDayCount);
        continueLearnDaysView = findViewById(R.id.tv_continueLearnDays);
        allLearnCountView = findViewById(R.id.tv_allLearnCount);
        allLearnTimeView = findViewById(R.id.tv_allLearnTime);
        // With no summary the counters keep their layout text and no automatic share is scheduled.
        if (userSumInfo != null) {
            allDayCountView.setText("" + userSumInfo.allDayCount);
            continueLearnDaysView.setText("" + userSumInfo.continueLearnDays);
            allLearnCountView.setText("" + userSumInfo.allLearnCount);
            // allLearnTime arrives as a string. A non-empty value such as "3725" is parsed to an
            // int and handed to formatDuration, while null or empty shows a literal "0s".
            if(!TextUtils.isEmpty(userSumInfo.allLearnTime)){
                int allLearnTimeValue = Integer.parseInt(userSumInfo.allLearnTime);
                allLearnTimeView.setText(CommonUtils.formatDuration(allLearnTimeValue));
            }else{
                allLearnTimeView.setText("0s");
            }

            // The automatic share runs 500 ms later instead of during onCreate.
            handler.postDelayed(() -> saveShareImage(), 500);
        }
        LinearLayout btShare = findViewById(R.id.ll_share);
        btShare.setOnClickListener(this);
    }

    private void saveShareImage() {
        // Without the permission the automatic share is skipped silently; only onClick shows the
        // Settings prompt.
        if (CommonUtils.hasPermission(StatisticalShareActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ShareHelper.shareLayout(context, infoLayout);
        }
    }

    @Override
    public void initView() {
        setTitleText("");
        // The left toolbar button becomes a close icon that simply finishes the screen.
        setLeftButton(R.mipmap.ic_cha, View.VISIBLE, view -> onCloseClick(view));
    }

    // A share still pending when the screen closes is dropped with it.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    private void onCloseClick(View view) {
        finish();
    }

    @Override
    public void onClick(View view) {
        // isFastClick drops rapid repeat taps, so a quick double tap starts one share.
        if(CommonUtils.isFastClick()){
            return;
        }
        if (view.getId() == R.id.ll_share) {
            if (CommonUtils.hasPermission(StatisticalShareActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AnalyticsUtil.trackEvent(this, "BUTTON_STATISTICAL_SHARE");
                ShareHelper.shareLayout(context, infoLayout);
            } else {
                showSettingsPrompt();
            }
        }
    }

    /**
     * Cancel only dismisses. Go opens the system's general Settings screen rather than this app's
     * permission page, then dismisses.
     */
    public void showSettingsPrompt() {
        BaseDialog dialog = new BaseDialog(this);
        dialog.setTitleText(getResources().getString(R.string.prompt));
        dialog.setContentText(getResources().getString(R.string.please_go_to_settings));
        dialog.setLeftButton(getResources().getString(R.string.cancel), (view) -> {
            dialog.dismiss();
        });
        dialog.setRightButton(getResources().getString(R.string.go), (view) -> {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
            dialog.dismiss();
        });
        dialog.show();
    }


    @SuppressLint("CheckResult")
    public void loadBlurBackground(){
        // Glide.with(this) ties the blurred background load to this activity's lifecycle.
        Glide.with(this)
                .load(R.mipmap.home_bg)
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(40, 5)))
                .into(blurView);
    }
}
