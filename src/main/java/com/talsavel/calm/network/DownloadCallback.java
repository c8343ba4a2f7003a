/*
 * Retrofit callback that streams a response body into a file and forwards download progress from
 * the app's event bus. Construction subscribes to FileLoadingBean events at once. onResponse
 * writes the file, calls onFinish and drops that subscription; any exception also drops the
 * subscription and is routed to onFailure. Because the subscription ends on both paths, each
 * instance serves a single download.
 */
package com.talsavel.calm.network;

import com.talsavel.calm.bean.FileLoadingBean;
import com.talsavel.calm.event.RxBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 用于下载的HttpCallback
 */
public abstract class DownloadCallback implements Callback<ResponseBody> {
    private rx.subscriptions.CompositeSubscription subscription = new rx.subscriptions.CompositeSubscription();
    private String saveDir;
    private String fileName;

    public DownloadCallback(String saveDir, String fileName) {
        this.saveDir = saveDir;
        this.fileName = fileName;
        subscribeProgress();
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // For an unsuccessful HTTP response Retrofit gives a null body, so byteStream throws a
        // NullPointerException. It is caught here and reported through onFailure like a network
        // error.
        try {
            saveFile(response);
        } catch (Exception e) {
            e.printStackTrace();
            unsubscribeProgress();
            onFailure(call, e);
        }
    }

    /**
     * 保存文件
     */
    public File saveFile(Response<ResponseBody> response) throws IOException {
        InputStream is = null;
        // Copies in 20 KB chunks, so a 50 KB body takes reads of 20, 20 and 10 KB before read
        // returns -1.
        byte[] buf = new byte[20 * 1024];
        int len = 0;
        FileOutputStream fos = null;
        try {
            File dir = new File(saveDir);
            if (!dir.exists()) dir.mkdirs();
            is = response.body().byteStream();
            File file = new File(dir, fileName);
            // An existing file with the same name is truncated and overwritten.
            fos = new FileOutputStream(file);
            while ((len = is.read(buf)) != -1)
                fos.write(buf, 0, len);
            // onFinish runs before the output stream is closed and before progress is dropped. If
            // onFinish throws, the file has already been written, and onResponse then unsubscribes
            // and calls onFailure.
            onFinish(file);
            unsubscribeProgress();
            return file;
        } finally {
            // The nested finally still closes the output stream when closing the input stream
            // throws.
            try {
                if (is != null) is.close();
            } finally {
                if (fos != null) fos.close();
            }
        }
    }

    /**
     * 下载成功以后的回调 并处理返回的文件
     */
    public abstract void onFinish(File file);

    /**
     * 进度回调  单位Byte  使用者需要自行转换
     */
    public abstract void onProgress(long current, long total);


    /**
     * 监听下载进度
     */
    private void subscribeProgress() {
        // Receives every FileLoadingBean posted to the bus, not only those for this file. Events
        // are buffered if the consumer lags, and onProgress is delivered on the main thread.
        subscription.add(RxBus.getInstance()
                .observeOfType(FileLoadingBean.class)
                .onBackpressureBuffer()
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::dispatchProgress));
    }

    private void dispatchProgress(FileLoadingBean loadingBean) {
        onProgress(loadingBean.getProgress(), loadingBean.getTotal());
    }

    /**
     * when finish ,if need unsubscribe it
     */
    private void unsubscribeProgress() {
        // The guard makes repeated calls harmless, since both the success path and the error path
        // reach this method.
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

}
