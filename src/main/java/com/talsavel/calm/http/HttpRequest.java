/*
 * Fluent front end for the HTTP tasks: url, params, javaBean and fileSaveDir fill one HttpBody,
 * then post or download hands that body and the callback to a new task that runs on its own
 * thread. Set the body fields first, because the task reads this same HttpBody object when its
 * thread runs.
 */
package com.talsavel.calm.http;

import com.talsavel.calm.http.base.Callback;
import com.talsavel.calm.http.base.GenericCallback;
import com.talsavel.calm.http.base.HttpBody;
import com.talsavel.calm.http.task.DownloadTask;
import com.talsavel.calm.http.task.PostTask;
import com.talsavel.calm.http.task.TaskRunner;

import java.util.Map;

/**
 * 网络请求类
 */
public class HttpRequest {

    private HttpBody body = new HttpBody();

    private Callback callback;

    private DownloadTask task;

    public static HttpRequest create() {
        return new HttpRequest();
    }

    public HttpRequest fileSaveDir(String fileSaveDir) {
        body.setFileSaveDir(fileSaveDir);
        return this;
    }

    /**
     * For a download, nulling the DownloadTask's callback stops queued progress and result
     * deliveries; the running thread is not stopped.
     */
    public void cancel() {
        if (callback != null) {
            callback = null;
        }
        if (task != null) {
            task.cancel();
        }
    }

    public HttpRequest javaBean(Class clazz) {
        body.setJavaBean(clazz);
        return this;
    }

    public HttpRequest params(Map<String, Object> params) {
        body.setParams(params);
        return this;
    }

    public HttpRequest url(String url) {
        body.setUrl(url);
        return this;
    }

    public HttpRequest post(GenericCallback callback) {
        this.callback = callback;
        // The PostTask is not stored in task, so cancel only drops this object's own callback
        // reference for a post.
        new TaskRunner(new PostTask(body, callback)).execute();
        return this;
    }

    public HttpRequest download(GenericCallback callback){
        this.callback = callback;
        // Kept in task so cancel can reach the DownloadTask's callback.
        task = new DownloadTask(body, callback);
        new TaskRunner(task).execute();
        return this;
    }

}
