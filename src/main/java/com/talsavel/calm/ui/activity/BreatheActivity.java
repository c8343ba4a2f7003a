/*
 * Runs a guided breathing session: a circle rotates once per breathing cycle, and the whole layout
 * grows on inhale, holds, shrinks on exhale and holds again, with matching text and sound cues. A
 * java.util.Timer polls the rotation's play time every 50 ms and maps it onto phase boundaries
 * computed from the saved pattern and cycle length. It posts a message to a main-thread Handler
 * only when the phase changes, and the handler then drives the scale animator, caption and audio.
 * Session time either counts up through TimerDisplay or counts down through CountDownHelper,
 * depending on whether a minute count was passed in. onResume rebuilds timing from preferences and
 * restarts from inhale, onPause stops everything, and the start button pauses and resumes in
 * place.
 */
package com.talsavel.calm.ui.activity;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.R;
import com.talsavel.calm.bean.BaseRec;
import com.talsavel.calm.bean.Music;
import com.talsavel.calm.http.base.GenericCallback;
import com.talsavel.calm.network.UserApi;
import com.talsavel.calm.ui.base.BaseActivity;
import com.talsavel.calm.util.AnimationUtil;
import com.talsavel.calm.util.BlurTransformation;
import com.talsavel.calm.util.CountDownHelper;
import com.talsavel.calm.util.FileUtil;
import com.talsavel.calm.util.TimerDisplay;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.widget.exoplayer.MusicPlayerContrller;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;
import com.jayfeng.lesscode.core.NetworkLess;
import com.jayfeng.lesscode.core.ToastLess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives countdown ticks and completion through CountDownHelper.TickListener; initViews
 * registers it with CountDownHelper.start(this) only when a minute count was given.
 */
public class BreatheActivity extends BaseActivity implements View.OnClickListener, CountDownHelper.TickListener {

    private ImageView backButton;
    private TextView titleTimeText;
    private TextView finishText;
    private ImageView startButton;
    private ImageView shareButton;
    private ImageView settingButton;
    private ImageView breathPicView;
    private RelativeLayout rootLayout;
    private ImageView circleView;
    private TextView actionText;
    private ImageView blurView;

    private Context context;
    /**
     * Phases 1 to 4 are inhale, hold in, exhale and hold out, and 5 means the rotation's play time
     * is outside the 0..cycleDuration window. Both fields are written on the Timer thread, and
     * lastPhase is also read on the main thread by toggleRunning, hence volatile.
     */
    private volatile int currentPhase = 1;
    /**
     * The initial value 1 means the first poll inside the inhale range of the first session sends
     * nothing, since startInhalePhase has already shown the inhale cue.
     */
    private volatile int lastPhase = 1;
    /**
     * Phase boundaries are in milliseconds of rotation play time and are set by applyBreathType. A
     * poll at time t is phase 1 for 0 < t <= phaseOneEnd, phase 2 up to phaseTwoEnd, phase 3 up to
     * phaseThreeEnd, and phase 4 up to cycleDuration.
     */
    private long phaseOneEnd;
    private long phaseTwoEnd;
    private long phaseThreeEnd;
    private Timer timer = null;
    private TimerTask timerTask = null;
    private boolean paused = false;
    /**
     * Length in milliseconds of one full rotation, which is one breathing cycle; it must be set by
     * applyDurationOption before applyBreathType derives the boundaries from it.
     */
    private long cycleDuration;
    private Handler handler = null;
    /**
     * Kept as a field so stopTimer can remove this exact pending callback from the handler.
     */
    private Runnable startAnimationsTask = this::startAnimations;
    /**
     * The up holders grow from 1.0 to 1.3 and the down holders shrink back; the single scale
     * animator swaps between the pairs instead of creating new animators.
     */
    private PropertyValuesHolder scaleXUpHolder;
    private PropertyValuesHolder scaleYUpHolder;
    private PropertyValuesHolder scaleXDownHolder;
    private PropertyValuesHolder scaleYDownHolder;
    private ObjectAnimator rotateAnimator;
    private ObjectAnimator scaleAnimator;
    /**
     * Count-up display, used only when minutes is 0.
     */
    private TimerDisplay breathCountdown;
    private int breathType;
    private int minutes;
    /**
     * Delay and period in ms for the polling TimerTask, so a phase change is noticed roughly
     * within 50 ms.
     */
    private static int timerDelay = 50;
    private static int timerPeriod = 50;

    private List<String> offlineMusicPaths = new ArrayList<String>();

    /**
     * min is the preset length in minutes; 0 selects the count-up mode.
     */
    public static void launch(Context context, int min) {
        Intent intent = new Intent(context, BreatheActivity.class);
        intent.putExtra("min", min);
        context.startActivity(intent);
    }

    @Override
    public void initView() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breath);
        // A missing extra gives 0, which selects count-up mode everywhere minutes is checked.
        minutes = getIntent().getIntExtra("min", 0);
        context = BreatheActivity.this;
        CommonUtils.makeStatusBarTransparent(this);
        setToolbarVisible(false);
        initViews();
        // Created on the main thread, so messages sent from the Timer thread are handled where
        // views can be touched; codes 0 to 4 correspond to phases 1 to 5 as sent by the polling
        // task.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 0:
                        showInhaleAgain();
                        break;
                    case 1:
                        showHoldIn();
                        break;
                    case 2:
                        showExhale();
                        break;
                    case 3:
                        showHoldOut();
                        break;
                    case 4:
                        restartRotation();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void onTick(String remainingTime) {
        titleTimeText.setText(remainingTime);
    }

    @Override
    public void onFinish() {
        // Countdown mode has reached zero, so the full preset length is reported in seconds (for
        // example 5 minutes as 300) before this screen closes.
        BreatheShareActivity.launch(BreatheActivity.this, breathType);
        reportLearnTime(minutes * 60);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings are read here rather than in onCreate so changes made in BreatheSettingActivity
        // take effect on return. The duration must be applied before the pattern, because the
        // boundaries are fractions of cycleDuration, and both must be applied before
        // startInhalePhase reads them.
        breathType = PrefsHelper.getFansInt(BreatheActivity.this, "breath_type", 0);
        int durationOption = PrefsHelper.getFansInt(context, "breathe_per_time", 0);
        applyDurationOption(durationOption);
        applyBreathType();
        startInhalePhase();
        // The session clock resumes here because onPause paused it; initViews already started it
        // on creation.
        if((minutes ==0)){
            breathCountdown.resume();
        }else {
            CountDownHelper.resume();
        }
    }

    private void startInhalePhase() {
        actionText.setText(getResources().getString(R.string.breathe_in));
        startButton.setImageResource(R.mipmap.ic_pause);
        AnimationUtil.fadeIn(actionText, 700);
        playBackgroundMusic("breathein");
        // prepareScale uses phaseOneEnd as the scale duration, so the boundaries must already be
        // set.
        prepareScale();
        prepareRotation();
        // The timer starts together with the animations, so polling begins only once the rotation
        // it reads from is running. stopTimer drops this start while it is still pending.
        handler.postDelayed(startAnimationsTask, 200);
    }

    private void startAnimations(){
        startTimer();
        rotateAnimator.start();
        scaleAnimator.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling both animators and the timer leaves nothing running while hidden, and
        // onResume restarts the cycle from inhale. paused is reset so that the next start-button
        // press pauses rather than resumes.
        rotateAnimator.cancel();
        scaleAnimator.cancel();
        paused = false;
        stopTimer();
        if(minutes ==0){
            breathCountdown.pause();
        }else {
            CountDownHelper.pause();
        }
    }

    // Splits one rotation cycle into inhale / hold / exhale / hold boundaries for the selected breathing pattern.
    private void applyBreathType(){
        if(breathType == 2){
            // Box pattern of four equal quarters: with a 15000 ms cycle the bounds are 3750, 7500
            // and 11250.
            phaseOneEnd = cycleDuration / 4;
            phaseTwoEnd = cycleDuration / 2;
            phaseThreeEnd = cycleDuration * 3 / 4;
            breathPicView.setImageResource(R.mipmap.ic_breath_pic_3);
        }else if(breathType == 0){
            // One sixth of the cycle is the hold after inhaling, and the rest is split evenly.
            // With 15000 ms, phase one ends at (15000 - 2500) / 2 = 6250 and phase two at 8750.
            // phaseThreeEnd equals cycleDuration, so no hold-out phase occurs.
            phaseOneEnd = (cycleDuration - cycleDuration / 6) / 2;
            phaseTwoEnd = phaseOneEnd + cycleDuration / 6;
            phaseThreeEnd = cycleDuration;
            breathPicView.setImageResource(R.mipmap.ic_breath_pic_1);
        }else{
            // Both ends equal cycleDuration / 2, so phase two's range is empty and no hold-in
            // occurs; with 15000 ms, inhale runs to 7500 and exhale to 15000.
            phaseOneEnd = cycleDuration / 2;
            phaseTwoEnd = cycleDuration / 2;
            phaseThreeEnd = cycleDuration;
            breathPicView.setImageResource(R.mipmap.ic_breath_pic_2);
        }
    }

    private void initViews()  {
        blurView = findViewById(R.id.blurview);
        blurView.setOnTouchListener((view, event) -> onBlurTouch(view, event));
        loadBackground();
        // Copies the bundled audio out of assets before any cue plays, since findMusic matches
        // against these paths.
        offlineMusicPaths = findOfflineMusic(context);
        backButton = findViewById(R.id.iv_left);
        backButton.setOnClickListener(this);
        titleTimeText = findViewById(R.id.tv_title_time);
        finishText = findViewById(R.id.tv_right);
        finishText.setOnClickListener(this);
        startButton = findViewById(R.id.bt_breath_strat);
        startButton.setOnClickListener(this);
        shareButton = findViewById(R.id.bt_breath_share);
        shareButton.setOnClickListener(this);
        settingButton = findViewById(R.id.bt_breathe_setting);
        settingButton.setOnClickListener(this);
        breathPicView = findViewById(R.id.iv_breath_pic);
        rootLayout = findViewById(R.id.rl_all);
        circleView = findViewById(R.id.iv_circl);
        actionText = findViewById(R.id.tv_action);
        scaleXUpHolder = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.3f);
        scaleYUpHolder = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.3f);
        scaleXDownHolder = PropertyValuesHolder.ofFloat("scaleX", 1.3f, 1.0f);
        scaleYDownHolder = PropertyValuesHolder.ofFloat("scaleY", 1.3f, 1.0f);
        // Without a preset duration the session counts up; otherwise it counts down.
        if((minutes ==0)){
            breathCountdown = new TimerDisplay(titleTimeText);
            breathCountdown.start();
        }else {
            // CountDownHelper is used through static members, so its total must be set before
            // start.
            CountDownHelper.totalSeconds = minutes * 60;
            CountDownHelper.start(this);
        }
    }

    private void prepareRotation() {
        // The animator is created once and reused; its duration is reapplied on every call because
        // cycleDuration can change between resumes.
        if (rotateAnimator == null) {
            rotateAnimator = ObjectAnimator.ofFloat(circleView, "rotation", 0f, 360f);
        }
        rotateAnimator.setDuration(cycleDuration);
        // Repeat is infinite, but once polling sees a play time past cycleDuration it reports
        // phase 5, and restartRotation starts the rotation over.
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.setInterpolator(new LinearInterpolator());
    }

    private void prepareScale() {
        // Built once on the layout root with the grow holders. Its duration, phaseOneEnd, also
        // fits exhale, because phaseThreeEnd - phaseTwoEnd equals phaseOneEnd for each pattern and
        // duration (6250, 3750 or 7500 ms at a 15000 ms cycle). No repeat count is set, so each
        // start scales once.
        if (scaleAnimator == null) {
            scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    rootLayout,
                    scaleXUpHolder,
                    scaleYUpHolder
            );
        }
        scaleAnimator.setDuration(phaseOneEnd);
        scaleAnimator.setRepeatMode(ValueAnimator.RESTART);
        scaleAnimator.setInterpolator(new LinearInterpolator());
    }

    @Override
    public void onClick(View view) {
        // Repeated taps inside CommonUtils' fast-click window are ignored.
        if(CommonUtils.isFastClick()){
            return;
        }
        switch (view.getId()){
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_right:
                try{
                    // Reports the seconds actually spent in count-up mode, or the full preset
                    // otherwise. Any exception is swallowed so the share screen still opens and
                    // this screen still closes.
                    if((minutes ==0)){
                        reportLearnTime((int)breathCountdown.getElapsedSeconds());
                    }else {
                        reportLearnTime(minutes * 60);
                    }
                }catch (Exception ignored){

                }
                BreatheShareActivity.launch(BreatheActivity.this, breathType);
                finish();
                break;
            case R.id.bt_breath_strat:
                toggleRunning();
                break;
            case R.id.bt_breath_share:
                // Offline, only a toast is shown and the session keeps running.
                if (!NetworkLess.$online()) {
                   ToastLess.$(getResources().getString(R.string.please_connect_network));
                    return;
                }
                BreatheShareActivity.launch(BreatheActivity.this, breathType);
                break;
            case R.id.bt_breathe_setting:
                // Forcing paused to false makes toggleRunning always pause, whatever the current
                // state, before the settings screen opens; onPause and onResume then rebuild the
                // cycle on return.
                paused = false;
                toggleRunning();
                BreatheSettingActivity.launch(BreatheActivity.this);
                break;
        }
    }

    private void showHoldIn() {
        // Pausing keeps the layout at its inhaled size for the hold, and the shrink values are
        // staged for exhale.
        scaleAnimator.setValues(scaleXDownHolder,scaleYDownHolder);
        scaleAnimator.pause();
        actionText.setText(getResources().getString(R.string.hold));
        AnimationUtil.fadeIn(actionText, 700);
        playBackgroundMusic("hold");

    }

    private void showExhale() {
        // Cancelling before start makes the shrink begin from 1.3 with a full phaseOneEnd duration
        // instead of continuing the previous run.
        scaleAnimator.cancel();
        scaleAnimator.setValues(scaleXDownHolder,scaleYDownHolder);
        scaleAnimator.start();
        actionText.setText(getResources().getString(R.string.breathe_out));
        AnimationUtil.fadeIn(actionText, 700);
        playBackgroundMusic("breatheout");
    }

    private void showHoldOut() {
        // The layout stays at its shrunk size during this hold, and the grow values are staged for
        // the next inhale.
        scaleAnimator.setValues(scaleXUpHolder,scaleYUpHolder);
        scaleAnimator.pause();
        actionText.setText(getResources().getString(R.string.hold));
        AnimationUtil.fadeIn(actionText, 700);
        playBackgroundMusic("hold");

    }

    private void restartRotation() {
        // Reapplies the current duration; cancel then start resets play time to zero, so later
        // polls fall back into phase 1 and show the next inhale.
        prepareRotation();
        rotateAnimator.cancel();
        rotateAnimator.start();
    }

    private void showInhaleAgain() {
        // Same restart pattern as showExhale, growing from 1.0 to 1.3 for the new cycle.
        scaleAnimator.cancel();
        scaleAnimator.setValues(scaleXUpHolder,scaleYUpHolder);
        scaleAnimator.start();
        actionText.setText(getResources().getString(R.string.breathe_in));
        AnimationUtil.fadeIn(actionText, 700);
        playBackgroundMusic("breathein");

    }

    public void toggleRunning() {
        // Pausing stops the timer, so no phase message is sent while the animators are frozen;
        // resuming builds a fresh timer and task.
        paused = !paused;
        if (paused) {
            stopTimer();
            scaleAnimator.pause();
            rotateAnimator.pause();
            startButton.setImageResource(R.mipmap.ic_play);
            MusicPlayerContrller.getInstance(context).pause();
            if((minutes ==0)){
                breathCountdown.pause();
            }else {
                CountDownHelper.pause();
            }
        } else {
            startTimer();
            rotateAnimator.resume();
            // Scaling only runs during inhale (1) and exhale (3); hold phases stay paused.
            if (lastPhase == 1 || lastPhase == 3) {
                scaleAnimator.resume();
            } else {
                scaleAnimator.pause();
            }
            startButton.setImageResource(R.mipmap.ic_pause);
            MusicPlayerContrller.getInstance(context).resume();
            if((minutes ==0)){
                breathCountdown.resume();
            }else {
                CountDownHelper.resume();
            }
        }
    }


    // Polls the rotation progress and posts a message to the handler whenever the breathing phase changes.
    private void startTimer() {
        // A java.util.Timer takes no tasks after cancel, and a TimerTask can be scheduled only
        // once, so stopTimer nulls both and this method recreates them.
        if(timer == null){
            timer = new Timer();
        }
        if(timerTask == null){
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's thread, so it only reads the play time and posts
                    // messages. For example, with the 15000 ms box pattern a reading of 5000 ms is
                    // phase 2, and the change from phase 1 sends message 1, which shows the hold.
                    long current = rotateAnimator.getCurrentPlayTime();
                    if (0 < current && current <= phaseOneEnd) {
                        currentPhase = 1;
                    } else if (phaseOneEnd < current && current <= phaseTwoEnd) {
                        currentPhase = 2;
                    } else if (phaseTwoEnd < current && current <= phaseThreeEnd) {
                        currentPhase = 3;
                    } else if (phaseThreeEnd < current && current <= cycleDuration) {
                        currentPhase = 4;
                    } else {
                        // A play time of 0 or past cycleDuration lands here, and message 4
                        // restarts the rotation.
                        currentPhase = 5;
                    }
                    if (lastPhase != currentPhase) {
                        lastPhase = currentPhase;
                        if (lastPhase == 1) {
                            sendPhaseMessage(0);
                        } else if (lastPhase == 2) {
                            sendPhaseMessage(1);
                        } else if (lastPhase == 3) {
                            sendPhaseMessage(2);
                        } else if (lastPhase == 4) {
                            sendPhaseMessage(3);
                        } else {
                            sendPhaseMessage(4);
                        }
                    }
                }
            };
        }

        if(timer != null && timerTask != null){
            timer.schedule(timerTask, timerDelay, timerPeriod);
        }
    }

    private void stopTimer() {
        handler.removeCallbacks(startAnimationsTask);
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        if(timerTask != null){
            timerTask.cancel();
            timerTask = null;
        }
    }

    public void sendPhaseMessage(int msgType) {
        if(handler != null){
            // The message's what field carries the code 0 to 4 that the handler switches on.
            Message msg = Message.obtain(handler, msgType);
            handler.sendMessage(msg);
        }
    }


    private void applyDurationOption(int optionIndex) {
        // Indexes 0, 1 and 2 give cycles of 15, 10 and 7.5 seconds. Any other index keeps the
        // previous value, which is 0 before a valid option has been applied.
        switch (optionIndex) {
            case 0:
                cycleDuration = 15000;
                break;
            case 1:
                cycleDuration = 10000;
                break;
            case 2:
                cycleDuration = 7500;
                break;
            default:
                break;
        }
    }

    @SuppressLint("CheckResult")
    public void loadBackground() {
        VideoPlayerContrller.getInstance(this).getCurVideoUrl();
        // Blurs the bundled home background with BlurTransformation(40, 10) into the full-screen
        // blur view.
        Glide.with(this).load(R.mipmap.home_bg).apply(RequestOptions.bitmapTransform(new BlurTransformation(40, 10))).into(blurView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the polling timer, the session clock for the active mode and the shared music
        // player.
        if(timer != null){
            timer.cancel();
        }
        if(timerTask != null){
            timerTask.cancel();
        }
        if((minutes ==0)){
            breathCountdown.stop();
        }else {
            CountDownHelper.cancel();
        }
        MusicPlayerContrller.getInstance(context).stop();
    }

    public static List<String> findOfflineMusic(Context context) {
        List<String> result = new ArrayList<>();
        // The breathvideo assets are copied into the app directory on each call, and only names
        // ending in .wav are kept, as absolute paths.
        File file = new File(FileUtil.appDir + "/breathvideo");
        FileUtil.copyAssets(context, "breathvideo", file.getAbsolutePath());
        String[] musics = file.list();
        for (int i = 0; i < musics.length; i++) {
            String music = musics[i];
            if (music.endsWith(".wav")) {
                String path = file.getAbsolutePath() + "/" + music;
                result.add(path);
            }
        }
        return result;
    }

    private Music findMusic(String key) {
        // An empty list yields a Music with no offline path. Otherwise the first path containing
        // the key wins, so "hold" matches a file whose name includes hold.
        Music music = new Music();
        if (offlineMusicPaths.size() == 0) {
            return music;
        }
        for (String path : offlineMusicPaths) {
            if (path.contains(key)) {
                music.offlineUrl = path;
                break;
            }
        }
        return music;
    }

    private void reportLearnTime(int time) {
        // Time is in seconds, and both callbacks are empty, so the outcome of the report does not
        // affect the screen.
        UserApi.reportLearnCount(context, 0, 0, time, 2, new GenericCallback<BaseRec>() {
            @Override
            public void onSucceed(BaseRec object) {

            }

            @Override
            public void onFailed(Throwable t) {

            }
        });
    }

    private void playBackgroundMusic(String key) {
        // Each cue starts its matching clip, and the listener registered under the "playView" key
        // stops the player once the clip completes.
        MusicPlayerContrller.getInstance(context).play(findMusic(key), 2);
        MusicPlayerContrller.getInstance(context).addOnPlayListener("playView", new MusicPlayerContrller.OnPlayListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onStop() {

            }

            @Override
            public void onCompleted() {
                MusicPlayerContrller.getInstance(context).stop();
            }
        });
    }

    // Consumes all touches on the blurred background.
    private static boolean onBlurTouch(View v, MotionEvent event) {
        return true;
    }

}
