/*
 * Static helpers the Robolectric area tests share: fresh clears static state between tests,
 * network sets connectivity, tap and openTab drive the UI and let the looper settle, and answer,
 * register and logIn call the app's own server APIs and wait for the reply. App internals are read
 * and written through ReflectionHelpers on private static fields, so renaming one of those fields
 * breaks these helpers at run time, not at compile time.
 */
package com.talsavel.calm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsavel.calm.bean.LoginSignRes;
import com.talsavel.calm.bean.UserModel;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.http.base.GenericCallback;
import com.talsavel.calm.network.UserApi;
import com.talsavel.calm.ui.home.MainActivity;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.util.FileUtil;
import com.talsavel.calm.util.SoundPlayer;
import com.talsavel.calm.widget.PlayerView;
import com.talsavel.calm.widget.exoplayer.MusicPlayerContrller;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import relaxstub.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The steps the area tests share: a clean start, the network, taps, the app's server calls, a user on the server. */
public final class AppSteps {

    /**
     * No instances; every member is static.
     */
    private AppSteps() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Drops what an earlier test left in the app's statics: MainActivity's five tab fragments, freed from
     * the screen a launch left (finished first, so no view state is kept for the next one); the players it
     * left running; the bus with its subscribers; the counted seconds; the sound player; and the app
     * folder of the earlier test's storage.
     */
    public static void fresh() {
        // Points the app folder at this test's external storage, because the static value still
        // names the earlier test's folder.
        FileUtil.appDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Relax";
        List<Fragment> tabs = ReflectionHelpers.getStaticField(MainActivity.class, "fragments");
        for (Fragment tab : tabs) {
            // Only tabs still attached to a screen need freeing; for a fragment that was never
            // added, getActivity would be null.
            if (tab.isAdded()) {
                tab.getActivity().finish();
                // commitNowAllowingStateLoss removes the fragment at once and does not throw if
                // the activity has already saved its state.
                tab.getFragmentManager().beginTransaction().remove(tab).commitNowAllowingStateLoss();
            }
        }
        MusicPlayerContrller music = ReflectionHelpers.getStaticField(MusicPlayerContrller.class, "mMusicPlayerContrller");
        // Each player is torn down only if an earlier test created it.
        if (music != null) music.onDestroy();
        VideoPlayerContrller video = ReflectionHelpers.getStaticField(VideoPlayerContrller.class, "mVideoPlayerContrller");
        if (video != null) video.onDestroy();
        ReflectionHelpers.setStaticField(RxBus.class, "instance", null);
        ReflectionHelpers.setStaticField(PlayerView.class, "time", 0);
        ReflectionHelpers.setStaticField(SoundPlayer.class, "instance", null);
    }

    /** Puts the device on Wi-Fi or mobile data (a ConnectivityManager type), or offline (-1). */
    public static void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type sets no active network, so HttpUtils.isNetworkAvailable then answers
        // false; any other value becomes a connected network of that type, for example
        // ConnectivityManager.TYPE_WIFI.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A user's tap; the screens drop taps closer than 400 ms, so the last one is forgotten first. */
    public static void tap(View view) {
        // Clearing lastClickTime makes the gap since the previous tap look long, so back-to-back
        // taps in one test are all accepted.
        ReflectionHelpers.setStaticField(CommonUtils.class, "lastClickTime", 0L);
        view.performClick();
        // Idling runs the work the click posted, so the caller sees its effects right away.
        AppHost.idle();
    }

    public static void tap(View root, int id) {
        tap(root.findViewById(id));
    }

    /** Taps bottom tab i of the main screen and gives its fragment. */
    public static Fragment openTab(MainActivity main, int i) {
        ViewGroup bar = main.findViewById(R.id.tab);
        // The tap goes to the first child inside tab cell i, not to the cell itself.
        tap(((ViewGroup) bar.getChildAt(i)).getChildAt(0));
        return ReflectionHelpers.<List<Fragment>>getStaticField(MainActivity.class, "fragments").get(i);
    }

    /** The page pushFragment has put over the tabs, or null. */
    public static Fragment page(MainActivity main) {
        // Relies on pushFragment adding its page under the tag content.
        return main.getSupportFragmentManager().findFragmentByTag("content");
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The drawable resource the image view shows. */
    public static int image(View root, int id) {
        // Reads the resource id Robolectric records when a drawable is built from a resource, so
        // tests compare R.drawable values instead of images.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    public static Intent nextStarted(Activity activity) {
        // Each call takes one intent off the shadow's queue of started activities, so two calls
        // give two different screens.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The class of the next screen the activity has opened. */
    public static String startedScreen(Activity activity) {
        // Throws a NullPointerException if the activity started nothing.
        return nextStarted(activity).getComponent().getClassName();
    }

    /** The last intent that started this service. */
    /** The screen opened the system share sheet with an image. */
    public static void assertSharedAnImage(Activity screen) {
        // Consumes the next started intent, which must be a chooser wrapping a send of an image
        // with a stream extra.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    public static Intent startedService(Class<?> service) {
        Intent found = null;
        // Drains every queued service start and keeps the last one for this class, so a later call
        // finds none of the starts seen here.
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(service.getName())) found = next;
        }
        return found;
    }

    public static <T> T await(Callable<T> condition) throws Exception {
        return AppHost.waitFor(condition, 10000);
    }

    /** The server's answer to a call the app makes. */
    public static <T> T answer(Consumer<GenericCallback<T>> call) throws Exception {
        // The callback may fire after accept returns, so the data is parked here and await polls
        // the reference for it.
        AtomicReference<T> reply = new AtomicReference<>();
        call.accept(new GenericCallback<T>() {
            @Override
            public void onSucceed(T data) {
                reply.set(data);
            }

            @Override
            public void onFailed(Throwable throwable) {
                // A failed call becomes an AssertionError thrown from the callback, carrying the
                // cause.
                throw new AssertionError(throwable);
            }
        });
        return await(reply::get);
    }

    /** An account on the server, made through the app's own call. */
    public static LoginSignRes register(String email, String password) throws Exception {
        // Signs up through the app's own UserApi.emailRegister with the display name Ann.
        LoginSignRes res = answer(callback -> UserApi.emailRegister(app(), email, "Ann", password, callback));
        // Any State other than 1 is a refusal, and its Message becomes the failure text.
        if (res.State != 1) throw new AssertionError(res.Message);
        return res;
    }

    /** An e-mail account on the server (password secret1), stored as the log-in screens store it; gives its uid. */
    public static String logIn(String email) throws Exception {
        LoginSignRes res = register(email, "secret1");
        // Saving the server's userInfo through UserStore makes the app treat this user as logged
        // in, as the saveUser check in AccountPartsTest shows.
        UserStore.saveUser(app(), new UserModel(res.userInfo));
        return res.userInfo.uid;
    }
}
