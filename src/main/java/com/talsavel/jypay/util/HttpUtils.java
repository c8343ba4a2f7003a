/*
 * Network helpers for the pay code: a connectivity check and a blocking JSON POST. doPost writes
 * the whole body, reads the reply only on HTTP 200 and decodes it as UTF-8. Any other status gives
 * an empty string, while connection and read faults surface as IOException.
 */
package com.talsavel.jypay.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * 同步 POST JSON（在调用者的工作线程中执行），返回响应内容；非 200 返回空串
     */
    public static String doPost(String url, String json) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            // Each wait is capped at 15 seconds, so a stalled server ends in an IOException and
            // does not block the worker forever.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            // The body must be fully written before getResponseCode, which completes the request.
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                body.write(buffer, 0, len);
            }
            in.close();
            // The bytes are gathered first and decoded once, so a multi-byte character split
            // across two reads stays whole.
            return body.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
