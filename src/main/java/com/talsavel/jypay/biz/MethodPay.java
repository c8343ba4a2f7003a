/*
 * Turns a prepay JSON reply into a WeChat SDK PayReq and sends it from the given activity; the pay
 * outcome arrives later by another path, not through this call. Before the request is sent, the
 * app id is stored in shared preferences so the result screen can read it. getInstance creates one
 * shared instance lazily under the class lock.
 */
package com.talsavel.jypay.biz;

import android.app.Activity;
import android.content.Context;

import com.talsavel.jypay.util.IPayCallBack;
import com.talsavel.jypay.util.JyPayLog;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class MethodPay {

    private static MethodPay mMethodPay;

    public static MethodPay getInstance() {
        synchronized (MethodPay.class) {
            if (mMethodPay == null) {
                mMethodPay = new MethodPay();
            }
        }
        return mMethodPay;
    }

    /**
     * 用预支付订单（appid, partnerid, prepayid, package, noncestr, timestamp, sign）调起微信支付，
     * 结果由 WXPayEntryActivity 经 BridgeUtils 返回
     */
    public void payMethod1(Activity activity, String prepayJson, IPayCallBack call) throws JSONException {
        // Any missing key makes getString throw JSONException, which reaches the caller before
        // anything is saved or sent.
        JSONObject obj = new JSONObject(prepayJson);
        PayReq req = new PayReq();
        req.appId = obj.getString("appid");
        req.partnerId = obj.getString("partnerid");
        req.prepayId = obj.getString("prepayid");
        req.packageValue = obj.getString("package");
        req.nonceStr = obj.getString("noncestr");
        req.timeStamp = obj.getString("timestamp");
        req.sign = obj.getString("sign");
        // WXPayEntryActivity 通过 WeChatPrefs.getWxId 读取
        activity.getSharedPreferences("sp_wxId", Context.MODE_PRIVATE).edit()
                .putString("wxId", req.appId).apply();
        IWXAPI api = WXAPIFactory.createWXAPI(activity, req.appId);
        api.registerApp(req.appId);
        // Only a refused send is reported here, as code 1013; this method never calls onSuccess.
        if (!api.sendReq(req)) {
            JyPayLog.e("FFF", "payMethod1-sendReq failed");
            call.onFailed("1013");
        }
    }
}
