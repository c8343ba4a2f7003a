/*
 * Shows how many share passes are used, out of a fixed 3, over a blurred background image, and
 * shares an invitation link. onCreate reads the count from the intent before initViews builds the
 * label. Tapping share checks the network, then login, then storage permission. It encrypts the
 * user's uid with a fixed number, URL-encodes the result into the secret query of the share URL,
 * and hands the URL to ShareHelper as text. Any exception while building or sharing is swallowed,
 * so the tap then does nothing.
 */
package com.talsavel.calm.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talsavel.calm.R;
import com.talsavel.calm.bean.UserModel;
import com.talsavel.calm.network.ApiConfig;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.ui.base.BaseActivity;
import com.talsavel.calm.util.AccountUtil;
import com.talsavel.calm.util.AesEncryptor;
import com.talsavel.calm.util.AnalyticsUtil;
import com.talsavel.calm.util.BlurTransformation;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.util.ShareHelper;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;
import com.jayfeng.lesscode.core.NetworkLess;
import com.jayfeng.lesscode.core.ToastLess;

import java.net.URLEncoder;

public class ShareCodeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set to this activity in onCreate, before initViews reads it.
     */
    private Context context;
    private LinearLayout shareLayout;
    private TextView codeView;
    private ImageView blurView, leftButton;
    private int shareCount;

    public static void start(Context context, int shareCount) {
        Intent intent = new Intent(context, ShareCodeActivity.class);
        intent.putExtra("share_count", shareCount);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_code);
        context = this;
        CommonUtils.makeStatusBarTransparent(this);
        setToolbarVisible(false);
        // Defaults to 0 when the extra is missing, giving "0/3".
        shareCount = getIntent().getIntExtra("share_count", 0);
        initViews();
    }

    private void initViews() {
        blurView = findViewById(R.id.blurview);
        blurView.setOnTouchListener((v, event) -> ShareCodeActivity.consumeTouch(v, event));

        loadBlurBackground();

        shareLayout = findViewById(R.id.ll_share);
        shareLayout.setOnClickListener(this);
        codeView = findViewById(R.id.tv_code);

        leftButton = findViewById(R.id.iv_left);
        leftButton.setOnClickListener(this);

        // The language code decides word order: with count 2, a code containing "ch" shows the
        // label then "2/3", and any other code shows "2/3" then the label.
        if (CommonUtils.getLanguageCode(context).contains("ch")) {
            codeView.setText(getResources().getString(R.string.passes_used) + " " +shareCount + "/3");
        } else {
            codeView.setText(shareCount + "/3 " +getResources().getString(R.string.passes_used));
        }
    }

    @Override
    public void onClick(View v) {
        if (CommonUtils.isFastClick()) return;
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;

            case R.id.ll_share:
                // return ends onClick here, so no link is built while offline.
                if (!NetworkLess.$online()) {
                    ToastLess.$(getResources().getString(R.string.please_connect_network));
                    return;
                }
                if (!UserStore.isLoggedIn(context)) {
                    // Not logged in, so the login flow starts and nothing is shared on this tap.
                    AccountUtil.loginByRegion(ShareCodeActivity.this);
                    return;
                }
                UserModel user = UserStore.getUser(context);
                try {
                    // The plaintext is the uid, a comma and 97 (uid 1234 gives "1234,97"). It is
                    // encrypted with a fixed key string, then URL-encoded as UTF-8 so it fits in
                    // the query parameter.
                    String secret = URLEncoder.encode(AesEncryptor.encrypt(user.uid + "," + 97, "SHARE_SECRET_KEY"), "UTF-8");
                    String shareUrl = ApiConfig.RELAX_SHARE_URL + "?secret=" +secret;

                    // Permission is checked only after the link is built; without it, the settings
                    // dialog opens instead of sharing.
                    if (CommonUtils.hasPermission(ShareCodeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AnalyticsUtil.trackEvent(context, "BUTTON_SHARE_CODE");
                        ShareHelper.shareText(ShareCodeActivity.this, shareUrl);
                    } else
                        showSettingsDialog();
                } catch (Exception e) {
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void initView() {

    }

    @SuppressLint("CheckResult")
    public void loadBlurBackground() {
        VideoPlayerContrller.getInstance(this).getCurVideoUrl();

        // The background is a bundled image, blurred the same way as the album share screen.
        Glide.with(this)
                .load(R.mipmap.home_bg).
                apply(RequestOptions.bitmapTransform(new BlurTransformation(40, 10))).into(blurView);
    }

    /**
     * Returns true for every event, so touches on the blur view stop there.
     */
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }
}
