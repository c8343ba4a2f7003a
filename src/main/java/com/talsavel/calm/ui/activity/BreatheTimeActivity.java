/*
 * Lets the user choose a breathing session length on a non-looping wheel and then opens the
 * breathing screen with that choice. The wheel's labels are parsed from the asset min.json as a
 * list of strings. The selected index is restored from "breathe_time_pos" and saved again each
 * time the wheel reports a new position. The start button posts two RxBus events, logs an
 * analytics event and shows a loading view. One second later, it hides that view and launches
 * BreatheActivity with the index. Any start still pending is removed in onDestroy.
 */
package com.talsavel.calm.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.R;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.ui.base.BaseActivity;
import com.talsavel.calm.util.AnalyticsUtil;
import com.talsavel.calm.util.BlurTransformation;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.widget.Timewheel.LoopView;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class BreatheTimeActivity extends BaseActivity implements View.OnClickListener {

    private ImageView blurView;
    private ImageView  backButton;
    private Button startButton;
    private LoopView timeWheel;
    /**
     * Replaced entirely by the list that loadTimeOptions parses, so this initial empty list is
     * only used if parsing never runs.
     */
    private ArrayList<String> timeOptions = new ArrayList<>();
    /**
     * A wheel index, not a time value; the same index is stored in preferences and passed to
     * BreatheActivity.
     */
    private int selectedTime;
    /**
     * Created during construction on the main thread, so the delayed start also runs on the main
     * thread, where it can touch views.
     */
    private Handler handler = new Handler();

    public static void launch(Context context) {
        Intent intent = new Intent(context, BreatheTimeActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breath_time);
        CommonUtils.makeStatusBarTransparent(this);
        setToolbarVisible(false);
        initViews();

    }

    @Override
    public void initView() {

    }

    private void initViews() {
        backButton = findViewById(R.id.iv_left);
        backButton.setOnClickListener(this);

        startButton = findViewById(R.id.bt_start_breath);
        startButton.setOnClickListener(this);

        blurView= findViewById(R.id.blurview);
        blurView.setOnTouchListener((view, motionEvent) -> consumeTouch(view,motionEvent));
        loadBlurBackground();

        timeWheel = findViewById(R.id.loopView);
        // Must run before setItems, because it replaces timeOptions with the parsed list.
        loadTimeOptions();

        // With nothing saved, the wheel starts on the second entry (index 1).
        selectedTime = PrefsHelper.getFansInt(this, "breathe_time_pos", 1);
        timeWheel.setNotLoop();
        timeWheel.setItems(timeOptions);
        timeWheel.setInitPosition(selectedTime);
        // Each wheel change is saved immediately, so the choice survives even when the user leaves
        // with the back button.
        timeWheel.setListener(this::saveTimePosition);
    }

    private void saveTimePosition(int selectedPosition) {
        selectedTime = selectedPosition;
        PrefsHelper.saveFansInt(this, "breathe_time_pos", selectedPosition);
    }

    @SuppressLint("CheckResult")
    public void loadBlurBackground() {
        VideoPlayerContrller.getInstance(this).getCurVideoUrl();
        Glide.with(this).load(R.mipmap.home_bg)
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(40, 10)))
                .into(blurView);
    }

    /**
     * Reads min.json from the assets as one string, and Gson turns it into an ArrayList<String>
     * whose entries become the wheel labels in file order.
     */
    private void loadTimeOptions() {
        String strTimeList = CommonUtils.readAssetFile(this, "min.json");
        Type listType = new TypeToken<ArrayList<String>>(){}.getType();
        timeOptions = new Gson().fromJson(strTimeList, listType);
    }

    @Override
    public void onClick(View view) {
        if (CommonUtils.isFastClick()) return;
        switch (view.getId()) {
            case R.id.bt_start_breath:
                // Two integer events are posted on the shared RxBus before the delay, so any
                // subscribers are notified at the moment of the tap.
                RxBus.getInstance().post(23);
                RxBus.getInstance().post(11);

                AnalyticsUtil.trackEvent(this, "BUTTON_START_BREATHE");

                showLoading(true);
                // The launch waits 1000 ms while the loading view is shown; if the activity is
                // destroyed first, onDestroy removes this callback.
                handler.postDelayed(() -> {
                    startBreathe();
                }, 1000);
                break;

            case R.id.iv_left:
                finish();
                break;
        }


    }

    // A start still waiting out the loading second is dropped with the screen.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Hides the loading view before launching, so it is not left showing if the user comes back to
     * this screen.
     */
    private void startBreathe() {
        showLoading(false);
        BreatheActivity.launch(this, selectedTime);
    }

    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

}
