/*
 * Runs a started service that keeps one custom-layout media notification and turns in-app
 * broadcasts into player events. onCreate fills the layout from stored recommendations, schedules
 * the first build, then registers actionReceiver for serviceAction. The receiver reads an integer
 * action code from each intent, either forwarding a numbered event on RxBus or editing the shared
 * remoteViews and re-posting the notification under notificationId. Every update mutates the same
 * RemoteViews and reuses the Notification built once by postNotification; refreshLikeState and
 * updateProgress skip the re-post until that build has run.
 */
package com.talsavel.calm.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.talsavel.calm.R;
import com.talsavel.calm.data.MusicStore;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.bean.Album;
import com.talsavel.calm.bean.AllMusicsModel;
import com.talsavel.calm.bean.RecommendMusic;
import com.talsavel.calm.manager.MusicNotifyActionManager;
import com.talsavel.calm.ui.activity.MusicCancelActivity;
import com.talsavel.calm.ui.activity.MusicNotifyActivity;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.widget.exoplayer.MusicPlayerContrller;

import java.util.List;

public class MusicService extends Service {

    // 服务action与广播action
    public static String serviceAction = "to_service";
    // Notification通知中的Action
    public static String actionExtraKey = "key_usr_action";
    // 服务当前进度
    public static String progressExtraKey = "MUSIC_PROGRESSBAR";
    // 当前专辑
    public static String albumExtraKey = "MUSIC_ALBUM";
    /**
     * Serves as the id for every notify and cancel call, and as the request code of the two
     * activity PendingIntents built in showNotification.
     */
    private int notificationId = 99;
    private Context appContext;
    /**
     * One RemoteViews instance is shared by all updates; each setter records an action on it, and
     * each re-post sends the whole accumulated set.
     */
    private RemoteViews remoteViews;
    /**
     * Null until the delayed postNotification runs; afterwards every re-post reuses it,
     * overwriting its views and flags in place.
     */
    private Notification notification;
    /**
     * Every reader uses only musics.get(0), so the album must hold at least one music.
     */
    private Album currentAlbum;
    private String logTag = "MusicServiceLog";

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // 显示通知栏
        showNotification();

        // 注册广播
        IntentFilter intentFilter = new IntentFilter();
        // Only intents whose action equals serviceAction reach actionReceiver; the action code
        // itself travels as an int extra under actionExtraKey.
        intentFilter.addAction(serviceAction);
        // From API 33 a dynamically registered receiver must state its export mode;
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out, while older versions take the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, intentFilter);
        }
    }

    /**
     * 显示通知栏
     */
    private void showNotification() {
        /*Chanel和只使用8.0以上版本*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService
                    (NOTIFICATION_SERVICE);
            String name = appContext.getResources().getString(R.string.app_name);
            String description = appContext.getResources().getString(R.string.app_name);
            NotificationChannel channel;
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The package name is the channel id, and the builder below passes the same string,
            // which links the notification to this channel on API 26 and up. IMPORTANCE_LOW posts
            // without sound.
            channel = new NotificationChannel(appContext.getPackageName(), name, importance);
            channel.setDescription(description);
            channel.setLightColor(getResources().getColor(R.color.colorAccent));
            channel.setVibrationPattern(new long[]{
                    0
            });
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, appContext.getPackageName());
        // Separate layouts for API 26+ and older devices; both must define every view id set
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            remoteViews = new RemoteViews(appContext.getPackageName(), R.layout.music_notification_8);
        } else {
            remoteViews = new RemoteViews(appContext.getPackageName(), R.layout.music_notification_7);
        }
        // 默认相关设置
        AllMusicsModel allMusicsModel = MusicStore.getAllMusics(appContext);
        // Defaults come from the stored recommendation list: only a list of exactly two entries is
        // used, taking the first as the album. A null model, a null list, or any other size, such
        // as one or three entries, gets the generic title, an empty description and the unliked
        // icon.
        if (allMusicsModel != null) {
            List<RecommendMusic> recommendMusics = allMusicsModel.recommendMusics;
            if (recommendMusics != null && recommendMusics.size() == 2) {
                currentAlbum = MusicStore.albumFromRecommend(recommendMusics.get(0));
                remoteViews.setTextViewText(R.id.notification_title, currentAlbum.musics.get(0).name);
                remoteViews.setTextViewText(R.id.notification_des, currentAlbum.musics.get(0).desctription);

                // A non-null collected album for the first music's id means it is liked, so the
                // filled icon is chosen.
                if (MusicStore.getCollectedAlbumByMusicId(appContext, currentAlbum.musics.get(0).id) != null) {
                    remoteViews.setImageViewResource(R.id.iv_like, R.mipmap.ic_notify_like);
                } else {
                    remoteViews.setImageViewResource(R.id.iv_like, R.mipmap.ic_notify_unlike);
                }

                // preload() fetches the cover without a view target; the listener writes the
                // bitmap into remoteViews but does not post, so the picture appears only if it
                // lands before the delayed build, or else at the next re-post. Returning false in
                // both callbacks leaves Glide's normal handling in place.
                Glide.with(appContext)
                        .asBitmap()
                        .load(currentAlbum.musics.get(0).coverImg)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target,
                                                        boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                                           DataSource dataSource, boolean isFirstResource) {
                                remoteViews.setImageViewBitmap(R.id.iv_pic, resource);
                                return false;
                            }
                        })
                        .preload();
            } else {
                remoteViews.setTextViewText(R.id.notification_title,
                        getResources().getString(R.string.tab_d));
                remoteViews.setTextViewText(R.id.notification_des,
                        "");
                remoteViews.setImageViewResource(R.id.iv_like, R.mipmap.ic_notify_unlike);
            }
        } else {
            remoteViews.setTextViewText(R.id.notification_title,
                    getResources().getString(R.string.tab_d));
            remoteViews.setTextViewText(R.id.notification_des,
                    "");
            remoteViews.setImageViewResource(R.id.iv_like, R.mipmap.ic_notify_unlike);
        }

        // Each button gets its own broadcast to MusicNotifyActionManager carrying its view id.
        remoteViews.setOnClickPendingIntent(R.id.play_pause,
                createActionIntent(appContext, R.id.play_pause));
        remoteViews.setOnClickPendingIntent(R.id.prev_song,
                createActionIntent(appContext, R.id.prev_song));
        remoteViews.setOnClickPendingIntent(R.id.next_song,
                createActionIntent(appContext, R.id.next_song));
        remoteViews.setOnClickPendingIntent(R.id.iv_like,
                createActionIntent(appContext, R.id.iv_like));
        remoteViews.setOnClickPendingIntent(R.id.iv_delet,
                createActionIntent(appContext, R.id.iv_delet));

        // 默认显示暂停按键
        remoteViews.setImageViewResource(R.id.play_pause, R.mipmap.ic_notify_pasue);

        // 通知栏点击的事件
        Intent mainIntent = new Intent(appContext, MusicNotifyActivity.class);
        // A tap on the body opens MusicNotifyActivity and dismissal opens MusicCancelActivity.
        // Both use notificationId as request code, but their target classes differ, so
        // FLAG_CANCEL_CURRENT on one does not replace the other.
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, notificationId, mainIntent, PendingIntent
                .FLAG_CANCEL_CURRENT);

        Intent cancelIntent = new Intent(appContext, MusicCancelActivity.class);
        PendingIntent cancelPendingIntent = PendingIntent.getActivity(appContext, notificationId, cancelIntent,
                PendingIntent
                        .FLAG_CANCEL_CURRENT);

        // setOngoing(false) lets the user dismiss this build, which fires the delete intent; later
        // re-posts overwrite the flags with FLAG_ONGOING_EVENT. PRIORITY_HIGH only matters below
        // API 26, where no channel sets the importance.
        builder.setContent(remoteViews).setWhen(System.currentTimeMillis()).setOngoing(false).setDeleteIntent
                (cancelPendingIntent).setContentIntent(pendingIntent).setVisibility(NotificationCompat
                .VISIBILITY_PUBLIC).setDefaults(NotificationCompat.DEFAULT_LIGHTS).setSmallIcon(R.mipmap
                .ic_launcher).setPriority
                (NotificationCompat.PRIORITY_HIGH).setLargeIcon
                (BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));

        Handler handler = new Handler();
        // The build runs 600 ms later on this thread's looper. The notification field stays null
        // until then; an update before it changes only remoteViews, which that build takes.
        handler.postDelayed(() -> postNotification(builder), 600);
    }

    private void postNotification(NotificationCompat.Builder builder) {
        // The built Notification is kept for later re-posts. The notify followed at once by cancel
        // leaves nothing on screen; it appears when a later update calls notify with the same id.
        notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);
        notificationManager.cancel(notificationId);
    }

    private PendingIntent createActionIntent(Context context, int id) {
        Intent intent = new Intent();
        intent.setClass(context, MusicNotifyActionManager.class);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        // PendingIntent matching compares an intent's data but not its extras, so putting the view
        // id in the data keeps each button's intent distinct. With the shared request code 0 and
        // FLAG_CANCEL_CURRENT, identical data would cancel the previous button's PendingIntent.
        intent.setData(Uri.parse(id + ""));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 进度条的更新用广播
            if (serviceAction.equals(action)) {
                // A missing extra yields -1, which matches no case and is ignored. Codes 0, 1, 2
                // and 6 go to RxBus after a fast-click check; 3, 4 and 5 edit the notification; 7
                // removes it.
                int usrAction = intent.getIntExtra(actionExtraKey, -1);
                switch (usrAction) {
                    case 0:
                        // 上一曲
                        Log.d("ACTION_MUSIC", "action_prev");
                        // Here the log line runs before the check, so suppressed taps are still
                        // logged; in cases 1 and 2 the check comes first, and a repeat returns
                        // without posting.
                        if (CommonUtils.isFastClick()) return;
                        // The numbers 22, 23, 21, 24 and 11 in this switch are event values read
                        // by RxBus subscribers.
                        RxBus.getInstance().post(22);
                        break;
                    case 1:
                        if (CommonUtils.isFastClick()) return;
                        // 播放和暂停
                        Log.d("ACTION_MUSIC", "action_play_pause");
                        RxBus.getInstance().post(23);
                        break;
                    case 2:
                        // 下一曲
                        if (CommonUtils.isFastClick()) return;
                        Log.d("ACTION_MUSIC", "action_next");
                        RxBus.getInstance().post(21);
                        break;
                    case 3:
                        // 更新通知栏音频相关信息
                        currentAlbum = (Album) intent.getSerializableExtra(albumExtraKey);
                        if (currentAlbum != null) {
                            updateNotificationContent();
                        }
                        break;
                    case 5:
                        // 更新通知栏收藏状态
                        refreshLikeState();
                        break;
                    case 6:
                        if (CommonUtils.isFastClick()) return;
                        RxBus.getInstance().post(24);
                        break;
                    case 7:
                        // 取消通知消息
                        cancelNotification();
                        // Event 11 is posted after the cancel, so subscribers run once the
                        // notification is already gone.
                        RxBus.getInstance().post(11);
                        break;
                    case 4:
                        // 进度
                        int progress = intent.getIntExtra(progressExtraKey, 0);
                        updateProgress(progress);

                        break;
                }
            }
        }
    };

    private void refreshLikeState() {
        if (currentAlbum != null) {
            // Liked state is looked up again in MusicStore on every call, since it can change
            // outside this service.
            if (MusicStore.getCollectedAlbumByMusicId(appContext, currentAlbum.musics.get(0).id) != null) {
                remoteViews.setImageViewResource(R.id.iv_like, R.mipmap.ic_notify_like);
            } else {
                remoteViews.setImageViewResource(R.id.iv_like, R.mipmap.ic_notify_unlike);
            }
        } else {
            remoteViews.setImageViewResource(R.id.iv_like, R.mipmap.ic_notify_unlike);
        }

        if (notification == null) {
            // Before the first build the icon change stays only in remoteViews.
            return;
        }
        // Both the collapsed and expanded views point at the same RemoteViews, so one layout shows
        // at both sizes. Assigning flags replaces all earlier flags with FLAG_ONGOING_EVENT,
        // marking the notification ongoing from the first re-post on.
        notification.contentView = remoteViews;
        notification.bigContentView = remoteViews;
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, notification);
    }

    /**
     * 更新音频信息
     */
    private void updateNotificationContent() {

        if (currentAlbum != null) {
            // Title, description, liked state and picture all come from the first music of the
            // album.
            remoteViews.setTextViewText(R.id.notification_title, currentAlbum.musics.get(0).name);
            remoteViews.setTextViewText(R.id.notification_des, currentAlbum.musics.get(0).desctription);
            if (MusicStore.getCollectedAlbumByMusicId(appContext, currentAlbum.musics.get(0).id) != null) {
                remoteViews.setImageViewResource(R.id.iv_like, R.mipmap.ic_notify_like);
            } else {
                remoteViews.setImageViewResource(R.id.iv_like, R.mipmap.ic_notify_unlike);
            }
            // Unlike showNotification, this loads backgroundImg rather than coverImg into iv_pic.
            // The bitmap lands in remoteViews and is sent only if it arrives before
            // pushNotification runs; otherwise it waits for the next re-post.
            Glide.with(appContext)
                    .asBitmap()
                    .load(currentAlbum.musics.get(0).backgroundImg)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target,
                                                    boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                                       DataSource dataSource, boolean isFirstResource) {
                            remoteViews.setImageViewBitmap(R.id.iv_pic, resource);
                            return false;
                        }
                    })
                    .preload();
        } else {
            remoteViews.setTextViewText(R.id.notification_title,
                    getResources().getString(R.string.tab_d));
            remoteViews.setTextViewText(R.id.notification_des,
                    "");
            remoteViews.setImageViewResource(R.id.iv_like, R.mipmap.ic_notify_unlike);
        }

        // 按播放状态切换按键图标
        if (MusicPlayerContrller.getInstance(appContext).isPlaying()) {
            remoteViews.setImageViewResource(R.id.play_pause, R.mipmap.ic_notify_play);
        } else {
            remoteViews.setImageViewResource(R.id.play_pause, R.mipmap.ic_notify_pasue);
        }

        Handler handler = new Handler();
        // pushNotification runs 600 ms later on this thread's looper and re-posts whatever
        // remoteViews holds by then.
        handler.postDelayed(() -> pushNotification(), 600);
    }

    private void pushNotification() {
        // Requires that postNotification has already stored notification.
        notification.contentView = remoteViews;
        notification.bigContentView = remoteViews;
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate and removes any notification under
        // notificationId.
        unregisterReceiver(actionReceiver);
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }

    private void updateProgress(int progress) {
        if (currentAlbum == null) {
            return;
        }
        // The bar's maximum is the first music's duration and its value is the given progress, in
        // the same units the sender uses; for example, duration 300 with progress 150 fills half
        // the bar. false keeps the bar determinate.
        remoteViews.setProgressBar(R.id.notification_smallplayer, currentAlbum.musics.get(0).duration,
                progress, false);
        // Before the first build only remoteViews changes, and that build picks up the progress.
        if (notification == null) {
            return;
        }
        notification.contentView = remoteViews;
        notification.bigContentView = remoteViews;
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, notification);
    }

    private void cancelNotification() {
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the shown notification goes; remoteViews, notification and currentAlbum stay, so a
        // later update posts it again.
        manager.cancel(notificationId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }
}
