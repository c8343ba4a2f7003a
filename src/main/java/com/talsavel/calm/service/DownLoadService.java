/*
 * Downloads one file at a time from a URL and reports progress in a notification and, optionally,
 * to a listener. start and startWithCallback pass the URL and type in an intent. onStartCommand
 * splits the URL into a base and a file name, sets the static downloading flag and calls download.
 * download shows the notification and enqueues a Retrofit request through an OkHttp client whose
 * network interceptor wraps the response body. The DownloadCallback then handles progress updates,
 * the finished notification with its install intent, or failure cleanup, and it clears the flag.
 * Notification id 1 and the "download" channel are shared by all the notification methods.
 */
package com.talsavel.calm.service;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.talsavel.calm.R;
import com.talsavel.calm.network.DownloadCallback;
import com.talsavel.calm.network.FileLoadingBody;
import com.talsavel.calm.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * 下载服务
 * 版本升级服务
 * 应用下载管理服务
 */
public class DownLoadService extends Service {

    //判断是否正在下载,防止多次点击新建多个服务
    public static boolean downloading = false;

    /**
     * Static, so it outlives the service instance; it is set by startWithCallback and cleared only
     * after a successful finish.
     */
    private static DownloadListener callback;

    private Retrofit.Builder retrofitBuilder;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * 0 means an update and 1 an application download; the value only selects the notification
     * title.
     */
    private int type = 0;   //下载类型
    /**
     * Every download is saved under this name in downloadDir, whatever file name the URL carries.
     */
    private String apkName = "update.apk";  //apk名字
    private String baseUrl; //apk下载http://
    private String fileName;  //apk名字
    private String downloadDir = FileUtil.getUpdateDir(); //获取apk下载的路径

    private NotificationChannel notificationChannel;
    /**
     * Last percentage shown; the value -1 ensures the first reported rate, even 0, updates the
     * notification.
     */
    private int progress = -1;

    /**
     * download service启动方法
     *
     * @param context
     * @param url     下载文件的url地址
     * @param type    下载的文件类型 0-->update  1-->application
     */
    public static void start(Context context, String url, int type) {
        Intent startIntent = new Intent(context, DownLoadService.class);
        startIntent.putExtra("url", url);
        startIntent.putExtra("type", type);
        context.startService(startIntent);
    }

    public static void startWithCallback(Context context, String url,
                                         int type, DownloadListener listener) {
        // Replaces any listener set by an earlier call, since only one is held at a time.
        callback = listener;
        Intent startIntent = new Intent(context, DownLoadService.class);
        startIntent.putExtra("url", url);
        startIntent.putExtra("type", type);
        context.startService(startIntent);
    }

    /**
     * 下载完成启动安装界面
     *
     * @param context context
     * @param file    文件
     * @return 安装界面的Intent
     */
    public static Intent createInstallIntent(Context context, File file) {
        // Returns null when there is nothing to install; the finish handler then skips both the
        // tap action and starting the installer.
        if (file == null || !file.exists()) {
            return null;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // 通过FileProvider创建一个content类型的Uri
                uri = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".fileProvider", file);
            } catch (Exception e) {
                // If the provider cannot map the file, uri stays null and the intent is still
                // returned.
                e.printStackTrace();
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }

        String filename = file.getName();
        String end = filename.substring(filename.lastIndexOf(".") + 1, filename.length());
        if (!TextUtils.isEmpty(end) && TextUtils.equals(end.toLowerCase(), "apk")) {
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(uri, "*/*");
        }

        return intent;
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 服务启动后被调用，正在下载时不重复下载
     *
     * @param intent  携带下载地址和类型的Intent
     * @param flags   启动请求的附加信息
     * @param startId 本次启动请求的标识
     * @return int类型常量，根据此常量，系统行为
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start while a download is running, or a restart with a null intent, starts
        // nothing new.
        if (downloading || intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String url = intent.getStringExtra("url");
        type = intent.getIntExtra("type", 0);

        //截取出apk文件的baseUrl和filename
        if (url != null) {
            baseUrl = url.substring(0, url.lastIndexOf("/") + 1);
            fileName = url.substring(url.lastIndexOf("/") + 1);
        }
        // Reset so the new download's first progress report always reaches the notification.
        progress = -1;
        // Set before the asynchronous request, so repeated starts are ignored right away.
        downloading = true;
        download();
        return super.onStartCommand(intent, flags, startId);
    }

    // 创建RetrofitBuilder对象提供Retrofit功能
    private void download() {
        //创建一个下载notification
        showNotification(getTitleForType(type),
                getResources().getString(R.string.download_please_wait));

        // The showNotification call above must come first, because it creates the notification
        // builder and manager that the progress, finish and failure handlers use. The Retrofit
        // builder is kept between downloads, while baseUrl and client are set again each time.
        if (retrofitBuilder == null) {
            retrofitBuilder = new Retrofit.Builder();
        }
        // 创建下载接口并异步请求文件
        retrofitBuilder.baseUrl(baseUrl)
                .client(createHttpClient())
                .build()
                .create(DownloadApi.class)
                .download(fileName)
                .enqueue(new DownloadCallback(downloadDir, apkName) {

                    //下载监听
                    @Override
                    public void onFinish(File file) {
                        // Cleared first, so a new start is accepted from this point on.
                        downloading = false;
                        Intent intent = createInstallIntent(DownLoadService.this, file);
                        updateNotification(100, getTitleForType(type),
                                getResources().getString(R.string.the_download_complete), intent);
                        if (callback != null) {
                            callback.onSuccess(file.getAbsolutePath());
                        }
                        // With a listener, the path is handed to it and the installer is not
                        // opened; without one, the install screen opens right away.
                        if (intent != null && callback == null) {
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (callback != null) {
                            callback = null;
                        }
                    }

                    @Override
                    public void onProgress(long progress, long total) {
                        downloading = true;
                        // Whole percent, for example 512 of 2048 bytes gives 25.
                        int rate = (int) (progress * 100.0f / total);
                        // Only a changed percentage updates the notification and the listener, so
                        // many small chunks within one percent cause a single update.
                        if (DownLoadService.this.progress != rate) {
                            updateNotification(rate, null, null, null);
                            if (callback != null) {
                                callback.onProgress(rate);
                            }
                        }
                        DownLoadService.this.progress = rate;
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable e) {
                        Toast.makeText(DownLoadService.this.getApplicationContext(),
                                getResources().getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                        if (callback != null) {
                            // The listener always receives an empty message; the throwable is not
                            // passed on.
                            callback.onError("");
                        }
                        cancelNotification();
                        downloading = false;
                    }
                });
    }

    /**
     * 创建HttpClient
     *
     * @return OkHttpClient
     */
    private OkHttpClient createHttpClient() {
        // The network interceptor added below wraps every response body in FileLoadingBody before
        // DownloadCallback reads it.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        //拦截器拦截进行进度监听
        builder.networkInterceptors().add(chain -> interceptProgress(chain));
        //设置超时
        builder.connectTimeout(100000, TimeUnit.SECONDS);
        return builder.build();
    }

    // 通过拦截器上报进度
    private static Response interceptProgress(Interceptor.Chain chain) throws IOException {
        // Only the body is replaced; the status and headers of the original response are kept.
        Response originResponse = chain.proceed(chain.request());
        ResponseBody body = new FileLoadingBody(originResponse);
        return originResponse.newBuilder()
                .body(body)
                .build();
    }

    /**
     * 定义下载服务的API时的需要的方法
     */
    public interface DownloadApi {
        @GET
        Call<ResponseBody> download(@Url String url);
    }

    /**
     * 状态栏显示通知
     *
     * @param tickerText 文字显示状态栏上的内容
     * @param content    显示通知的内容
     */
    private void showNotification(String tickerText, String content) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        // On Android O and later a channel must exist before posting. It is created once, and its
        // id matches the builder's "download".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationChannel == null) {
            createNotificationChannel();
        }

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this, "download");
        }
        NotificationCompat.Builder builder = notificationBuilder.setContentTitle(tickerText)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setAutoCancel(false)   //点击后不自动取消
                .setProgress(100, 0, false);

        // Id 1 is reused by updateNotification and cancelNotification, so they all change this
        // single entry.
        notificationManager.notify(1, builder.build());
    }

    /**
     * 创建通知channel
     */
    @TargetApi(26)
    private void createNotificationChannel() {
        String channelId = "download";
        String channelName = "下载通知";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.setDescription("主要用于通知用户应用更新的下载进度");
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * 通知栏进度值更新方法
     *
     * @param progress 进度
     * @param tickerText 文本
     * @param content    内容
     */
    private void updateNotification(int progress, String tickerText, String content, Intent intent) {
        // Returns without effect if showNotification has not run yet.
        if (notificationBuilder == null) {
            return;
        }

        notificationBuilder.setProgress(100, progress, false);
        notificationBuilder.setContentInfo(String.valueOf(progress) + "%");

        // Below 100, only the bar and the percentage change and the text arguments are ignored,
        // which is why onProgress passes nulls. At 100 the bar is removed and the entry becomes
        // dismissable, clearing itself when tapped.
        if (progress >= 100) {
            notificationManager.cancel(1);
            notificationBuilder
                    .setProgress(0, 0, false)
                    .setContentTitle(tickerText)
                    .setContentText(content)
                    .setOngoing(false)  //设置可滑动清除
                    .setAutoCancel(true);

            // Tapping the finished notification opens the install screen when a file was found.
            if (intent != null) {
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0, intent, 0);
                notificationBuilder.setContentIntent(pendingIntent);
            }
        }
        notificationManager.notify(1, notificationBuilder.build());
    }

    public void cancelNotification() {
        // Relies on notificationManager having been set by showNotification.
        notificationManager.cancel(1);
    }

    /**
     * 根据更新的文件类型来校验Title的内容
     *
     * @param type 0：版本更新   1：应用下载
     * @return type
     */
    private String getTitleForType(int type) {
        // Types other than 0 and 1 leave the title empty.
        String title = "";
        switch (type) {
            case 0:
                title = "版本更新";
                break;
            case 1:
                title = "应用下载";
                break;
            default:
                break;
        }
        return title;
    }

    /**
     * onSuccess receives the absolute path of the saved file, and onError is always called with an
     * empty string.
     */
    public interface DownloadListener {
        // 0-100
        void onProgress(int progress);

        void onError(String exception);

        void onSuccess(String file);
    }

}
