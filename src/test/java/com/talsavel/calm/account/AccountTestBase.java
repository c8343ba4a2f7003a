/*
 * Gives the account tests their shared steps. Every screen opened through open is built with
 * Robolectric, run through setup and recorded, so closeScreens can take down whatever is still
 * alive after each test. forgetAnswers runs before each test and again as the last step of
 * closeScreens, so Facebook, Play, Alipay and pay-library answers set in one test never carry into
 * the next. The server rule is public because JUnit requires @Rule fields to be public, and
 * subclasses reach its server through it.
 */
package com.talsavel.calm.account;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.facebook.login.LoginManager;
import com.talsavel.calm.R;
import com.talsavel.calm.ServerRule;
import com.talsavel.calm.bean.LoginSignRes;
import com.talsavel.calm.network.UserApi;
import com.talsavel.calm.util.googlepay.IabHelper;
import com.talsavel.jypay.JyApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.talsavel.calm.AppSteps.*;
import static org.robolectric.Shadows.shadowOf;

/** Steps the account tests share: the server stand-in, opening screens (closed after), typing, toasts and e-mail log-ins. */
abstract class AccountTestBase {

    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Every controller that open builds, in opening order. JUnit makes a fresh instance for each
     * test, so the list only ever holds this test's screens.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            // Screens a test finished but did not destroy are taken down too. The isDestroyed
            // check keeps the lifecycle from running twice on a screen the test already destroyed
            // itself.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        forgetAnswers();
    }

    /** No Facebook account, no Play purchase, Alipay unpaid, the pay library quiet: before and after each test. */
    @Before
    public void forgetAnswers() {
        LoginManager.setAccountForTest(null, null, null);
        LoginManager.getInstance().logOut();
        IabHelper.clearPurchasesForTest();
        PayTask.setAnswerForTest(null, null);
        JyApi.getInstance().setDebug(false);
    }

    static String text(int resId) {
        return app().getString(resId);
    }

    <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start and resume, so the returned screen has
        // its views and listeners in place before the test touches them.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(app(), screen));
    }

    static void type(Activity screen, int id, String value) {
        ((TextView) screen.findViewById(id)).setText(value);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The screen's list of the server's three plans, once they are in. */
    static RecyclerView plans(Activity screen) throws Exception {
        RecyclerView plans = screen.findViewById(R.id.rv_vip);
        // The rows arrive later from the server's answer, so this waits for exactly three; a
        // fourth or a missing plan keeps the wait from ending.
        await(() -> plans.getAdapter().getItemCount() == 3);
        return plans;
    }

    static void install(String packageName) {
        // A bare package is enough for the shadow package manager to report it as installed; no
        // other field is filled in.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** The server's answer to an e-mail log-in through the app's own call. */
    static LoginSignRes logIn(String email, String password) throws Exception {
        // Goes through the app's own UserApi call rather than a screen, so callers check what the
        // server really stored. answer hands over the callback and returns what it receives.
        return answer(callback -> UserApi.emailLogin(app(), email, "", password, callback));
    }
}
