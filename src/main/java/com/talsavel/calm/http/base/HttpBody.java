/*
 * Mutable holder of one request's settings, read by the tasks on their worker threads; setters
 * return this for chaining.
 */
package com.talsavel.calm.http.base;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpBody {

    private String url;

    private String uploadUrl;

    /**
     * Exactly String.class makes BaseHttpTask pass the raw response string; any other class is
     * parsed with fastjson.
     */
    private Class javaBean = String.class;

    /**
     * Milliseconds, passed to HttpURLConnection.setReadTimeout: 30000 is 30 s.
     */
    private int readTimeout = 30000;

    /**
     * Connect timeout in milliseconds: 10000 is 10 s.
     */
    private int connTimeout = 10000;

    /**
     * Each value is sent as its string form, URL-encoded, by encodeParams.
     */
    private Map<String, Object> params = new HashMap<>();

    /**
     * Directory DownloadTask writes into, created with mkdirs when absent.
     */
    private String fileSaveDir = "/sdcard/download";

    private List<File> files = new ArrayList<>();

    /**
     * When true and javaBean is not String.class, the response is parsed as a JSON array of
     * javaBean.
     */
    private boolean parseArray = false;

    @Override
    public String toString() {
        return "HttpBody{" +
                "url='" + url + '\'' +
                ", uploadUrl='" + uploadUrl + '\'' +
                ", javaBean=" + javaBean +
                ", readTimeOut=" + readTimeout +
                ", connTimeOut=" + connTimeout +
                ", params=" + params +
                ", fileSaveDir='" + fileSaveDir + '\'' +
                ", files=" + files +
                '}';
    }

    public boolean isParseArray() {
        return parseArray;
    }

    public String getFileSaveDir() {
        return fileSaveDir;
    }

    public HttpBody setFileSaveDir(String fileSaveDir) {
        this.fileSaveDir = fileSaveDir;
        return this;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getConnTimeout() {
        return connTimeout;
    }

    public String getUrl() {
        return url;
    }

    public HttpBody setUrl(String url) {
        this.url = url;
        return this;
    }

    public Class getJavaBean() {
        return javaBean;
    }

    public HttpBody setJavaBean(Class javaBean) {
        this.javaBean = javaBean;
        return this;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Stores the caller's map itself, so later changes to it show up in the request; a null or
     * empty map sends no form body.
     */
    public HttpBody setParams(Map<String, Object> params) {
        this.params = params;
        return this;
    }
}
