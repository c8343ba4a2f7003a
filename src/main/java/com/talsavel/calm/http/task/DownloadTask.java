/*
 * Downloads the URL in params into fileSaveDir on a new thread, posting a progress message after
 * each chunk read and the file name when done. The file is named after the text following the
 * URL's last slash, and non-200 statuses, bad URLs and I/O failures become codes 1002, 1003 and
 * 1004 for BaseHttpTask's handler.
 */
package com.talsavel.calm.http.task;

import android.os.Bundle;
import android.os.Message;

import com.talsavel.calm.http.base.Callback;
import com.talsavel.calm.http.base.HttpBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadTask extends BaseHttpTask {

    public DownloadTask(HttpBody params, Callback callback){
        this.params = params;
        this.callback = callback;
    }

    /**
     * Nulls callback so the handler drops later progress and result messages; the download thread
     * keeps running and still writes the file.
     */
    public void cancel(){
        if(callback != null){
            callback = null;
        }
    }

    @Override
    public void execute() {
        new Thread(){
            @Override
            public void run() {
                try{
                    URL url = new URL(params.getUrl());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(params.getReadTimeout());
                    conn.setConnectTimeout(params.getConnTimeout());
                    // getResponseCode opens the connection; any status but 200 sends 1002 with no
                    // obj, so the error text is empty.
                    if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                        InputStream is = conn.getInputStream();
                        // Reads up to 1 MiB per call; each read that returns data triggers one
                        // progress message.
                        byte[] buffer = new byte[1024*1024];
                        int len = -1;
                        File dir = new File(params.getFileSaveDir());
                        if(!dir.exists()){
                            dir.mkdirs();
                        }
                        // getContentLength gives -1 when the server sends no length, so progress
                        // can report -1 as the total.
                        long contentLength = conn.getContentLength();

                        String fileName = getFileName();
                        FileOutputStream fos = new FileOutputStream(new File(dir, fileName));

                        long curLength = 0;

                        while ((len = is.read(buffer)) != -1){
                            fos.write(buffer, 0, len);
                            curLength += len;

                            Message message = handler.obtainMessage();
                            message.what = 1005;
                            Bundle bundle = new Bundle();
                            bundle.putLong("contentLength", contentLength);
                            bundle.putLong("curProgress", curLength);
                            message.obj = bundle;
                            handler.sendMessage(message);
                        }
                        is.close();
                        fos.close();

                        // Sent only after both streams close, so the file is complete when
                        // onSucceed receives the name.
                        Message msg = Message.obtain(handler, 1006, fileName);
                        msg.sendToTarget();

                    }else{
                        handler.sendEmptyMessage(1002);
                    }
                }catch (MalformedURLException e){
                    e.printStackTrace();
                    handler.sendEmptyMessage(1003);
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1004);
                }
            }
        }.start();
    }

    private String getFileName(){
        // Takes the text after the last '/': ".../files/app.apk" gives "app.apk"; a URL ending in
        // '/' gives an empty name, and opening the directory itself then throws, reported as 1004.
        return params.getUrl().substring(params.getUrl().lastIndexOf("/")+1);
    }
}
