/*
 * Shows an about screen with the app version, the user's uid for one login type, underlined text
 * rows that copy a string to the clipboard when tapped, and a blurred background image. onCreate
 * sets the layout, hides the toolbar and then calls initViews, which binds every view, attaches
 * this activity as the click listener and chooses the visible row by language. onClick then routes
 * each tap by view id: the back icon finishes the activity and each text row copies its own string
 * resource and shows a toast.
 */
package com.talsavel.calm.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.R;
import com.talsavel.calm.bean.UserModel;
import com.talsavel.calm.ui.base.BaseActivity;
import com.talsavel.calm.util.BlurTransformation;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    private ImageView ivBack;

    private ImageView blurImage;
    private TextView tv_tip;
    private TextView tv_tip2;
    private TextView tv_tip4;
    private TextView tv_tip3;

    private LinearLayout ll_tip3;
    private LinearLayout ll_tip4;

    /**
     * Starts the screen from any Context without extras, since everything shown is read from
     * resources and stored data.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews runs, or its findViewById calls would find
        // nothing to bind.
        setContentView(R.layout.activity_about);
        CommonUtils.makeStatusBarTransparent(this);
        setToolbarVisible(false);
        initViews();
    }

    /**
     * Left empty because binding happens in initViews, called directly from onCreate.
     */
    @Override
    public void initView() {

    }

    private void initViews() {
        TextView tvVersion = findViewById(R.id.tv_version);

        String curVersion = getResources().getString(R.string.current_version);


        // The version name is appended straight after the label resource, with no separator added
        // here.
        tvVersion.setText(curVersion + CommonUtils.getVersionName(this));
        tv_tip2 = findViewById(R.id.tv_tip2);

        tv_tip3 = findViewById(R.id.tv_tip3);
        // Underlining marks the rows that react to taps by copying text in onClick.
        tv_tip2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_tip3.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_tip2.setOnClickListener(this);
        tv_tip3.setOnClickListener(this);
        ivBack = findViewById(R.id.iv_left);
        ivBack.setOnClickListener(this);

        tv_tip = findViewById(R.id.tv_tip);

        tv_tip4 = findViewById(R.id.tv_tip4);
        tv_tip4.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_tip4.setOnClickListener(this);


        ll_tip3 = findViewById(R.id.ll_tip3);
        ll_tip4 = findViewById(R.id.ll_tip4);


        // Runs after tv_tip is bound above, since showUid writes to it.
        showUid();
        blurImage = findViewById(R.id.blurview);
        // Returning true consumes each touch on the blurred view, so it does not reach views
        // behind it.
        blurImage.setOnTouchListener((v, event) -> consumeTouchEvent(v, event));

        loadBlurBackground();

        String langCode = CommonUtils.getLanguageCode(this);
        // Any language code containing "ch" shows ll_tip4; every other code shows ll_tip3, and the
        // other row keeps its layout visibility.
        if (langCode.contains("ch")) {
            ll_tip4.setVisibility(View.VISIBLE);
        } else {
            ll_tip3.setVisibility(View.VISIBLE);
        }
    }

    private void showUid() {

        UserModel userModel = UserStore.getUser(this);
        // The uid appears only when it is non-empty and loginType equals 1; INVISIBLE, unlike
        // GONE, keeps the row's space in the layout.
        if (!TextUtils.isEmpty(userModel.uid) && userModel.loginType == 1) {
            tv_tip.setVisibility(View.VISIBLE);
            tv_tip.setText(getResources().getString(R.string.about_tip1) + " " + userModel.uid);
        } else {
            tv_tip.setVisibility(View.INVISIBLE);
        }
    }

    @SuppressLint("CheckResult")
    public void loadBlurBackground() {
        VideoPlayerContrller.getInstance(this).getCurVideoUrl();
        // Glide, bound to this activity's lifecycle, blurs the bundled background through
        // BlurTransformation before setting it on blurImage.
        Glide.with(this).load(R.mipmap.home_bg).apply(RequestOptions.bitmapTransform(new BlurTransformation(40, 10)))
                .into(blurImage);

    }

    @Override
    public void onClick(View view) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        switch (view.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_tip2:
                // The copied text comes from the string resource, not from what the tapped
                // TextView currently shows.
                clipboard.setText(getResources().getString(R.string.about_tip2));
                com.jayfeng.lesscode.core.ToastLess.$(getResources().getString(R.string.copied));
                break;
            case R.id.tv_tip3:
                clipboard.setText(getResources().getString(R.string.about_tip3));
                com.jayfeng.lesscode.core.ToastLess.$(getResources().getString(R.string.copied));
                break;
            case R.id.tv_tip4:
                clipboard.setText(getResources().getString(R.string.about_tip4));
                com.jayfeng.lesscode.core.ToastLess.$(getResources().getString(R.string.copied));
                break;
            // Taps from any other view id are ignored.
            default:
                break;
        }
    }


    // Swallows all touches on the blurred background
    private static boolean consumeTouchEvent(View v, MotionEvent event) {
        return true;
    }
}
