/*
 * Sets up process-wide state when the app starts and keeps a static registry of open activities.
 * attachBaseContext publishes the instance first. onCreate then installs the crash logger and
 * screen metrics, starts either the payment client or the Facebook SDK, and initialises the
 * lesscode helper, the media proxy cache and the stored language baseline. Last, it registers
 * lifecycle callbacks that mute the shared player on pause and restore its volume on resume.
 * onConfigurationChanged compares the system language with the stored baseline and finishes every
 * registered activity when they differ.
 */
package com.talsavel.calm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.facebook.FacebookSdk;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.util.AccountUtil;
import com.talsavel.calm.util.AppGlobals;
import com.talsavel.calm.util.CrashHandler;
import com.talsavel.calm.util.FileUtil;
import com.talsavel.calm.util.FileLogger;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.widget.exoplayer.HttpProxyHelper;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;
import com.talsavel.jypay.JyApi;
import com.jayfeng.lesscode.core.$;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Global application
 */

public class RelaxApplication extends Application {

    /**
     * Assigned in attachBaseContext, which runs before onCreate, so getInstance returns null only
     * when called before the base context is attached.
     */
    private static RelaxApplication instance;
    /**
     * Shared between addActivity, the destroy callback and onConfigurationChanged; an activity
     * enters only through addActivity and leaves only when destroyed.
     */
    private static List<Activity> activities = new ArrayList<Activity>();

    @Override
    protected void attachBaseContext(Context base) {
        // The super call must come first so the application has a valid base context before it is
        // exposed through getInstance.
        super.attachBaseContext(base);
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Context and screen metrics are set before anything else in onCreate, so the helpers
        // called later can use them.
        AppGlobals.setContext(this);
        CommonUtils.initScreenMetrics(this);
        setupCrashHandler();
        initPlaceholder();
        // Exactly one branch runs: domestic accounts get the payment client, and every other
        // account gets the Facebook SDK instead.
        if (AccountUtil.isDomestic()) {
            initPayment();
        } else {
            FacebookSdk.sdkInitialize(this);
        }
        $.getInstance().context(getApplicationContext()).log(true, "Relax").build();
        disableHiddenApiWarning();
        HttpProxyHelper.get().initCacheDirectory(FileUtil.appDir);
        // Records the language at launch as the baseline for onConfigurationChanged; without it
        // the first change would compare against the empty default and finish every registered
        // activity.
        PrefsHelper.saveRelaxString(this, "LANGUAGE_KEY", Locale.getDefault().getLanguage());
        registerLifecycleCallbacks();
    }

    public static RelaxApplication getInstance() {
        return instance;
    }

    private void initPlaceholder() {

    }

    // 初始化支付sdk
    private void initPayment() {
        try {
            // Each endpoint string is Base64-encoded and turned back into a String, so JyApi.init
            // receives the encoded form; Base64.DEFAULT also appends a line terminator, and naming
            // the charset is why UnsupportedEncodingException has to be caught.
            String aliPayUrl = new String(Base64.encode("http://alipaysdk.pay.example/api/AliPay/PreOrder".getBytes(), Base64.DEFAULT), "utf-8");
            String wxPayUrl = new String(Base64.encode("http://wxpaysdk.pay.example/api/OrderPay".getBytes(), Base64.DEFAULT), "utf-8");
            JyApi.getInstance().init(aliPayUrl, wxPayUrl);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过反射关闭隐藏api的警告提示
     */
    private void disableHiddenApiWarning() {
        try {
            // Only loads this class and makes its String constructor accessible; nothing is
            // constructed, and any failure, such as the class being absent, is printed and
            // ignored.
            Class<?> clazz = Class.forName("android.content.pm.PackageParser$Package");
            Constructor constructor = clazz.getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Gets the current ActivityThread through its static currentActivityThread method and
            // sets its mHiddenApiWarningShown field to true, so the platform treats that warning
            // as already shown; having its own try block means a failure in the block above does
            // not skip this one.
            Class clazz = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = clazz.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            Object activityThread = currentActivityThread.invoke(null);
            Field mHiddenApiWarningShown = clazz.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Example: the stored baseline is "en" and the device switches to Chinese, giving "zh";
        // the strings differ, every registered activity is finished and "zh" is saved. A change
        // that keeps the language, such as rotation, does nothing.
        String language = Locale.getDefault().getLanguage();
        String oldLanguage = PrefsHelper.getRelaxString(this, "LANGUAGE_KEY", "");
        if (!language.equals(oldLanguage)) {
            // finish only schedules destruction, so onActivityDestroyed removes entries later and
            // this index loop walks a list whose size does not change under it.
            for (int i = 0; i < activities.size(); i++) {
                activities.get(i).finish();
            }
            PrefsHelper.saveRelaxString(this, "LANGUAGE_KEY", language);
        }
    }


    /**
     * An activity is closed on a language change only if it was registered here; duplicates are
     * not checked, and the destroy callback's remove drops one occurrence per call.
     */
    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Every time any activity comes to the foreground, the shared player's volume is
                // set to the value saved under "bacgroud_volume", or 25 when nothing is stored.
                VideoPlayerContrller.getInstance(activity).setVolume(PrefsHelper.getFansInt(activity,
                        "bacgroud_volume", 25));
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Mutes the shared player on every pause. When one activity opens another, the old
                // one pauses before the new one resumes, so the stored volume is applied again
                // right after.
                VideoPlayerContrller.getInstance(activity).setVolume(0);
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });
    }

    private void setupCrashHandler() {
        // The listener runs on the crashing thread. It logs the exception text through FileLogger
        // and, if a log path is set, creates the parent directories and writes the full stack
        // trace to that file as well as to standard error.
        CrashHandler.install(new CrashHandler.ErrorListener() {
            @Override
            public void onError(Thread thread, Throwable ex) {
                FileLogger.log(ex.toString());
                if (!TextUtils.isEmpty(FileLogger.getLogFilePath())) {
                    FileOutputStream outputStream = null;
                    try {
                        File crashFile = new File(FileLogger.getLogFilePath());
                        if (!crashFile.getParentFile().exists()) {
                            crashFile.getParentFile().mkdirs();
                        }
                        ex.printStackTrace();
                        // Opening without the append flag truncates the file, so this write
                        // replaces its previous contents with the stack trace of this crash.
                        outputStream = new FileOutputStream(crashFile);
                        ex.printStackTrace(new PrintStream(outputStream));
                        outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
