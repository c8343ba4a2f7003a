/*
 * Starts a payment through JyApi for payType 1 (aliPay) or 2 (wxPay) and relays the outcome to a
 * PayCallback. Both paths build the same PreModel from the package name, the model's type and a
 * pipe-separated body. Each also sets waitingResult and passes on only the first success. Any
 * other payType does nothing and never calls back.
 */
package com.talsavel.calm.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.bean.PayModel;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.jypay.JyApi;
import com.talsavel.jypay.bean.PreModel;
import com.talsavel.jypay.util.IPayCallBack;
import com.jayfeng.lesscode.core.LogLess;

/**
 * 支付管理器
 */

public class PayManager {

    /**
     * Static and shared by all payments: set true when a payment starts and cleared after the
     * first reported success, so repeated success callbacks reach the caller once. Being public,
     * it can also be cleared elsewhere, which drops a pending success.
     */
    public static boolean waitingResult = false;

    public static void pay(final Activity payActivity, PayModel payModel, final PayCallback callback) {
        switch (payModel.payType) {
            case 1:
                waitingResult = true;
                PreModel preModel = new PreModel();
                preModel.sinfo = payActivity.getPackageName();
                preModel.stype = payModel.type;
                preModel.body = buildPayBody(payActivity, payModel);
                JyApi.getInstance().aliPay(payActivity, preModel, new IPayCallBack() {
                    @Override
                    public void onSuccess() {
                        LogLess.$v("aliPay-->onPaySuccess");
                        if (waitingResult) {
                            callback.onSuccess("");
                            waitingResult = false;
                        }
                    }

                    @Override
                    public void onFailed(String s) {
                        LogLess.$v("aliPay-onPayFailed-->" + s);
                        // Failures are passed on without checking or clearing waitingResult.
                        callback.onFailed();
                    }
                });
                break;
            case 2:
                waitingResult = true;
                PreModel wxPreModel = new PreModel();
                wxPreModel.sinfo = payActivity.getPackageName();
                wxPreModel.stype = payModel.type;
                wxPreModel.body = buildPayBody(payActivity, payModel);
                JyApi.getInstance().wxPay(payActivity, wxPreModel, new IPayCallBack() {
                    @Override
                    public void onSuccess() {
                        LogLess.$v("wxPay-->onPaySuccess");
                        if (waitingResult) {
                            callback.onSuccess("");
                            waitingResult = false;
                        }
                    }

                    @Override
                    public void onFailed(String s) {
                        LogLess.$v("wxPay-onPayFailed-->" + s);
                        // Same as the aliPay branch: failure is relayed directly and waitingResult
                        // stays set.
                        callback.onFailed();
                    }
                });
                break;
            default:
                break;
        }
    }

    private static String buildPayBody(Context context, PayModel payModel) {
        String channel = CommonUtils.getMetaDataValue(context, "UMENG_CHANNEL");
        String version = CommonUtils.getVersionName(context);
        // Requires a stored user, since uid is read from the returned object directly.
        String userId = UserStore.getUser(context).uid;
        String model = android.os.Build.MODEL;
        String appId = context.getPackageName();
        String payType4AliPay = "0";
        // Ten fields joined with '|' in fixed order: IMEI, channel, version name, package name,
        // user id, device model, Android id, the literal 97, payModel.type and "0". Adding,
        // removing or reordering one shifts every later field, and empty values still keep their
        // slot.
        String result = CommonUtils.getImei(context) + "|" + channel + "|" + version + "|" + appId + "|" + userId + "|" + model + "|" + CommonUtils.getAndroidId(context) + "|97|" + payModel.type + "|" + payType4AliPay;
        LogLess.$v("wechatbody->" + result);
        return result;
    }
}
