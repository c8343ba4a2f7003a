/*
 * Turns the intent WeChat sends back into a result: onCreate and onNewIntent pass it to the SDK,
 * which calls onResp on this activity. Only a successful SENDAUTH response goes on; its code is
 * sent to the server through UserApi.commonWxLogin. A server State of 1 saves the user through
 * UserStore and posts BusEvent(10); anything else shows a failure toast. The activity finishes on
 * every path, including network failure.
 */
package com.talsavel.calm.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talsavel.calm.R;
import com.talsavel.calm.bean.LoginWxRect;
import com.talsavel.calm.bean.UserModel;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.event.BusEvent;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.http.base.GenericCallback;
import com.talsavel.calm.network.UserApi;
import com.talsavel.calm.util.CommonUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Receives the WeChat sign-in answer started by InlandLoginActivity.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    public static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, WX_APP_ID, false);
        // The SDK reads the intent and calls back onReq or onResp on this handler.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes a later getIntent() return the newest intent instead of the one that
        // first created the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Any other response type or error code, such as a cancel, finishes the activity at once
        // with no toast and no server call.
        if (resp.getType() != ConstantsAPI.COMMAND_SENDAUTH || resp.errCode != BaseResp.ErrCode.ERR_OK) {
            finish();
            return;
        }
        // The cast holds because the type was checked as COMMAND_SENDAUTH above; the auth code is
        // exchanged for a user on the server.
        UserApi.commonWxLogin(this, ((SendAuth.Resp) resp).code, new GenericCallback<LoginWxRect>() {
            @Override
            public void onSucceed(LoginWxRect loginWxRect) {
                if (loginWxRect == null || loginWxRect.State != 1) {
                    // Shows the server's Message when the reply and its Message are both present,
                    // and otherwise the generic login_failed string.
                    CommonUtils.showToast(WXEntryActivity.this, loginWxRect != null && loginWxRect.Message != null
                            ? loginWxRect.Message : getResources().getString(R.string.login_failed));
                } else {
                    CommonUtils.showToast(WXEntryActivity.this, getResources().getString(R.string.login_succuse));
                    UserStore.saveUser(WXEntryActivity.this, new UserModel(loginWxRect));
                    RxBus.getInstance().post(new BusEvent(10));
                }
                finish();
            }

            @Override
            public void onFailed(Throwable throwable) {
                CommonUtils.showToast(WXEntryActivity.this, getResources().getString(R.string.login_failed));
                finish();
            }
        });
    }
}
