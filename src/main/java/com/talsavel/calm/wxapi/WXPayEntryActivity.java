package com.talsavel.calm.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.talsavel.calm.util.WeChatPrefs;
import com.talsavel.jypay.util.BridgeUtils;

public class WXPayEntryActivity extends Activity {

    final String successStatus = "success";
    final String failureStatus = "failure";
    final String noPayStatus = "nopay";
    private String appId = "";

    @Override
    protected void onStart() {
        super.onStart();
        appId = WeChatPrefs.getWxId(this, "");
        if (!TextUtils.isEmpty(appId)) {
            System.err.println("微信appId为--------------" + appId);
        } else {
            System.err.println("微信appId为空");
            BridgeUtils.getInstace().setResult("");
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
