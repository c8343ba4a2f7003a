/*
 * Hosts the app's main screen: five tab fragments in one container, a music player view that
 * switches between a small bar and a full-screen form, and a pager of background videos. onCreate
 * builds the views, fetches the music catalog, registers for network changes and subscribes to bus
 * events that drive the player and refresh fragments. onResume and onPause attach and detach the
 * layout and network listeners and restart background video as needed. A successful catalog fetch
 * stores each section, starts the music service, posts event 3 and removes the network listener;
 * until then each network change fetches again. The fragment instances are static, so every
 * instance of this activity in the process reuses them.
 */
package com.talsavel.calm.ui.home;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.talsavel.calm.R;
import com.talsavel.calm.RelaxApplication;
import com.talsavel.calm.bean.AllMusicsModel;
import com.talsavel.calm.bean.DataMonitor;
import com.talsavel.calm.bean.SpecialTab;
import com.talsavel.calm.data.MusicStore;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.event.BusEvent;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.http.base.GenericCallback;
import com.talsavel.calm.manager.ActivityStack;
import com.talsavel.calm.manager.PopManager;
import com.talsavel.calm.manager.UpdateManager;
import com.talsavel.calm.network.UserApi;
import com.talsavel.calm.receiver.AlarmClockRingBroadcast;
import com.talsavel.calm.receiver.NetStateChangeReceiver;
import com.talsavel.calm.service.MusicService;
import com.talsavel.calm.ui.activity.foreign.ForeignLoginActivity;
import com.talsavel.calm.ui.activity.inland.InlandLoginActivity;
import com.talsavel.calm.ui.base.BaseFragment;
import com.talsavel.calm.ui.meditate.MeditateFragment;
import com.talsavel.calm.ui.more.MoreFragment;
import com.talsavel.calm.ui.music.MusicFragment;
import com.talsavel.calm.ui.sleep.SleepFragment;
import com.talsavel.calm.util.AccountUtil;
import com.talsavel.calm.util.AlarmNotifier;
import com.talsavel.calm.util.AnalyticsUtil;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.util.FileUtil;
import com.talsavel.calm.util.LoginUtil;
import com.talsavel.calm.util.MobclickAgent;
import com.talsavel.calm.util.NetworkChangeListener;
import com.talsavel.calm.util.NetworkUtil;
import com.talsavel.calm.util.ValueCallback;
import com.talsavel.calm.widget.BaseDialog;
import com.talsavel.calm.widget.NoAnimationViewPager;
import com.talsavel.calm.widget.PlayerView;
import com.talsavel.calm.widget.adapter.BackgroudVideoAdapter;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;
import com.jayfeng.lesscode.core.LogLess;
import com.jayfeng.lesscode.core.NetworkLess;
import com.relax.init.AppInitializer;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.ArrayList;
import java.util.List;

import me.majiajie.pagerbottomtabstrip.PageNavigationView;
import me.majiajie.pagerbottomtabstrip.item.BaseTabItem;
import me.majiajie.pagerbottomtabstrip.listener.OnTabItemSelectedListener;

import rx.Subscription;

public class MainActivity extends FragmentActivity implements ViewTreeObserver.OnGlobalLayoutListener, NetworkChangeListener, ValueCallback {
    //底部导航条
    private PageNavigationView tabBar;
    private FrameLayout container;
    private FrameLayout playerWrap;
    private PlayerView playerView;
    private BaseDialog dialog;
    private BackgroudVideoAdapter videoAdapter;
    private List<String> videoPaths;
    private RelativeLayout rootLayout;
    private NoAnimationViewPager videoPager;
    /**
     * The list order defines the tab index used by showFragment and reportTabClick: 0 ambiance, 1
     * sleep, 2 meditate, 3 music, 4 more. Being static, it is built once per process and survives
     * activity recreation.
     */
    private static List<Fragment> fragments = new ArrayList<>();
    private static Fragment ambianceFragment = new AmbianceFragment();
    private static Fragment sleepFragment = new SleepFragment();
    private static Fragment meditateFragment = new MeditateFragment();
    private static Fragment musicFragment = new MusicFragment();
    private static Fragment moreFragment = new MoreFragment();
    /**
     * Self reference used inside callbacks and lambdas; it must be set before initViews runs,
     * because initViews passes it to the video controller and preferences.
     */
    private MainActivity activity;
    /**
     * Holds whether a navigation bar is present. onGlobalLayout compares against it to notice a
     * change.
     */
    private boolean hasNavigationBar;//是否有虚拟导航键
    /**
     * Set to true once storage permission is known to be granted; onResume reloads the videos
     * while it is still false.
     */
    private boolean isBackgroundVideoShown = false;//是否请求过背景视频
    private Subscription subscription;
    /**
     * Updated only by bus event 17 and read by onKeyDown to decide whether the back key closes a
     * popup.
     */
    private boolean isPopupShown = false;

    static {
        // Insertion order here must match the tab order built in initViews.
        fragments.add(ambianceFragment);
        fragments.add(sleepFragment);
        fragments.add(meditateFragment);
        fragments.add(musicFragment);
        fragments.add(moreFragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // add the Activity into activity lists
        RelaxApplication.getInstance().addActivity(this);
        ActivityStack.push(this);
        CommonUtils.initScreenMetrics(this);
        // Assigned before initViews because initViews and the callbacks it registers read this
        // field.
        activity = this;
        initViews();
        loadMusicData();
        AccountUtil.refreshSubscriptionStatus(this);
        if (AccountUtil.isDomestic())
            initSettings();
        AppInitializer.init(MainActivity.this);
        // Runs after loadMusicData has started, so the dialog appears only when offline and no
        // catalog has been stored before.
        checkNetwork();
        // Only registers the receiver; this activity joins its listeners in onResume and leaves
        // them in onPause.
        NetStateChangeReceiver.register(this);
        // Codes 10 and 12 refresh subscription status, 11 closes the player, 2 reloads the
        // fragments' blurred backgrounds, 21 to 23 step or toggle playback, 24 likes the current
        // item, and 17 sets the popup flag. Any other code is ignored. The subscription is
        // released in onDestroy.
        subscription = RxBus.getInstance().observeOfType(BusEvent.class).subscribe(busEvent -> {
            switch (busEvent.code) {
                case 10:
                case 12:
                    AccountUtil.refreshSubscriptionStatus(activity);
                    break;
                case 11://关闭播放器
                    playerView.dismiss();
                    break;
                case 2://重置fragment
                    refreshFragments();
                    break;
                case 23://播放或暂停
                    playerView.playOrPauseMusic();
                    break;
                case 21://下一首
                    playerView.nextMusic();
                    break;
                case 22://上一首
                    playerView.preMusic();
                    break;
                case 24:
                    // The login screen class depends on the domestic flag; the like is sent only
                    // when this call returns false.
                    if (!LoginUtil.startLoginIfNeeded(activity, AccountUtil.isDomestic() ? InlandLoginActivity.class.getName() : ForeignLoginActivity.class.getName())) {
                        playerView.notifyLike();

                    }
                    break;
                case 17:
                    // Event 17 must carry a Boolean in data, otherwise the cast or unboxing throws
                    // inside the subscriber.
                    isPopupShown = (boolean) busEvent.data;
                    break;
            }
        });


    }

    private void initViews() {
        //判断是否有下面虚拟键
        hasNavigationBar = CommonUtils.hasNavigationBar(this);
        rootLayout = findViewById(R.id.rl_root);
        tabBar = findViewById(R.id.tab);
        //自定义Item设置
        tabBar.custom().addItem(createTab(R.mipmap.home_hover, R.mipmap.home_normal, getString(R.string.tab_a), 0))//添加一个正常Tab
                .addItem(createTab(R.mipmap.sleep_hover, R.mipmap.sleep_normal, getString(R.string.tab_b), 1))
                .addItem(createTab(R.mipmap.meditate_hover, R.mipmap.meditate_normal, getString(R.string.tab_c), 2))
                .addItem(createTab(R.mipmap.music_hover, R.mipmap.music_normal, getString(R.string.tab_d), 3))
                .addItem(createTab(R.mipmap.more_hover, R.mipmap.more_normal, getString(R.string.tab_e), 4))
                .build()
                //事件监听
                .addTabItemSelectedListener(tabListener);
        // All five fragments are added first; showFragment(0) then hides every one except the
        // first.
        addFragments();
        showFragment(0);
        //设置背景音音量
        VideoPlayerContrller.getInstance(activity).setVolume(PrefsHelper.getFansInt(activity, "bacgroud_volume", 25));
        container = findViewById(R.id.container);
        playerWrap = findViewById(R.id.player_wrap);
        playerView = findViewById(R.id.player_view);
        // The tab bar slides away while the big player is shown and slides back when the player
        // shrinks or is dismissed.
        playerView.setOnPlayerShowListener(new PlayerView.OnPlayerShowListener() {
            @Override
            public void onShowBigPlayer() {
                hidePlayerBar();
            }

            @Override
            public void onShowSmallPlayer() {
                showPlayerBar();
            }

            @Override
            public void onDismiss() {
                showPlayerBar();
            }
        });
        requestStoragePermission();
    }

    private void requestStoragePermission() {

        // videoPager is looked up here, so loadVideosIfPermitted, which onResume may schedule,
        // depends on this method having run.
        videoPager = findViewById(R.id.rv_video);
        RxPermissions permission = new RxPermissions(this);
        // The grant result is passed straight to loadBackgroundVideos; a denial leaves
        // isBackgroundVideoShown false, so onResume tries again with its own permission check.
        permission.request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(granted -> loadBackgroundVideos(granted));
    }

    private void loadBackgroundVideos(Boolean granted) {
        if (granted) {
            isBackgroundVideoShown = true;
            //扫描SDCard背景图 背景视频
            videoPaths = DataMonitor.copyAssetVideos(activity);
            // With no video paths no adapter is created and videoAdapter stays as it was.
            if (videoPaths.isEmpty()) return;
            videoAdapter = new BackgroudVideoAdapter(activity, videoPaths, videoPager);
            videoPager.setAdapter(videoAdapter);
            videoPager.setCurrentItem(100);
        }
    }

    private void checkNetwork() {
        // Both conditions must hold: with a stored catalog the app keeps working offline without a
        // prompt.
        if (!NetworkLess.$online() && MusicStore.getAllMusics(activity) == null) {
            showNetworkDialog();
        }
    }

    /**
     * 没有网络的对话框
     */
    public void showNetworkDialog() {
        // Kept in a field so onNetworkChanged can dismiss it; the left button only closes it and
        // the right one opens system settings.
        dialog = new BaseDialog(activity);
        dialog.setTitleText(getResources().getString(R.string.prompt));
        dialog.setContentText(getResources().getString(R.string.please_check_network_connection));
        dialog.setLeftButton(getResources().getString(R.string.cancel), this::onDialogCancel);
        dialog.setRightButton(getResources().getString(R.string.go), this::openNetworkSettings);
        dialog.show();
    }

    private void onDialogCancel(View view) {
        dialog.dismiss();
    }

    private void openNetworkSettings(View view) {
        // ACTION_SETTINGS opens the top-level system settings screen, not a network-specific page.
        activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        dialog.dismiss();
    }

    /**
     * 菜单选择事件
     */
    private OnTabItemSelectedListener tabListener = new OnTabItemSelectedListener() {
        @Override
        public void onSelected(int index, int old) {
            // Records the analytics event first, then switches the visible fragment; onRepeat does
            // nothing, so tapping the current tab keeps its state.
            reportTabClick(index);
            showFragment(index);
        }

        @Override
        public void onRepeat(int index) {

        }
    };

    /**
     * 创建Tab
     */
    private BaseTabItem createTab(int hover, int normal, String text, int id) {
        // initialize receives normal before hover, the reverse of this method's parameter order;
        // the label is gray when unselected and white when selected.
        SpecialTab mainTab = new SpecialTab(this);
        mainTab.initialize(normal, hover, text);
        mainTab.setTextDefaultColor(Color.GRAY);
        mainTab.setTextCheckedColor(Color.WHITE);
        return mainTab;
    }

    /**
     * 添加FRgament
     */
    private void addFragments() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int j = 0; j < fragments.size(); j++) {
            Fragment fragment = fragments.get(j);
            // Each fragment is tagged with its class's toString, for example "class " followed by
            // the fully qualified class name.
            ft.add(R.id.container, fragment, fragment.getClass().toString());
        }
        ft.commit();
    }

    private void showFragment(int index) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Each popBackStack call queues one pop, so a screen pushed with pushFragment is cleared
        // before the tab switch is shown.
        int count = fm.getBackStackEntryCount();
        for (int j = 0; j < count; j++) {
            fm.popBackStack();
        }
        // Exactly one fragment is shown when index is 0 to 4; any other index hides all five.
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (index != i) {
                ft.hide(fragment);
            } else {
                ft.show(fragment);
            }
        }
        ft.commit();
    }


    /**
     * 跳转指定界面
     *
     * @param fragment
     */
    public void pushFragment(BaseFragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace removes every fragment now in the container, the tab fragments included, and
        // adds this one tagged "content". The back stack entry lets a pop restore them.
        ft.replace(R.id.container, fragment, "content");
        ft.addToBackStack(null);
        // Allowing state loss lets the call succeed after the state has been saved, at the cost of
        // the transaction being dropped on restore.
        ft.commitAllowingStateLoss();
    }

    /**
     * 监听回退键
     */
    @Override
    public void onBackPressed() {
        // Back is handled in priority order: collapse the big player, then pop a pushed screen,
        // then the double-press exit check.
        if (playerView.isShowBigPlayer()) {
            playerView.scrollToSmallPlayerView();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            CommonUtils.exitOnDoubleBack(this);
        }
    }

    public void showPlayerBar() {
        tabBar.setVisibility(View.VISIBLE);
        // The bar is made visible first and then slides up from 52dp below its place to its
        // position over 200 ms.
        TranslateAnimation animation = new TranslateAnimation(0f, 0f, CommonUtils.dp2px(52f), 0f);
        animation.setDuration(200);
        tabBar.startAnimation(animation);
    }

    public void hidePlayerBar() {
        // Slides the bar down 52dp over 200 ms; it becomes GONE only when the animation ends, so
        // it stays visible while it moves.
        TranslateAnimation animation = new TranslateAnimation(0f, 0f, 0f, CommonUtils.dp2px(52f));
        animation.setDuration(200);
        tabBar.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tabBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * 刷新fragment数据
     */
    private void refreshFragments() {
        ((SleepFragment) sleepFragment).loadBlurBackground();
        ((MeditateFragment) meditateFragment).loadBlurBackground();
        ((MusicFragment) musicFragment).loadBlurBackground();
        ((MoreFragment) moreFragment).loadBlurBackground();
    }

    @Override
    protected void onDestroy() {
        // Teardown releases the receiver, bus subscription and player, clears first-launch caches,
        // finishes every stacked activity and stops the music service.
        super.onDestroy();
        NetStateChangeReceiver.unregister(this);
        if (null != subscription) {
            subscription.unsubscribe();
        }
        playerView.onDestroy();
        // Deletes only while the first-launch flag is still true; see clearFirstLaunchCache.
        clearFirstLaunchCache();
        ActivityStack.finishAll();
        activity.stopService(new Intent(activity, MusicService.class));
    }

    //加载音乐数据
    private void loadMusicData() {
        // Called from onCreate and again on every network change until a successful fetch removes
        // the listener.
        UserApi.getAllMusics(activity, new GenericCallback() {
            @Override
            public void onSucceed(Object o) {
                handleModel((AllMusicsModel) o);
            }

            @Override
            public void onFailed(Throwable throwable) {
                // Even on failure the service starts and event 3 is posted, so listeners continue
                // with whatever catalog is already stored.
                startMusicService();
                RxBus.getInstance().post(new BusEvent(3));
            }

            public void handleModel(AllMusicsModel model) {
                // Only a non-null model with State 1 is stored; anything else does nothing here,
                // so the network listener stays and the next network change retries.
                if (null != model && model.State == 1) {
                    MusicStore.saveAllMusics(activity, model);
                    MusicStore.saveSleepForums(activity, model);
                    MusicStore.saveMeditateForums(activity, model);//冥想
                    MusicStore.saveMusicForums(activity, model);//音乐
                    MusicStore.saveChildCourseForums(activity, model);//儿童
                    MusicStore.saveMasterCourseForums(activity, model);//名师课程
                    MusicStore.saveBodyRelaxForums(activity, model);//身体放松
                    // Favourites are rebuilt from the catalog for a logged-in user; otherwise they
                    // are replaced with an empty list.
                    if (UserStore.isLoggedIn(activity))
                        MusicStore.buildCollectAlbums(activity, model);// 我的收藏
                    else
                        MusicStore.saveCollectAlbums(activity, new ArrayList<>());//清空我的收藏数据
                    startMusicService();
                    //通知数据已经加载完毕
                    RxBus.getInstance().post(new BusEvent(3));
                    // Stops refetching on later network changes, though onResume adds the listener
                    // back.
                    NetStateChangeReceiver.removeListener(MainActivity.this);
                    // The notification settings prompt appears at most once: the isShowNotify flag
                    // is saved before the screen is opened and is checked first.
                    if (NetworkLess.$online() && !AlarmNotifier.canPostNotifications(activity)) {
                        if (!PrefsHelper.getRelaxBoolean(activity, "isShowNotify", false)) {
                            PrefsHelper.saveRelaxBoolean(activity, "isShowNotify", true);
                            CommonUtils.showNotificationSettings(activity);
                        }
                    }
                }
            }
        });
    }

    /**
     * Delegates to the player view; the id is whatever the player currently holds.
     */
    public int getCurrentMusicId() {
        return playerView.getMusicId();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogLess.$d("BackgroudVideoAdapter-->onResume");
        //设置当前Activity
        ActivityStack.setCurrentActivity(this);
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);
        // Paired with removeListener in onPause, so network changes are handled only while the
        // activity is resumed.
        NetStateChangeReceiver.addListener(this);
        LogLess.$d("BackgroudVideoAdapter-rl_root->" + rootLayout);
        LogLess.$d("BackgroudVideoAdapter-rl_root.getChildCount->" + rootLayout.getChildCount());
        // The global layout listener is attached on every resume and removed in onPause.
        if (null != rootLayout)
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        VideoPlayerContrller.PlayStatus playStatus = VideoPlayerContrller.getInstance(this).getPlayStatus();
        LogLess.$d("BackgroudVideoAdapter-PlayStatus->" + playStatus);
        LogLess.$d("BackgroudVideoAdapter-isShowBackgroud->" + isBackgroundVideoShown);
        // Videos are loaded again when the controller reports Stoped or none have been loaded yet;
        // otherwise the adapter resumes the current video.
        if (playStatus == VideoPlayerContrller.PlayStatus.Stoped || !isBackgroundVideoShown) {
            scheduleVideoLoad();
        } else {
            videoAdapter.showPlayVideo();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        NetStateChangeReceiver.removeListener(this);
        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
        // Leaving the screen sends the alarm receiver a stop flag of 0, the counterpart of the 1
        // sent from onValue.
        Intent intent = new Intent(this, AlarmClockRingBroadcast.class);
        intent.putExtra("alarm_clock_start_stop", 0);
        sendBroadcast(intent);
    }

    private void initSettings() {
        UpdateManager manager = new UpdateManager(this);
        manager.checkUpdate(false);
    }

    @Override
    public void onGlobalLayout() {
        // Runs only while the small player is shown: a change in navigation bar presence moves the
        // small player back into place and becomes the new baseline. A change that happens while
        // the big player is shown is noticed on a later layout pass.
        if (playerView.isShowSmallPlayer()) {
            boolean hasNavigationBar = CommonUtils.hasNavigationBar(this);
            if (hasNavigationBar != this.hasNavigationBar) {
                playerView.scrollToSmallPlayerView();
                this.hasNavigationBar = hasNavigationBar;
            }
        }
    }

    public int getPlayerShowType() {
        return playerView.getShowType();
    }

    @Override
    public void onNetworkChanged(NetworkUtil.NetworkType networkType) {
        // Any open no-network dialog is closed before the catalog is fetched again.
        if (null != dialog)
            dialog.dismiss();
        loadMusicData();
    }

    @Override
    public void onNetworkUnavailable() {

    }

    /*
     底部导航栏点击统计
     */
    private void reportTabClick(int position) {
        // Maps the tab index to its analytics event name; indexes outside 0 to 4 send nothing.
        switch (position) {
            case 0:
                AnalyticsUtil.trackEvent(activity, "BUTTON_HOME");
                break;
            case 1:
                AnalyticsUtil.trackEvent(activity, "BUTTON_SLEEP");
                break;
            case 2:
                AnalyticsUtil.trackEvent(activity, "BUTTON_MEDITATE");
                break;
            case 3:
                AnalyticsUtil.trackEvent(activity, "BUTTON_MUSIC");
                break;
            case 4:
                AnalyticsUtil.trackEvent(activity, "BUTTON_MORE");
                break;
        }
    }

    @Override
    public void onValue(int value) {
        //       暂停播放器
        playerView.pause();
        //       发送闹铃广播
        Intent intent = new Intent(this, AlarmClockRingBroadcast.class);
        intent.putExtra("alarm_clock_start_stop_id", value);
        intent.putExtra("alarm_clock_start_stop", 1);
        sendBroadcast(intent);


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a popup is shown, back clears the flag and closes the popup through PopManager;
        // returning true consumes the key so onBackPressed does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK && isPopupShown) {
            isPopupShown = false;
            PopManager.getInstance();
            PopManager.getDismissListener().dismissPop();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * 清除首次启动的缓存
     */
    private void clearFirstLaunchCache() {
        // The flag defaults to true, so the first destroy deletes the cached video image and the
        // video and clock directories. An exception skips saving false, so a later destroy tries
        // again.
        if (PrefsHelper.getRelaxBoolean(this, "is_first_lancher", true)) {
            try {
                if (videoAdapter != null) videoAdapter.deleteImage();
                FileUtil.deleteDirectory(FileUtil.appDir + "/video");
                FileUtil.deleteDirectory(FileUtil.appDir + "/clock");
                PrefsHelper.saveRelaxBoolean(this, "is_first_lancher", false);
            } catch (Exception e) {

            }
        }
    }

    private void scheduleVideoLoad() {
        // Waits 200 ms on the current thread's looper before checking permission and loading
        // videos.
        new Handler().postDelayed(this::loadVideosIfPermitted, 200);
    }

    private void loadVideosIfPermitted() {
        // Unlike requestStoragePermission, this only checks the current grant and never prompts,
        // so a denied permission leaves the background empty.
        if (CommonUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            isBackgroundVideoShown = true;
            videoPaths = DataMonitor.copyAssetVideos(activity);
            if (videoPaths.isEmpty()) return;
            videoAdapter = new BackgroudVideoAdapter(activity, videoPaths, videoPager);
            videoPager.setAdapter(videoAdapter);
            videoPager.setCurrentItem(100);
        }
    }

    private void startMusicService() {
        // The service is started only on Android 7.0 (API 24) and above; on older versions this
        // call does nothing.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            startService(new Intent(activity, MusicService.class));
    }
}
