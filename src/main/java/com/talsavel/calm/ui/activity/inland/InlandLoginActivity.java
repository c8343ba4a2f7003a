/*
 * Shows a login screen over a blurred background image, and its only way to sign in is a WeChat
 * authorization request. Clicks go through onClick. The back button finishes the screen. The
 * WeChat button checks the network and the installed client, shows a loading dialog and sends the
 * request from sendWxAuth. The dialog is dismissed when the request cannot be sent or when the
 * screen resumes, and an RxBus subscription made in onCreate and released in onDestroy closes the
 * screen on event 10.
 */
package com.talsavel.calm.ui.activity.inland;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talsavel.calm.R;
import com.talsavel.calm.event.BusEvent;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.ui.base.BaseActivity;
import com.talsavel.calm.util.BlurTransformation;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.util.LoadingDialogUtil;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;
import com.talsavel.calm.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.jayfeng.lesscode.core.NetworkLess;
import com.jayfeng.lesscode.core.ToastLess;

import rx.Subscription;

public class InlandLoginActivity extends BaseActivity implements View.OnClickListener{

    private ImageView backButton;
    private ImageView wechatButton;
    private ImageView backgroundView;
    private Context context;

    /**
     * Kept so onDestroy can unsubscribe; otherwise the bus would keep calling handleEvent after
     * the screen is gone.
     */
    private Subscription subscription;


    public static void start(Context context){
        Intent intent = new Intent(context, InlandLoginActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inland_login);

        CommonUtils.makeStatusBarTransparent(InlandLoginActivity.this);
        setToolbarVisible(false);
        initViews();

        // Receives every BusEvent posted on the bus; handleEvent does the filtering by code.
        subscription = RxBus.getInstance()
                .observeOfType(BusEvent.class)
                .subscribe( e -> handleEvent(e));
    }

    private void handleEvent(BusEvent event){
        // event code 10 closes this screen
        if (event.code == 10){
            finish();
        }
    }


    private void initViews(){
        // This activity serves as the context for the package check and for creating the WXAPI
        // object.
        context = this;

        backButton = findViewById(R.id.iv_left);
        backButton.setOnClickListener(this);
        wechatButton = findViewById(R.id.iv_wx);
        wechatButton.setOnClickListener(this);
        backgroundView = findViewById(R.id.blurview);
        // consume all touches on the background
        backgroundView.setOnTouchListener((v, event) -> true);

        loadBlurBackground();
    }


    @Override
    public void initView() {

    }



    @Override
    public void onClick(View view) {
        // When isFastClick reports a repeat tap, the click is dropped before any branch runs.
        if (CommonUtils.isFastClick()){
            return ;
        }
        switch (view.getId()){
            case R.id.iv_left:
                finish();
                break;
            case R.id.iv_wx:
                // The checks run in order: NetworkLess.$online(), then whether com.tencent.mm is
                // installed. A failing check passes its message string to ToastLess.$ and
                // returns without showing the loading dialog.
                if (!NetworkLess.$online()) {
                    ToastLess.$(getResources().getString(R.string.please_connect_network));
                    return;
                }
                if (!CommonUtils.isPackageInstalled(context, "com.tencent.mm")){
                    ToastLess.$(getResources().getString(R.string.install_wechat_client_first));
                    return ;
                }
                LoadingDialogUtil.show(InlandLoginActivity.this );
                sendWxAuth();
                break;
        }
    }

    // The answer comes back in WXEntryActivity, which logs in and posts event 10.
    private void sendWxAuth() {
        // The API object is created and registered with WXEntryActivity.WX_APP_ID on every call,
        // before the request is built.
        IWXAPI api = WXAPIFactory.createWXAPI(context, WXEntryActivity.WX_APP_ID, false);
        api.registerApp(WXEntryActivity.WX_APP_ID);
        SendAuth.Req req = new SendAuth.Req();
        // The scope asks for user-info access, and state is a fixed string that the SDK returns
        // with the response.
        req.scope = "snsapi_userinfo";
        req.state = "relax_wx_login";
        // A false result means the request never left, so no reply will arrive and the loading
        // dialog shown in onClick is closed here.
        if (!api.sendReq(req)) {
            LoadingDialogUtil.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the loading dialog whenever the user comes back to this screen, for example after
        // switching away for the auth request.
        LoadingDialogUtil.dismiss();
    }

    @SuppressLint("CheckResult")
    public void loadBlurBackground(){
        VideoPlayerContrller.getInstance(this).getCurVideoUrl();

        // The home_bg resource is drawn into backgroundView through BlurTransformation;
        // Glide.with(activity) ties the load to this activity's lifecycle.
        Glide.with(InlandLoginActivity.this).load(R.mipmap.home_bg)
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(40, 10))).into(backgroundView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is null only if onCreate never reached the subscribe call.
        if(subscription != null){
            subscription.unsubscribe();
        }
    }

}
