/*
 * Fetches an Alipay order string from the server on a background thread and hands it back on the
 * thread that called start(). start() stores the context, model and listener in fields of the
 * shared instance and then starts a new thread running runnable. The runnable gathers the package
 * name, UMENG_CHANNEL meta-data, version name and signature, decodes the prepay URL, posts a JSON
 * body and sends the outcome through mHandler. Because this state is shared, a second start()
 * before the first thread has read it replaces the model and listener the first thread uses.
 */
package com.talsavel.jypay.biz;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.talsavel.jypay.bean.PreModel;
import com.talsavel.jypay.bean.UrlBean;
import com.talsavel.jypay.util.BaseInfoUtil;
import com.talsavel.jypay.util.HttpUtils;
import com.talsavel.jypay.util.JyPayLog;
import com.talsavel.jypay.util.SignUtil;

import org.json.JSONObject;

public class AliPrePayManager {

    private Context mContext;
    private Handler mHandler;
    private PreModel mPreModel;
    private IPrepareCallback mListener;

    private static AliPrePayManager manager;

    public static AliPrePayManager getInstance() {
        synchronized (AliPrePayManager.class) {
            if (manager == null) {
                manager = new AliPrePayManager();
            }
        }
        return manager;
    }

    public void start(Context mContext, PreModel model, IPrepareCallback listener) {
        this.mContext = mContext;
        this.mPreModel = model;
        this.mListener = listener;
        // The Handler binds to the caller's looper, so start() must be called on a looper thread,
        // and onSuccess or onFail later run on that thread.
        mHandler = new Handler();
        new Thread(runnable).start();
    }

    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            try {
                String packName = mContext.getPackageName();
                String channelId = BaseInfoUtil.getAppMetaData(mContext, "UMENG_CHANNEL");
                String verCode = BaseInfoUtil.getVersionName(mContext);
                String signKey = SignUtil.getSign(mContext, packName);
                //获取预支付订单URL
                String urlFlag = UrlBean.AliOrderPayUrl;
                // UrlBean stores the URL Base64-encoded; a value that is not valid Base64 throws
                // and ends in the "10000" failure below.
                String url = new String(Base64.decode(urlFlag,
                        Base64.DEFAULT), "UTF-8");
                JyPayLog.i("FFF", "AliOrderPay-url-->" + url);
                JSONObject param = new JSONObject();
                // The request carries packageName, md5, body, chandid, stype and ver; the "md5"
                // value is whatever SignUtil.getSign returns for this package.
                param.put("packageName", packName);
                param.put("md5", signKey);
                param.put("body", mPreModel.body);
                param.put("chandid", channelId);
                param.put("stype", mPreModel.stype);
                param.put("ver", verCode);
                JyPayLog.i("FFF", "AliOrderPay-param-->" + param.toString());
                final String orderPayMsg = HttpUtils.doPost(url, param.toString());
                JyPayLog.i("FFF", "AliOrderPay-orderPayMsg-->" + orderPayMsg);
                Looper.prepare();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty server reply becomes failure code "10010".
                        if (TextUtils.isEmpty(orderPayMsg)) {
                            mListener.onFail("10010");
                        } else {
                            // Drops the first and last character of the reply, so a quoted reply
                            // such as "\"abc\"" reaches the listener as abc.
                            mListener.onSuccess(orderPayMsg.substring(1, orderPayMsg.length() - 1));
                        }
                    }
                });
            } catch (Exception e) {
                // Any exception while gathering data, decoding, building JSON or posting becomes
                // failure code "10000".
                e.printStackTrace();
                JyPayLog.i("FFF", "prepareOrderPay-param-->" + e.getMessage());
                Looper.prepare();
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mListener.onFail("10000");
                    }
                });
            }
        }
    };

}
