package com.talsavel.calm.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.talsavel.calm.R;
import com.talsavel.calm.bean.Album;
import com.talsavel.calm.bean.LoginSignRes;
import com.talsavel.calm.bean.UserModel;
import com.talsavel.calm.bean.UserSumInfoRes;
import com.talsavel.calm.data.MusicStore;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.http.base.GenericCallback;
import com.talsavel.calm.manager.MusicManager;
import com.talsavel.calm.network.UserApi;
import com.talsavel.calm.ui.home.MainActivity;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.util.FileUtil;
import com.talsavel.calm.util.SoundPlayer;
import com.talsavel.calm.widget.PlayerView;
import com.talsavel.calm.widget.exoplayer.MusicPlayerContrller;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import relaxstub.AppHost;

import static org.robolectric.Shadows.shadowOf;

/** What the player tests share: a clean start, taps, frames and a look at the player stand-in. */
final class PlayerSteps {

    private PlayerSteps() {
    }

    /** Opens the app afresh. */
    static MainActivity launch() throws Exception {
        fresh();
        return AppHost.launch();
    }

    /**
     * Drops what an earlier test left in the app's singletons: running players, the bus with its
     * subscribers, the counted seconds, and the app folder of the earlier test's storage.
     */
    static void fresh() {
        FileUtil.appDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Relax";
        MusicPlayerContrller music = ReflectionHelpers.getStaticField(MusicPlayerContrller.class, "mMusicPlayerContrller");
        if (music != null) music.onDestroy();
        VideoPlayerContrller video = ReflectionHelpers.getStaticField(VideoPlayerContrller.class, "mMusicPlayerContrller");
        if (video != null) video.onDestroy();
        ReflectionHelpers.setStaticField(RxBus.class, "instance", null);
        ReflectionHelpers.setStaticField(PlayerView.class, "time", 0);
        ReflectionHelpers.setStaticField(SoundPlayer.class, "instance", null);
    }

    static PlayerView player(MainActivity main) {
        return main.findViewById(R.id.player_view);
    }

    /** Plays album[pos] as the tab screens do, and waits until the track is ready. */
    static void play(MainActivity main, Album album, int pos) throws Exception {
        MusicManager.getInstance().getListener().playMusic(album, pos);
        AppHost.waitFor(() -> exo(main).O000000o() == 3, 10000);
        frames(main, 500);
    }

    static Album album(MainActivity main, int type, String name) {
        return MusicStore.getAlbumByName(main, type, name);
    }

    /** A user's tap; the app drops taps closer than 400 ms, so the last one is forgotten first. */
    static void tap(View view) {
        ReflectionHelpers.setStaticField(CommonUtils.class, "lastClickTime", 0L);
        view.performClick();
        AppHost.idle();
    }

    /** Taps the view and gives what it opened; what opened before is passed over. */
    static Intent opened(MainActivity main, View view) {
        while (shadowOf(main).getNextStartedActivity() != null) {
            continue;
        }
        tap(view);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Runs the clock in 20 ms frames, drawing the screen so scrolls and animations move on. */
    static void frames(MainActivity main, long millis) {
        View screen = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        Object attachInfo = ReflectionHelpers.getField(screen, "mAttachInfo");
        for (long t = 0; t < millis; t += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            screen.draw(canvas);
        }
    }

    /** Runs the clock to 300 ms before the end of the track. */
    static void nearEnd(Context context) {
        ShadowLooper.idleMainLooper(exo(context).O0000OOo() - exo(context).O0000Oo0() - 300, TimeUnit.MILLISECONDS);
    }

    static SimpleExoPlayer exo(Context context) {
        return ReflectionHelpers.getField(MusicPlayerContrller.getInstance(context), "mPlayer");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int image(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Makes the app's server call and waits for what it succeeds with. */
    static <T> T answer(Consumer<GenericCallback<T>> call) throws Exception {
        AtomicReference<T> value = new AtomicReference<>();
        call.accept(new GenericCallback<T>() {
            @Override
            public void onSucceed(T data) {
                value.set(data);
            }

            @Override
            public void onFailed(Throwable throwable) {
            }
        });
        return AppHost.waitFor(value::get, 10000);
    }

    /** Registers a new account on the server and keeps it as the app's logged-in user. */
    static void logIn(Context context, String email) throws Exception {
        LoginSignRes reply = answer(callback -> UserApi.emailRegister(context, email, "Ann", "secret1", callback));
        UserStore.saveUser(context, new UserModel(reply.userInfo));
    }

    /** What the server's statistics hold for this device's user. */
    static UserSumInfoRes statistics(MainActivity main) throws Exception {
        return answer(callback -> UserApi.getUserSumInfo(main, callback));
    }
}
