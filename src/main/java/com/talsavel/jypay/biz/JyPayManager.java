/*
 * Runs a payment from prepay to result and keeps the current activity, callback and loading dialog
 * in its one shared instance, so only the latest payment's callback is reachable. Both wxPay
 * overloads show a dialog and ask WeChatPrePayManager for an order, then read the reply's JSON
 * "type". Type 1 registers this object with NotifyMessageManager and passes the reply to
 * MethodPay.payMethod1, and the final result arrives later through sendMessage. aliPay asks
 * AliPrePayManager for an order string and runs Alipay's PayTask on a new thread, returning the
 * result on the UI thread. The dialog is dismissed as soon as the prepay step ends, either way.
 */
package com.talsavel.jypay.biz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.talsavel.jypay.bean.PayResult;
import com.talsavel.jypay.bean.PreModel;
import com.talsavel.jypay.util.BaseInfoUtil;
import com.talsavel.jypay.util.INotifyMessage;
import com.talsavel.jypay.util.IPayCallBack;
import com.talsavel.jypay.util.JyPayLog;
import com.talsavel.jypay.util.NotifyMessageManager;

import java.util.Map;

import org.json.JSONObject;

public class JyPayManager implements INotifyMessage {

    private static JyPayManager mPayManager;
    private Activity mContext;
    private IPayCallBack mListener;
    /**
     * Holds the "type" from the last WeChat prepay reply.
     */
    private int mPayType = 0;
    private ProgressDialog loadingDialog;

    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;

    public static JyPayManager getInstance() {
        synchronized (JyPayManager.class) {
            if (mPayManager == null) {
                mPayManager = new JyPayManager();
            }
        }
        return mPayManager;
    }

    public void wxPay(Activity mContext, String sinfo, int stype, IPayCallBack call) {
        this.mContext = mContext;
        this.mListener = call;
        PreModel model = new PreModel();
        model.sinfo = sinfo;
        model.stype = stype;
        // Builds the body from sinfo and stype through BaseInfoUtil; the other overload takes the
        // body ready-made from the caller's model.
        model.body = BaseInfoUtil.getCpParams(mContext, sinfo, stype);
        // Shown before the asynchronous start; both callbacks run on this thread's looper, since
        // the prepay Handler is created in start(), and they dismiss the dialog there.
        loadingDialog = ProgressDialog.show(mContext, "", "正在加载数据");
        WeChatPrePayManager.getInstance().start(mContext, model, new IPrepareCallback() {
            @Override
            public void onSuccess(String resultMsg) {
                try {
                    JSONObject prObj = new JSONObject(resultMsg);
                    mPayType = prObj.getInt("type");
                    JyPayLog.i("FFF", "WeChatPrePayManager-onSuccess->" + resultMsg);
                    MethodPay methodPay = MethodPay.getInstance();
                    // Type 1 continues to payment, 0 and -1 fail with fixed messages, and any
                    // other value invokes no callback at all.
                    switch (mPayType) {
                        case 1:
                            // Registered before payMethod1 so that this object is the receiver
                            // when sendMessage later delivers the WeChat result.
                            NotifyMessageManager.getInstance().setNotifyMessage(JyPayManager.this);
                            methodPay.payMethod1(JyPayManager.this.mContext, resultMsg, mListener);
                            break;
                        case 0:
                            mListener.onFailed("支付未启用");
                            break;
                        case -1:
                            mListener.onFailed("签名错误");
                            break;
                        default:
                            break;
                    }
                    // Runs on the callback's looper thread and delays dismissing the dialog by 600
                    // ms.
                    Thread.sleep(600);
                } catch (Exception e) {
                    e.printStackTrace();
                    JyPayLog.e("FFF", "wxPay-onPayFailed-->" + e.getMessage());
                    mListener.onFailed("10000");
                }
                loadingDialog.dismiss();
            }

            @Override
            public void onFail(String failMsg) {
                mListener.onFailed(failMsg);
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Same flow as the sinfo/stype overload, but without the success log, and the body comes from
     * the caller's model.
     */
    public void wxPay(Activity mContext, final PreModel model, final IPayCallBack call) {
        this.mContext = mContext;
        this.mListener = call;
        loadingDialog = ProgressDialog.show(mContext, "", "正在加载数据");
        WeChatPrePayManager.getInstance().start(mContext, model, new IPrepareCallback() {
            @Override
            public void onSuccess(String resultMsg) {
                try {
                    JSONObject prObj = new JSONObject(resultMsg);
                    mPayType = prObj.getInt("type");
                    MethodPay methodPay = MethodPay.getInstance();
                    switch (mPayType) {
                        case 1:
                            NotifyMessageManager.getInstance().setNotifyMessage(JyPayManager.this);
                            methodPay.payMethod1(JyPayManager.this.mContext, resultMsg, mListener);
                            break;
                        case 0:
                            mListener.onFailed("支付未启用");
                            break;
                        case -1:
                            mListener.onFailed("签名错误");
                            break;
                        default:
                            break;
                    }
                    Thread.sleep(600);
                } catch (Exception e) {
                    e.printStackTrace();
                    JyPayLog.e("FFF", "wxPay-onPayFailed-->" + e.getMessage());
                    mListener.onFailed("10000");
                }
                loadingDialog.dismiss();
            }

            @Override
            public void onFail(String failMsg) {
                mListener.onFailed(failMsg);
                loadingDialog.dismiss();
            }
        });
    }

    public void aliPay(final Activity activity, PreModel model, final IPayCallBack call) {
        mContext = activity;
        mListener = call;
        loadingDialog = ProgressDialog.show(mContext, "", "正在加载数据");
        AliPrePayManager.getInstance().start(mContext, model, new IPrepareCallback() {
            @Override
            public void onSuccess(String resultMsg) {
                try {
                    final String orderInfo = resultMsg;   // 订单信息
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // payV2 blocks until the Alipay flow ends, which is why it runs on a
                            // separately started thread; the true argument asks the SDK to show
                            // its own loading UI.
                            PayTask alipay = new PayTask(mContext);
                            Map<String, String> result = alipay.payV2(orderInfo, true);
                            Log.i("FFF", "msp-->" + result.toString());

                            PayResult payResult = new PayResult(result);
                            final String resultStatus = payResult.getResultStatus();
                            // resultStatus 为9000代表支付成功

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only the status "9000" counts as success; any other status
                                    // string is passed through unchanged as the failure message.
                                    if (TextUtils.equals(resultStatus, "9000")) {
                                        mListener.onSuccess();
                                    } else {
                                        mListener.onFailed("" + resultStatus);
                                    }
                                }
                            });
                        }
                    };
                    new Thread(payRunnable).start();
                } catch (Exception e) {
                    e.printStackTrace();
                    JyPayLog.e("FFF", "wxPay-onPayFailed-->" + e.getMessage());
                    mListener.onFailed("10000");
                }
                // Runs right after the pay thread starts, so the dialog closes before Alipay
                // returns a result.
                loadingDialog.dismiss();
            }

            @Override
            public void onFail(String failMsg) {
                mListener.onFailed(failMsg);
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Maps the WeChat result string: "success" calls onSuccess, "nopay" fails with "1012", and
     * anything else, including an empty string, fails with "1013".
     */
    @Override
    public void sendMessage(String message) {
        if (message.equals("success")) {
            mListener.onSuccess();
        } else if (message.equals("nopay")) {
            mListener.onFailed("1012");
        } else {
            mListener.onFailed("1013");
        }
    }
}
