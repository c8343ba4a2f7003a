/*
 * Resets an account password using an emailed verification code, and also offers Facebook sign-in
 * from the same screen. The send-code button checks connectivity and the email, calls
 * sendEmailCode and, on success, starts a one-minute countdown on that button. The confirm button
 * validates the email, code and new password, calls changePassword and closes on success. Facebook
 * login runs from the LoginButton through callbackManager, which onActivityResult must feed, into
 * loginWithFacebook. That method stores the user, posts bus events, fetches the music data and
 * returns RESULT_OK to the caller. The log-in and sign-up links switch to those screens and finish
 * this one.
 */
package com.talsavel.calm.ui.activity.foreign;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.talsavel.calm.network.UserApi;
import com.talsavel.calm.data.MusicStore;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.event.BusEvent;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.http.base.GenericCallback;
import com.talsavel.calm.R;
import com.talsavel.calm.bean.AllMusicsModel;
import com.talsavel.calm.bean.CommonFbLoginRes;
import com.talsavel.calm.bean.LoginSignRes;
import com.talsavel.calm.bean.UserModel;
import com.talsavel.calm.ui.base.BaseActivity;
import com.talsavel.calm.util.AnalyticsUtil;
import com.talsavel.calm.util.BlurTransformation;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.util.NetworkUtil;
import com.talsavel.calm.util.SendCodeCountDownTimer;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;
import com.jayfeng.lesscode.core.NetworkLess;
import com.jayfeng.lesscode.core.ToastLess;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForeignForgotPasswordActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private Context context;
    private EditText emailInput;
    private EditText passwordInput;
    private EditText codeInput;
    private TextView signUpView;
    private TextView logInView;
    private Button sendCodeButton;
    private Button confirmButton;
    private ImageView leftImageView;
    private LoginButton facebookLoginButton;
    /**
     * Created in initViews and shared between the LoginButton registration and onActivityResult,
     * so it must exist before any activity result arrives.
     */
    private CallbackManager callbackManager;
    private LinearLayout facebookLayout;
    private ImageView blurView;

    /**
     * RESULT_OK is set only after a successful Facebook login, so a password reset or any other
     * exit returns RESULT_CANCELED to the caller.
     */
    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ForeignForgotPasswordActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        CommonUtils.makeStatusBarTransparent(this);
        setToolbarVisible(false);
        initViews();
    }

    private void initViews() {
        context = this;

        leftImageView = findViewById(R.id.iv_left);
        leftImageView.setOnClickListener(this);
        blurView = findViewById(R.id.blurview);
        // Consume touches on the blurred background
        blurView.setOnTouchListener((v,event)->{
            return true;
        });
        loadBlurBackground();
        //登录fackbook按钮
        facebookLoginButton = findViewById(R.id.bt_log_in_facebook);
        // Must be created before registerCallback below and before onActivityResult forwards
        // results to it.
        callbackManager = CallbackManager.Factory.create();
        sendCodeButton = findViewById(R.id.bt_send_code);
        sendCodeButton.setOnClickListener(this);
        signUpView = findViewById(R.id.tv_sign_up);
        signUpView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        signUpView.setOnClickListener(this);
        logInView = findViewById(R.id.tv_log_in);
        logInView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        logInView.setOnClickListener(this);
        confirmButton = findViewById(R.id.bt_yes);
        confirmButton.setOnClickListener(this);

        facebookLayout = findViewById(R.id.ll_facebook);
        // The Facebook row is shown only when the named package is installed. INVISIBLE keeps its
        // space in the layout, so surrounding views do not shift.
        if (!CommonUtils.isPackageInstalled(context, "com.facebook.katana")) {
            facebookLayout.setVisibility(View.INVISIBLE);
        } else {
            facebookLayout.setVisibility(View.VISIBLE);
        }

        emailInput = findViewById(R.id.et_email);
        passwordInput = findViewById(R.id.et_password);
        codeInput = findViewById(R.id.et_code);
        // Filters run in order. emojiFilter first rejects the whole insertion if it holds a
        // matching character, then LengthFilter caps the field at 30 characters for email, 15 for
        // password and 10 for the code.
        emailInput.setFilters(new InputFilter[]{emojiFilter, new InputFilter.LengthFilter(30)});
        passwordInput.setFilters(new InputFilter[]{emojiFilter, new InputFilter.LengthFilter(15)});
        codeInput.setFilters(new InputFilter[]{emojiFilter, new InputFilter.LengthFilter(10)});

        CheckBox lookButton = findViewById(R.id.cb_look);
        // Checking the box routes through onCheckedChanged to toggle whether the password field
        // shows plain text.
        lookButton.setOnCheckedChangeListener(this);

        // The "rerequest" auth type makes Facebook ask again for permissions the user declined
        // earlier.
        facebookLoginButton.setAuthType("rerequest");
        // The callback is registered only if the network is available at the moment the screen is
        // built.
        if (NetworkUtil.isNetworkAvailable(this)) {
            facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

                @Override
                public void onSuccess(LoginResult loginResult) {
                    handleFacebookResult(loginResult);
                }

                // Cancel and error are ignored, leaving the screen unchanged with no message.
                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException error) {
                }

                public void handleFacebookResult(LoginResult loginResult) {
                    // A null result is ignored; otherwise its access token goes to
                    // loginWithFacebook.
                    if (loginResult != null) {
                        loginWithFacebook(loginResult.getAccessToken());
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // isFastClick drops rapid repeat taps, so one tap sends at most one request.
        if(CommonUtils.isFastClick()){
            return;
        }
        switch (view.getId()) {
            case R.id.bt_send_code:
                // The keyboard is hidden before any check, so it closes even when validation then
                // fails.
                com.jayfeng.lesscode.core.KeyBoardLess.$hide(ForeignForgotPasswordActivity.this, view);
                if (!NetworkLess.$online()) {
                    ToastLess.$(getResources().getString(R.string.please_connect_network));
                    return;
                }
                AnalyticsUtil.trackEvent(this, "BUTTON_SEND_CODE");
                String email = emailInput.getText().toString().trim();
                if (TextUtils.isEmpty(email)) {
                    CommonUtils.showToast(context, getResources().getString(R.string.please_enter_email));
                    return;
                }
                // Sending a code needs only an "@" somewhere, so "a@" passes here, while the
                // confirm path applies the stricter isEmailValid.
                if (!email.contains("@")) {
                    CommonUtils.showToast(context, getResources().getString(R.string.please_enter_correct_email));
                    return;
                }
                sendVerificationCode(email);
                break;
            case R.id.bt_yes:
                com.jayfeng.lesscode.core.KeyBoardLess.$hide(ForeignForgotPasswordActivity.this, view);
                if (!NetworkLess.$online()) {
                    ToastLess.$(getResources().getString(R.string.please_connect_network));
                    return;
                }
                AnalyticsUtil.trackEvent(this, "BUTTON_UPDATE_PASSWORD");
                String password = passwordInput.getText().toString().trim();
                // Reuses the email variable declared in the send-code case, because all switch
                // cases share one scope in Java.
                email = emailInput.getText().toString().trim();
                String code = codeInput.getText().toString().trim();
                // Checks run in a fixed order: password, email, code, email format, then password
                // length. Only the first failure is shown, so an empty password with an empty
                // email reports just the password.
                if (TextUtils.isEmpty(password)) {
                    CommonUtils.showToast(context, getResources().getString(R.string.please_enter_password));
                    return;
                }
                if (TextUtils.isEmpty(email)) {
                    CommonUtils.showToast(context, getResources().getString(R.string.please_enter_email));
                    return;
                }
                if (TextUtils.isEmpty(code)) {
                    CommonUtils.showToast(context, getResources().getString(R.string.please_enter_code));
                    return;
                }
                if (!CommonUtils.isEmailValid(email)) {
                    CommonUtils.showToast(context, getResources().getString(R.string.please_enter_correct_email));
                    return;
                }
                // Length is measured after trimming, and the 15-character input filter also
                // applies, so an accepted password has 6 to 15 characters.
                if (password.length() < 6) {
                    CommonUtils.showToast(context, getResources().getString(R.string.enter_at_least_six_digits));
                    return;
                }
                resetPassword(email, code, password);
                break;
            case R.id.tv_log_in:
                AnalyticsUtil.trackEvent(this, "BUTTON_LOG_IN");
                // Both links open the other screen and finish this one, so Back does not return
                // here.
                ForeignLoginActivity.start(context);
                finish();
                break;
            case R.id.tv_sign_up:
                AnalyticsUtil.trackEvent(this, "BUTTON_SIGN_UP");
                ForeignSignUpActivity.start(context);
                finish();
                break;
            case R.id.iv_left:
                finish();
                break;
        }
    }

    private void sendVerificationCode(String email) {
        UserApi.sendEmailCode(context, email, 1, new GenericCallback() {
            @Override
            public void onSucceed(Object data) {
                handleSendCodeResult((LoginSignRes) data);
            }

            public void handleSendCodeResult(LoginSignRes info) {
                // Only State 1 counts as success; any other state shows the response's Message
                // text.
                if (info != null && info.State == 1) {
                    ToastLess.$(getResources().getString(R.string.send_succuse));
                    // The countdown spans 1000 * 60 = 60000 ms with a 1000 ms tick, giving sixty
                    // one-second steps on sendCodeButton.
                    new SendCodeCountDownTimer(context, sendCodeButton, 1000 * 60, 1000).start();
                } else {
                    ToastLess.$(info.Message + "");
                }
            }

            @Override
            public void onFailed(Throwable e) {
                // Request failures show a fixed message instead of server text.
                ToastLess.$(getResources().getString(R.string.send_failed));
            }
        });
    }

    private void resetPassword(String email, String code, String password) {
        UserApi.changePassword(context, email, code, password, new GenericCallback() {
            @Override
            public void onSucceed(Object data) {
                handleResetResult((LoginSignRes) data);
            }

            public void handleResetResult(LoginSignRes info) {
                // On success the screen finishes without calling setResult, so the caller receives
                // RESULT_CANCELED.
                if (info != null && info.State == 1) {
                    ToastLess.$(getResources().getString(R.string.update_succuse));
                    finish();
                } else {
                    ToastLess.$(info.Message + "");
                }
            }

            @Override
            public void onFailed(Throwable e) {
                ToastLess.$(getResources().getString(R.string.update_failed));
            }
        });
    }

    @SuppressLint("CheckResult")
    public void loadBlurBackground() {
        VideoPlayerContrller.getInstance(this).getCurVideoUrl();
        // Glide.with(this) scopes the load to this activity, so the request follows the activity's
        // lifecycle.
        Glide.with(this)
                .load(R.mipmap.home_bg)
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(40, 10)))
                .into(blurView);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cb_look:
                CommonUtils.togglePasswordVisible(passwordInput, isChecked);
                break;
        }
    }

    @Override
    public void initView() {

    }

    /**
     * 使用facebook登录
     */
    private void loginWithFacebook(AccessToken fbToken) {
        // The login call needs the cached Profile for the display name. Without one, the Facebook
        // session is logged out and a connectivity message is shown.
        Profile profile = Profile.getCurrentProfile();
        if (profile == null) {
            LoginManager.getInstance().logOut();
            ToastLess.$(getResources().getString(R.string.please_connect_network));
            return;
        }

        // The loading indicator raised here is lowered on login failure, or later by syncUserData
        // once the music fetch after a successful login completes.
        showLoading(true);
        UserApi.commonFbLogin(context, fbToken.getUserId(), profile.getName(), new GenericCallback() {
            @Override
            public void onSucceed(Object data) {
                handleLoginResult((CommonFbLoginRes) data);
            }

            public void handleLoginResult(CommonFbLoginRes info) {
                // On success the user is saved before BusEvent(10) is posted, and the music fetch
                // starts before setResult and finish close the screen.
                if (info != null && info.State == 1) {
                    ToastLess.$(getResources().getString(R.string.login_succuse));
                    UserModel user = new UserModel(info);
                    UserStore.saveUser(context, user);
                    RxBus.getInstance().post(new BusEvent(10));
                    syncUserData(ForeignForgotPasswordActivity.this);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showLoading(false);
                    ToastLess.$(info.Message + "");
                }
            }

            @Override
            public void onFailed(Throwable e) {
                showLoading(false);
                ToastLess.$(getResources().getString(R.string.login_failed));
            }
        });
    }

    /**
     * Fetches all music data. When State is 1, it writes each MusicStore section and builds the
     * collected albums before posting BusEvent(14) and BusEvent(16). With any other state nothing
     * is stored or posted, though loading is still lowered.
     */
    private void syncUserData(Activity activity) {
        UserApi.getAllMusics(activity, new GenericCallback() {
            @Override
            public void onSucceed(Object object) {
                handleMusicData((AllMusicsModel) object);
            }

            public void handleMusicData(AllMusicsModel newMusics) {
                showLoading(false);
                if (newMusics != null && newMusics.State == 1) {
                    MusicStore.saveAllMusics(activity, newMusics);
                    MusicStore.saveSleepForums(activity,newMusics);
                    MusicStore.saveMeditateForums(activity,newMusics);
                    MusicStore.saveMusicForums(activity,newMusics);
                    MusicStore.saveChildCourseForums(activity,newMusics);
                    MusicStore.saveMasterCourseForums(activity,newMusics);
                    MusicStore.saveBodyRelaxForums(activity,newMusics);
                    MusicStore.buildCollectAlbums(activity, newMusics);

                    RxBus.getInstance().post(new BusEvent(14));
                    RxBus.getInstance().post(new BusEvent(16));
                }
            }

            @Override
            public void onFailed(Throwable e) {
                // A failed fetch lowers the loading indicator and posts BusEvent(10) a second
                // time.
                showLoading(false);
                RxBus.getInstance().post(new BusEvent(10));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is forwarded to callbackManager, which is how the LoginButton's
        // outcome reaches the registered callback. The analytics event is logged for any result,
        // whatever its request code.
        super.onActivityResult(requestCode, resultCode, data);
        AnalyticsUtil.trackEvent(this, "BUTTON_FACEBOOK_LOG_IN");
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Attached to all three inputs. Returning an empty string discards the whole inserted text,
     * while returning null keeps it unchanged.
     */
    private InputFilter emojiFilter = new InputFilter() {
        // Matches any single character in the listed ranges, with the ranges above the basic plane
        // written as surrogate pairs.
        Pattern pattern = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]",
                Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // find() scans the entire inserted source, so a paste of "hello" plus one matching
            // character is rejected entirely and a toast is shown.
            Matcher matcher = pattern.matcher(source);
            if (matcher.find()) {
                ToastLess.$(getResources().getString(R.string.input_emoticons_are_not_supported));
                return "";
            }
            return null;
        }
    };
}
