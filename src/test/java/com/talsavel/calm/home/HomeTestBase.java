package com.talsavel.calm.home;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsavel.calm.R;
import com.talsavel.calm.ServerRule;
import com.talsavel.calm.bean.LoginSignRes;
import com.talsavel.calm.bean.SpecialTab;
import com.talsavel.calm.bean.UserModel;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.http.base.GenericCallback;
import com.talsavel.calm.network.ApiConfig;
import com.talsavel.calm.network.UserApi;
import com.talsavel.calm.ui.home.MainActivity;
import com.talsavel.calm.util.AesEncryptor;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.widget.exoplayer.MusicPlayerContrller;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import relaxstub.AppHost;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the home tests share: the server stand-in, a clean main screen, taps, lists and a user on the server. */
abstract class HomeTestBase {

    @Rule
    public ServerRule server = new ServerRule();

    MainActivity main;
    private Locale locale;

    @Before
    public void setUp() {
        locale = Locale.getDefault();
        clearLeftovers();
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        clearLeftovers();
    }

    /**
     * MainActivity keeps its five tab fragments in static fields: free them from the screen a launch
     * left (finished first, so no view state is kept for the next one); drop that screen's bus
     * subscribers and the players it left running.
     */
    private static void clearLeftovers() {
        List<Fragment> tabs = ReflectionHelpers.getStaticField(MainActivity.class, "fragments");
        for (Fragment tab : tabs) {
            if (tab.isAdded()) {
                tab.getActivity().finish();
                tab.getFragmentManager().beginTransaction().remove(tab).commitNowAllowingStateLoss();
            }
        }
        ReflectionHelpers.setStaticField(RxBus.class, "instance", null);
        MusicPlayerContrller music = ReflectionHelpers.getStaticField(MusicPlayerContrller.class, "mMusicPlayerContrller");
        if (music != null) music.onDestroy();
        VideoPlayerContrller video = ReflectionHelpers.getStaticField(VideoPlayerContrller.class, "mMusicPlayerContrller");
        if (video != null) video.onDestroy();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts the device on Wi-Fi or mobile data (a ConnectivityManager type), or offline (-1). */
    static void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    void launch() throws Exception {
        main = AppHost.launch();
    }

    /** A user's tap; the screens drop taps closer than 400 ms, so the last one is forgotten first. */
    static void tap(View view) {
        ReflectionHelpers.setStaticField(CommonUtils.class, "lastClickTime", 0L);
        view.performClick();
        AppHost.idle();
    }

    /** Lets a frame pass, so changed lists lay out their rows again. */
    static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps bottom tab i and gives its fragment. */
    Fragment openTab(int i) {
        tap(views(main.findViewById(R.id.tab), SpecialTab.class).get(i).getChildAt(0));
        return ReflectionHelpers.<List<Fragment>>getStaticField(MainActivity.class, "fragments").get(i);
    }

    /** Taps section i of a tab's section bar and gives the page its pager shows. */
    static Fragment openSection(Fragment tab, int i) {
        TabLayout bar = tab.getView().findViewById(R.id.tablayout);
        tap((View) bar.getTabAt(i).getCustomView().getParent());
        ViewPager pager = tab.getView().findViewById(R.id.viewpager);
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    static RecyclerView list(Fragment page) {
        return page.getView().findViewById(R.id.recycler_view);
    }

    static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts of the views with this id in the list's rows, in order. */
    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    String smallPlayerTitle() {
        return ((TextView) main.findViewById(R.id.tv_smallplayer_title)).getText().toString();
    }

    static String startedScreen(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /** The last intent that started this service. */
    static Intent startedService(Class<?> service) {
        Intent found = null;
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(service.getName())) found = next;
        }
        return found;
    }

    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /** The server's answer to a call the app makes. */
    static <T> T answer(Consumer<GenericCallback<T>> call) throws Exception {
        AtomicReference<T> reply = new AtomicReference<>();
        call.accept(new GenericCallback<T>() {
            @Override
            public void onSucceed(T data) {
                reply.set(data);
            }

            @Override
            public void onFailed(Throwable throwable) {
                throw new AssertionError(throwable);
            }
        });
        return AppHost.waitFor(reply::get, 10000);
    }

    /** An e-mail account on the server, stored as the log-in screens store it; gives its uid. */
    static String logIn() throws Exception {
        LoginSignRes res = answer(callback -> UserApi.emailRegister(app(), "ann@example.com", "Ann", "secret1", callback));
        UserStore.saveUser(app(), new UserModel(res.userInfo));
        return res.userInfo.uid;
    }

    /** Three friends open the user's share link, made as the share-code page makes it. */
    static void friendsOpenShareLink(String uid) throws Exception {
        String secret = URLEncoder.encode(AesEncryptor.encrypt(uid + "," + 97, "SHARE_SECRET_KEY"), "UTF-8");
        for (int i = 0; i < 3; i++) {
            HttpURLConnection link = (HttpURLConnection) new URL(ApiConfig.RELAX_SHARE_URL + "?secret=" + secret).openConnection();
            assertEquals(200, link.getResponseCode());
            link.disconnect();
        }
    }
}
