/*
 * Shared core of the HTTP tasks: subclasses run the request on a worker thread and report back by
 * sending Message codes to handler, which calls the Callback on the handler's thread. Codes are
 * 1001 response text, 1002 non-200 status, 1003 bad URL, 1004 I/O error, 1005 progress Bundle,
 * 1006 finished download, 1007 completion only and 1008 missing file. The no-argument Handler
 * constructor binds handler to the Looper of the thread that constructs the task, so tasks must be
 * created on a Looper thread such as the main thread. Each handled failure calls onFailed then
 * onComplete when a callback is set.
 */
package com.talsavel.calm.http.task;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.talsavel.calm.http.base.Callback;
import com.talsavel.calm.http.base.HttpBody;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 网络请求基类
 */
public abstract class BaseHttpTask {

    /**
     * Request settings; subclasses assign it in their constructors before execute.
     */
    HttpBody params;
    /**
     * Read at the time each message is handled, so nulling it, as DownloadTask.cancel does,
     * silences every later delivery.
     */
    Callback callback;

    public abstract void execute();

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String errorMsg = "";
            switch (msg.what){

                // 请求成功,返回结果
                case 1001:
                   // The cast holds because code 1001 is sent with the String body as obj.
                   String result = (String) msg.obj;
                    onResponse(result);
                   // Identity check: only exactly String.class skips parsing; CharSequence.class,
                   // for one, would go to parseObject.
                   if(params.getJavaBean() == String.class){
                       if(callback != null){
                           callback.onSucceed(result);
                       }
                   }else if(params.isParseArray()){
                       if(callback != null){
                           try{
                               // Delivers a List of javaBean; a JSON syntax or mapping error
                               // becomes onFailed instead.
                               callback.onSucceed(JSON.parseArray(result, params.getJavaBean()));
                           }catch (Exception e){
                               e.printStackTrace();
                               callback.onFailed(e);
                           }
                       }
                   }else{
                       if(callback != null){
                           try{
                               callback.onSucceed(JSON.parseObject(result, params.getJavaBean()));
                           }catch (Exception e){
                               e.printStackTrace();
                               callback.onFailed(e);
                           }
                       }
                   }
                   // Runs after both a delivered result and a parse failure.
                   if(callback != null){
                       callback.onComplete();
                   }
                   break;

                // 下载进度
                case 1005:
                    // Keys must match those DownloadTask puts: contentLength and curProgress.
                    Bundle bundle = (Bundle) msg.obj;
                    long contentLength = bundle.getLong("contentLength");
                    long curLength = bundle.getLong("curProgress");
                    if(callback != null){
                        callback.onDownloading(contentLength, curLength);
                    }
                    break;

                // 下载完成
                case 1006:
                    if(callback != null){
                        // obj here is the saved file's name, not a full path.
                        callback.onSucceed(msg.obj);
                        callback.onComplete();
                    }

                    break;

                // 仅结束回调
                case 1007:
                    if(callback != null){
                        callback.onComplete();
                    }
                    break;

                // 文件不存在
                case 1008:
                    String noFile = "NOFile";
                    onErrorMessage(noFile);
                    if(callback != null){
                        callback.onFailed(new Exception(noFile));
                        callback.onComplete();
                    }
                    break;

                // 505等服务器错误
                case 1002:
                    // obj is the URL from PostTask and null from DownloadTask, giving an empty
                    // errorMsg; the code covers any status other than 200.
                    errorMsg  = msg.obj!=null ? (String) msg.obj:"";
                    Log.i("CalmHttp", "HttpRequest:505等服务器错误");
                    onErrorMessage("ServerException:" + errorMsg);
                    if(callback != null){
                        callback.onFailed(new Exception("ServerException"));
                        callback.onComplete();
                    }
                    break;

                // URL格式错误
                case 1003:
                    errorMsg = msg.obj!=null ? (String) msg.obj:"";
                    onErrorMessage("MalformedURLException:"+errorMsg);
                    if(callback != null){
                        callback.onFailed(new MalformedURLException("MalformedURLException"));
                        callback.onComplete();
                    }
                    break;

                // IO异常
                case 1004:
                    errorMsg = msg.obj!=null? (String) msg.obj:"";
                    onErrorMessage("IOException:"+errorMsg);
                    if(callback != null){
                        callback.onFailed(new IOException("IOException"));
                        callback.onComplete();
                    }
                    break;
            }
        }
    };

    private void onResponse(String response){
    }

    /**
     * Receives the text built in handleMessage, such as "IOException:" plus the URL; it is empty
     * here, so a subclass must override it to use that text.
     */
    public void onErrorMessage(String errorMsg){
    }

    /**
     * Builds the form body: {a=1, b="x y"} gives "a=1&b=x+y", with pairs in the map's iteration
     * order; a null or empty map gives null.
     */
    public String encodeParams(){
        if (params.getParams() == null || params.getParams().size() == 0) {
            return null;
        }
        String paramsStr = "";
        Map<String, Object> paramsMap = params.getParams();
        String key = "";
        String value = "";
        for (Map.Entry entry : paramsMap.entrySet()) {
            key = (String) entry.getKey();
            // Concatenation turns a null value into the text null and a number into its decimal
            // form.
            value = "" + entry.getValue();
            try {
                // Only values are encoded; keys are written as given.
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            paramsStr += key + "=" + value + "&";
        }
        // Cuts the trailing & left by the loop; the map is non-empty here, so lastIndexOf never
        // returns -1.
        paramsStr = paramsStr.substring(0, paramsStr.lastIndexOf("&"));

        return paramsStr;
    }

}
