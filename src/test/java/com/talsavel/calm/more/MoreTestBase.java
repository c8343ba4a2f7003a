/*
 * Shared setup for the More tab tests: each test starts with no MainActivity left running and on
 * Wi-Fi, then launches the app through AppHost, keeping the activity in main and the More tab's
 * root view in more. The static helpers cover the steps the tests repeat: sending an activity to
 * the background and back, polling while the main looper moves on, binding every row of a list,
 * and a full login through the server rule and the app's login screen. leave runs both before and
 * after each test, so an activity left by an earlier test is destroyed even when that test failed.
 */
package com.talsavel.calm.more;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.talsavel.calm.R;
import com.talsavel.calm.ServerRule;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.manager.ActivityStack;
import com.talsavel.calm.receiver.NetStateChangeReceiver;
import com.talsavel.calm.ui.home.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import relaxstub.AppHost;

import static com.talsavel.calm.AppSteps.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the More tab's tests share: the server stand-in, a clean start on Wi-Fi, the More tab and logging in from it. */
abstract class MoreTestBase {

    /**
     * Tests reach the rule's server as server.server to set its answers, such as the update
     * check's.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Set by openMore and null until a test opens the app; SettingsTest.checkUpdate relies on that
     * to open the settings only once.
     */
    MainActivity main;
    View more;

    /** On Wi-Fi, so tracks play without the mobile-data prompt. */
    @Before
    public void setUp() {
        leave();
        network(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Leaves the app: each MainActivity still open goes through pause, stop and destroy. MainActivity keeps
     * its five tab fragments in static fields, which stay with an earlier test's activity until it is destroyed.
     */
    @After
    public void leave() {
        // The list is copied, so the loop is not disturbed if destroying an activity changes
        // ActivityStack.activities.
        for (Activity main : new ArrayList<>(ActivityStack.activities)) {
            // Destroyed activities are skipped, so running leave both after one test and before
            // the next destroys each activity only once.
            if (main instanceof MainActivity && !main.isDestroyed()) {
                // an earlier test's receiver registration went with its application
                NetStateChangeReceiver.register(main);
                // Pause and stop come before destroy, keeping the order the lifecycle expects.
                away(main);
                InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
                // Runs whatever the destroy posted before the next activity is checked or
                // launched.
                AppHost.idle();
            }
        }
    }

    /** Opens the app on its More tab, logged in with the address unless it is null. */
    void openMore(String email) throws Exception {
        main = AppHost.launch();
        more = more(main);
        if (email != null) {
            logIn(main, more.findViewById(R.id.bt_log_in), email);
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
        return openTab(main, 4).getView();
    }

    /** AppHost.waitFor where the app's own timers run too: each round lets 50 ms pass on the main looper. */
    static <T> T until(Callable<T> call) throws Exception {
        // Gives back whatever the callable returns once waitFor accepts it, such as a view or an
        // intent, and reads the condition only after the looper has moved.
        return AppHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return call.call();
        }, 5000);
    }

    /** Binds every item of the list, as the list shows them. */
    static View[] rows(View root, int listId) {
        // Each item gets its own new holder rather than reusing the list's children, so every item
        // comes back, including ones off screen, and none of the returned views is attached to the
        // list.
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

    /**
     * Registers the address on the server, taps the given log-in button and logs in on the
     * login page it opens; answers that page's intent.
     */
    static Intent logIn(MainActivity main, View loginButton, String email) throws Exception {
        // The account is created on the server first, so the login page's request succeeds with
        // this password.
        register(email, "secret1");
        // The button's context is the activity that starts the login screen; it is main or another
        // host, such as a login page.
        Activity host = (Activity) loginButton.getContext();
        tap(loginButton);
        Intent intent = nextStarted(host);
        // The host goes to the background as opening a screen would, and comes back only once the
        // login activity has finished.
        away(host);
        // The login screen is built from the exact intent the button started, so it gets that
        // intent's class and extras.
        Activity login = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        ((TextView) login.findViewById(R.id.et_email)).setText(email);
        ((TextView) login.findViewById(R.id.et_password)).setText("secret1");
        tap(login.findViewById(R.id.bt_log_in));
        // The login screen finishing itself is taken as the end of the login, after which the user
        // must be stored.
        AppHost.waitFor(login::isFinishing, 5000);
        back(host);
        assertTrue(UserStore.isLoggedIn(main));
        return intent;
    }
}
