/*
 * Launch screen: fades in a GIF and the logo, then after 2.5 seconds opens MainActivity and
 * finishes. An instance that is not the task root finishes at once, so a launch into an existing
 * task goes back to that task. On a real launch it also sets is_use_phone_net to false. When the
 * installed version code is higher than the stored one, it sets is_first_lancher and stores the
 * new code.
 */
package com.talsavel.calm.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.R;
import com.talsavel.calm.ui.home.MainActivity;
import com.talsavel.calm.util.AnimationUtil;
import com.talsavel.calm.util.CommonUtils;

import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifImageView;

public class SplashActivity extends AppCompatActivity {

    private SplashActivity activity;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        activity = this;
        // The status bar, animations, timer and version check are all skipped in this case.
        if (!isTaskRoot()) {
            // 不是任务栈的根时直接结束
            finish();
            return;
        }

        PrefsHelper.saveRelaxBoolean(activity, "is_use_phone_net", false);
        CommonUtils.makeStatusBarTransparent(this);
        fadeInViews();
        scheduleMainJump();
        checkVersion();
    }

    // 淡入效果
    private void fadeInViews() {
        GifImageView iv_gif = findViewById(R.id.iv_gif);
        ImageView iv_logo = findViewById(R.id.iv_logo);

        AnimationUtil.fadeIn(iv_gif, 500);
        AnimationUtil.fadeIn(iv_logo, 500);
    }

    private void scheduleMainJump() {
        timer = new Timer();
        // Fires once after 2500 ms on the Timer's own thread; if the screen closes first,
        // onDestroy cancels it.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                CommonUtils.openActivity(SplashActivity.this, MainActivity.class);
                finish();
            }
        }, 2500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // timer is null when a non-root launch returned before scheduling.
        if (timer != null) timer.cancel();
    }


    private void checkVersion() {
        int curVersionCode = CommonUtils.getVersionCode(activity);
        // The stored code defaults to 0, so any positive version code counts as newer on first
        // install.
        int lastVersionCode = PrefsHelper.getFansInt(activity, "version_code", 0);

        // Stored 5 and current 6 sets the flag and stores 6; the next launch with 6 changes
        // nothing here. This class only ever sets the flag to true.
        if (curVersionCode > lastVersionCode) {
            PrefsHelper.saveRelaxBoolean(this, "is_first_lancher", true);
            PrefsHelper.saveFansInt(activity, "version_code", curVersionCode);
        }
    }
}
