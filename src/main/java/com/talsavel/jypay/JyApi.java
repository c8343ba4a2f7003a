/*
 * Entry point of the payment module, kept as one shared instance. init() stores the Alipay and
 * WeChat prepay URLs in static UrlBean fields, and it must run before any payment call. The prepay
 * managers Base64-decode these values, so init() must be given Base64-encoded strings. Each pay
 * method first checks the network and its URL, reporting a problem to the callback at once, and
 * only then delegates to JyPayManager.
 */
package com.talsavel.jypay;

import android.app.Activity;
import android.text.TextUtils;

import com.talsavel.jypay.bean.ConfigBean;
import com.talsavel.jypay.bean.PreModel;
import com.talsavel.jypay.bean.UrlBean;
import com.talsavel.jypay.biz.JyPayManager;
import com.talsavel.jypay.util.HttpUtils;
import com.talsavel.jypay.util.IPayCallBack;

public class JyApi {

    /**
     * Created lazily by getInstance(); JyApi has no other fields, so one instance serves all
     * callers.
     */
    private static JyApi mApi = null;

    /**
     * 是否打印日志
     *
     * @param isDebug true:打印日志,false：不打印日志
     */
    public final void setDebug(boolean isDebug) {
        // Writes a static flag, so the setting applies to every caller of the module.
        ConfigBean.IS_DEBUG = isDebug;
    }

    /**
     * 初始化
     *
     * @param aliPayUrl 支付宝支付地址
     * @param wxPayUrl  微信支付地址
     */
    public void init(String aliPayUrl, String wxPayUrl) {
        UrlBean.AliOrderPayUrl = aliPayUrl;
        UrlBean.WechatOrderPayUrl = wxPayUrl;
    }

    /**
     * Takes the class lock on every call, not only on the first.
     */
    public static JyApi getInstance() {
        synchronized (JyApi.class) {
            if (mApi == null) {
                mApi = new JyApi();
            }
        }
        return mApi;
    }


    /**
     * 微信支付
     *
     * @param mContext 调用微信支付的activity
     * @param sinfo    字符串信息
     * @param stype    类型
     * @param call     支付结果回调接口
     */
    public final void wxPay(Activity mContext, String sinfo, int stype, IPayCallBack call) {
        // 判断当前是否有网络存在
        if (!HttpUtils.isNetworkAvailable(mContext)) {
            // Failures here reach the callback synchronously on the caller's thread, and
            // JyPayManager is never reached.
            call.onFailed("当前无网络,请稍后再试！");
            return;
        }
        // 判断预支付订单url是否已配置
        if (TextUtils.isEmpty(UrlBean.WechatOrderPayUrl)) {
            call.onFailed("未配置微信支付预支付订单url！");
            return;
        }
        // This overload builds the order body from sinfo and stype inside JyPayManager; the
        // overload below takes the body from the caller's PreModel.
        JyPayManager.getInstance().wxPay(mContext, sinfo, stype, call);
    }


    /**
     * 微信支付
     *
     * @param mContext 调用微信支付的activity
     * @param model    预支付订单信息
     * @param call     支付结果回调接口
     */
    public final void wxPay(Activity mContext, PreModel model, IPayCallBack call) {
        if (!HttpUtils.isNetworkAvailable(mContext)) {
            call.onFailed("当前无网络,请稍后再试！");
            return;
        }
        if (TextUtils.isEmpty(UrlBean.WechatOrderPayUrl)) {
            call.onFailed("未配置微信支付预支付订单url！");
            return;
        }
        JyPayManager.getInstance().wxPay(mContext, model, call);
    }

    /**
     * 支付宝支付
     *
     * @param mContext 调用支付宝支付的activity
     * @param model    预支付订单信息
     * @param call     支付结果回调接口
     */
    public final void aliPay(Activity mContext, PreModel model, IPayCallBack call) {
        if (!HttpUtils.isNetworkAvailable(mContext)) {
            call.onFailed("当前无网络,请稍后再试！");
            return;
        }
        // Only the Alipay URL is checked here; the WeChat URL may stay unset when only Alipay is
        // used.
        if (TextUtils.isEmpty(UrlBean.AliOrderPayUrl)) {
            call.onFailed("未配置支付宝预支付订单url！");
            return;
        }
        JyPayManager.getInstance().aliPay(mContext, model, call);
    }

}
