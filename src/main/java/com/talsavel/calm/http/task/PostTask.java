/*
 * Sends params as a URL-encoded form POST on a new thread and hands the outcome to BaseHttpTask's
 * handler. A 200 reply is read as UTF-8 text and sent as code 1001; other statuses, bad URLs and
 * I/O errors send 1002, 1003 or 1004 with the URL as obj.
 */
package com.talsavel.calm.http.task;

import android.os.Message;
import android.text.TextUtils;

import com.talsavel.calm.http.base.Callback;
import com.talsavel.calm.http.base.HttpBody;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * post请求类
 */
public class PostTask extends BaseHttpTask {

    public PostTask(HttpBody params, Callback callback){
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void execute() {
        new Thread(){
            @Override
            public void run() {
                String url = params.getUrl();
                try {
                    URL targetUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) targetUrl.openConnection();
                    conn.setReadTimeout(params.getReadTimeout());
                    conn.setConnectTimeout(params.getConnTimeout());
                    conn.setDoInput(true);
                    conn.setUseCaches(true);
                    // Matches the key=value&... format produced by encodeParams.
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Charset", "utf-8");
                    conn.setRequestMethod("POST");
                    // These settings must come before getOutputStream, which opens the connection;
                    // request properties set after that would throw.
                    conn.setDoOutput(true);

                    DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                    // encodeParams runs twice, once to test and once to write; with no params
                    // nothing is written and the POST body is empty.
                    if (!TextUtils.isEmpty(encodeParams())) {
                        os.writeBytes(encodeParams());
                    }
                    os.flush();
                    os.close();
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream is = conn.getInputStream();
                        InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                        BufferedReader reader = new BufferedReader(isr);
                        String line = "";
                        String result = "";
                        // readLine strips line breaks, so a multi-line response arrives joined
                        // into one line.
                        while ((line = reader.readLine()) != null) {
                            result += line;
                        }
                        isr.close();
                        reader.close();

                        com.jayfeng.lesscode.core.LogLess.$d("PostHttpRequester-->" + result);

                        Message message = handler.obtainMessage();
                        message.what = 1001;
                        message.obj = result;
                        handler.sendMessage(message);
                    }else{
                        Message msg = Message.obtain(handler, 1002, url);
                        msg.sendToTarget();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    Message msg = Message.obtain(handler, 1003, url);
                    msg.sendToTarget();
                } catch (IOException e) {
                    e.printStackTrace();
                    Message msg = Message.obtain(handler, 1004, url);
                    msg.sendToTarget();
                } catch (Exception e){
                    // Any other exception is only printed: no message is sent, so the callback
                    // gets neither onFailed nor onComplete.
                    e.printStackTrace();
                }
            }
        }.start();
    }

}
