package com.talsavel.calm.account;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.facebook.login.LoginManager;
import com.talsavel.calm.ServerRule;
import com.talsavel.calm.bean.LoginSignRes;
import com.talsavel.calm.http.base.GenericCallback;
import com.talsavel.calm.network.UserApi;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.util.googlepay.IabHelper;
import com.talsavel.jypay.JyApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import relaxstub.AppHost;

import static org.robolectric.Shadows.shadowOf;

/** Steps the account tests share: the server stand-in, opening screens (closed after), taps and answers. */
abstract class AccountTestBase {

    @Rule
    public ServerRule server = new ServerRule();

    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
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

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String text(int resId) {
        return app().getString(resId);
    }

    <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(app(), screen));
    }

    /** The screen the activity started last, opened. */
    Activity openNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A user's tap, long after the last one (the screens drop taps closer than 400 ms). */
    static void tap(View view) {
        try {
            Field lastClick = CommonUtils.class.getDeclaredField("lastClickTime");
            lastClick.setAccessible(true);
            lastClick.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        view.performClick();
        AppHost.idle();
    }

    static void type(Activity screen, int id, String value) {
        ((TextView) screen.findViewById(id)).setText(value);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static <T> T await(Callable<T> condition) throws Exception {
        return AppHost.waitFor(condition, 10000);
    }

    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** An account on the server, made through the app's own call. */
    static void register(String email, String password) throws Exception {
        AtomicReference<LoginSignRes> answer = new AtomicReference<>();
        UserApi.emailRegister(app(), email, "Ann", password, reply(answer));
        if (await(answer::get).State != 1) throw new AssertionError(answer.get().Message);
    }

    /** The server's answer to an e-mail log-in through the app's own call. */
    static LoginSignRes logIn(String email, String password) throws Exception {
        AtomicReference<LoginSignRes> answer = new AtomicReference<>();
        UserApi.emailLogin(app(), email, "", password, reply(answer));
        return await(answer::get);
    }

    private static GenericCallback<LoginSignRes> reply(AtomicReference<LoginSignRes> into) {
        return new GenericCallback<LoginSignRes>() {
            @Override
            public void onSucceed(LoginSignRes data) {
                into.set(data);
            }

            @Override
            public void onFailed(Throwable throwable) {
                throw new AssertionError(throwable);
            }
        };
    }
}
