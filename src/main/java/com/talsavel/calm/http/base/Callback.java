/*
 * Result hooks for a request: onSucceed or onFailed, then onComplete; onComplete and onDownloading
 * default to doing nothing.
 */
package com.talsavel.calm.http.base;

/**
 * 网络请求回调抽象类
 */
public abstract class Callback<T> {

    public abstract void onSucceed(T data);

    public abstract void onFailed(Throwable throwable);

    public void onComplete() {

    }

    public void onDownloading(long contentLength, long curLength){

    }

}
