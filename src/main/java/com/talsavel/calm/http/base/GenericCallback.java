package com.talsavel.calm.http.base;

/**
 * 网络请求回调抽象类
 */
public abstract class GenericCallback<T> extends Callback<T> {

}
