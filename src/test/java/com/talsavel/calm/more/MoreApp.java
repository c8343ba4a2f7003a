package com.talsavel.calm.more;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.talsavel.calm.R;
import com.talsavel.calm.bean.LoginSignRes;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.http.base.GenericCallback;
import com.talsavel.calm.manager.ActivityStack;
import com.talsavel.calm.network.UserApi;
import com.talsavel.calm.receiver.NetStateChangeReceiver;
import com.talsavel.calm.ui.home.MainActivity;
import com.talsavel.calm.ui.more.MoreFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import relaxstub.AppHost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opens the app and taps through it like a user, for the More tab's tests. */
final class MoreApp {

    private static long lastTap;

    private MoreApp() {
    }

    /**
     * AppHost.launch once the app's earlier MainActivity is gone: MainActivity keeps its five tab
     * fragments in static fields, which stay with an earlier test's activity until it is destroyed.
     */
    static MainActivity launch() throws Exception {
        leave();
        // on Wi-Fi, so tracks play without the mobile-data prompt
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return AppHost.launch();
    }

    /** Leaves the app: each MainActivity still open goes through pause, stop and destroy. */
    static void leave() {
        for (Activity main : new ArrayList<>(ActivityStack.activities)) {
            if (main instanceof MainActivity && !main.isDestroyed()) {
                // an earlier test's receiver registration went with its application
                NetStateChangeReceiver.register(main);
                away(main);
                InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
                AppHost.idle();
            }
        }
    }

    /** The activity goes to the background, as when it opens another screen. */
    static void away(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
    }

    /** The activity comes back to the front. */
    static void back(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
        AppHost.idle();
    }

    /** Taps the More tab and answers its root view. */
    static View more(MainActivity main) {
        ViewGroup bar = main.findViewById(R.id.tab);
        ((ViewGroup) bar.getChildAt(4)).getChildAt(0).performClick();
        AppHost.idle();
        return main.getSupportFragmentManager().findFragmentByTag(MoreFragment.class.toString()).getView();
    }

    /** A tap; CommonUtils.isFastClick drops taps within 400 ms of the last, so it waits those out. */
    static void tap(View view) throws InterruptedException {
        long wait = lastTap + 410 - System.currentTimeMillis();
        if (wait > 0) {
            Thread.sleep(wait);
        }
        view.performClick();
        lastTap = System.currentTimeMillis();
        AppHost.idle();
    }

    static void tap(View root, int id) throws InterruptedException {
        tap(root.findViewById(id));
    }

    /** AppHost.waitFor where the app's own timers run too: each round lets 50 ms pass on the main looper. */
    static <T> T until(Callable<T> call) throws Exception {
        return AppHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return call.call();
        }, 5000);
    }

    /** Binds every item of the list, as the list shows them. */
    static View[] rows(View root, int listId) {
        RecyclerView list = root.findViewById(listId);
        RecyclerView.Adapter adapter = list.getAdapter();
        View[] rows = new View[adapter.getItemCount()];
        for (int i = 0; i < rows.length; i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows[i] = holder.itemView;
        }
        return rows;
    }

    /** The page pushFragment has put over the tabs, or null. */
    static Fragment page(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("content");
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The class of the next screen the activity has opened. */
    static String started(Activity activity) {
        return nextStarted(activity).getComponent().getClassName();
    }

    /** Makes an app call and waits for its answer. */
    static <T> void await(Consumer<GenericCallback<T>> call) throws Exception {
        AtomicBoolean answered = new AtomicBoolean();
        call.accept(new GenericCallback<T>() {
            @Override
            public void onSucceed(T result) {
                answered.set(true);
            }

            @Override
            public void onFailed(Throwable t) {
                answered.set(true);
            }
        });
        AppHost.waitFor(answered::get, 5000);
    }

    /**
     * Registers the address on the server, taps the given log-in button and logs in on the
     * login page it opens; answers that page's intent.
     */
    static Intent logIn(MainActivity main, View loginButton, String email) throws Exception {
        MoreApp.<LoginSignRes>await(done -> UserApi.emailRegister(main, email, "Tester", "secret1", done));
        Activity host = (Activity) loginButton.getContext();
        tap(loginButton);
        Intent intent = nextStarted(host);
        away(host);
        Activity login = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        ((TextView) login.findViewById(R.id.et_email)).setText(email);
        ((TextView) login.findViewById(R.id.et_password)).setText("secret1");
        tap(login.findViewById(R.id.bt_log_in));
        AppHost.waitFor(login::isFinishing, 5000);
        back(host);
        assertTrue(UserStore.isLoggedIn(main));
        return intent;
    }
}
