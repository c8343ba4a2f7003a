/*
 * Receives WeChat's payment result and hands it to BridgeUtils as one of three strings: "success"
 * for ERR_OK, "nopay" for a user cancel, and "failure" for any other error code. The WeChat app id
 * comes from WeChatPrefs, and the SDK handler is built with that stored id in onCreate. onStart
 * reads the id again and, when it is empty, sets an empty result and finishes. Responses of any
 * type other than COMMAND_PAY_BY_WX finish the activity without setting a result.
 */
package com.talsavel.calm.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.talsavel.calm.util.WeChatPrefs;
import com.talsavel.jypay.util.BridgeUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    final String successStatus = "success";
    final String failureStatus = "failure";
    final String noPayStatus = "nopay";
    private String appId = "";
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the stored app id, or an empty string when none is saved; onStart checks for the
        // empty case.
        api = WXAPIFactory.createWXAPI(this, WeChatPrefs.getWxId(this, ""));
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        appId = WeChatPrefs.getWxId(this, "");
        if (!TextUtils.isEmpty(appId)) {
            System.err.println("微信appId为--------------" + appId);
        } else {
            System.err.println("微信appId为空");
            // An empty result string is what BridgeUtils receives when no app id is stored.
            BridgeUtils.getInstance().setResult("");
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Passes each new result intent to the SDK so onResp runs for it as well.
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                BridgeUtils.getInstance().setResult(successStatus);
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                BridgeUtils.getInstance().setResult(noPayStatus);
            } else {
                BridgeUtils.getInstance().setResult(failureStatus);
            }
        }
        finish();
    }
}
