/*
 * Shows an email/password and Facebook sign-in screen over a blurred background. On success it
 * stores the user, starts loading the music catalog and closes. onCreate lays out the views, wires
 * the listeners and subscribes to the RxBus, and onDestroy releases that subscription. The email
 * path validates input in onClick and calls login. The Facebook path runs through the SDK
 * callback, which onActivityResult feeds, into loginWithFacebook. Both paths end the same way:
 * they save a UserModel, post bus event 10, start loadUserData and finish.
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
import android.util.Log;
import android.view.MotionEvent;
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
import com.talsavel.calm.data.MusicStore;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.R;
import com.talsavel.calm.bean.AllMusicsModel;
import com.talsavel.calm.bean.CommonFbLoginRes;
import com.talsavel.calm.bean.LoginSignRes;
import com.talsavel.calm.bean.UserModel;
import com.talsavel.calm.event.BusEvent;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.http.base.GenericCallback;
import com.talsavel.calm.network.UserApi;
import com.talsavel.calm.ui.base.BaseActivity;
import com.talsavel.calm.util.NetworkUtil;
import com.talsavel.calm.util.BlurTransformation;
import com.talsavel.calm.util.AnalyticsUtil;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;
import com.jayfeng.lesscode.core.NetworkLess;
import com.jayfeng.lesscode.core.KeyBoardLess;
import com.jayfeng.lesscode.core.ToastLess;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Subscription;

/**
 * The activity is its own click and checkbox listener, so a single onClick switch on the view id
 * handles back, login, forgot-password and sign-up.
 */
public class ForeignLoginActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Holds this activity. initViews assigns it first, so every later toast, API call and store
     * write can use it.
     */
    private Context context;

    private EditText emailEdit;
    private EditText passwordEdit;
    private TextView signUpText;

    private LoginButton facebookLoginButton;
    /**
     * Collects Facebook login results. They only reach the callback registered in initViews once
     * onActivityResult hands the data over.
     */
    private CallbackManager callbackManager;

    private Button logInButton;
    private TextView forgotPasswordText;

    private ImageView blurView;
    private ImageView backButton;
    private LinearLayout facebookLayout;
    /**
     * Kept so that onDestroy can unsubscribe, which stops onBusEvent from running after the
     * activity is destroyed.
     */
    private Subscription subscription;

    public static void start(Context context) {
        // A plain explicit intent with no extras, so callers need only a Context.
        Intent starter = new Intent(context, ForeignLoginActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_in);

        CommonUtils.makeStatusBarTransparent(this);
        setToolbarVisible(false);
        initViews();
        // Listens for bus events only in order to close this screen, as handled in onBusEvent.
        subscription = RxBus.getInstance().observeOfType(BusEvent.class)
                .subscribe(this::onBusEvent);
    }


    private void onBusEvent(BusEvent busEvent) {
        // Both login paths post code 10 on success, so every subscriber filtering this way closes,
        // this activity included.
        if (busEvent.code == 10) {
            finish();
        }
    }

    /**
     * Left empty; the real setup happens in initViews, which onCreate calls directly.
     */
    @Override
    public void initView() {
    }

    private void initViews() {
        context = this;
        backButton = findViewById(R.id.iv_left);
        backButton.setOnClickListener(this);

        blurView = findViewById(R.id.blurview);
        // consumeTouch claims every touch on the blurred layer, so touches don't fall through to
        // anything beneath it.
        blurView.setOnTouchListener((v, event) -> consumeTouch(v, event));

        loadBlurBackground();

        logInButton = findViewById(R.id.bt_log_in);
        logInButton.setOnClickListener(this);

        facebookLoginButton = findViewById(R.id.bt_log_in_facebook);
        callbackManager = CallbackManager.Factory.create();

        forgotPasswordText = findViewById(R.id.tv_click_here);
        // setFlags replaces the paint's whole flag set, so the text ends up with the underline
        // flag only.
        forgotPasswordText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        forgotPasswordText.setOnClickListener(this);

        signUpText = findViewById(R.id.tv_sign_up);
        signUpText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        signUpText.setOnClickListener(this);

        facebookLayout = findViewById(R.id.ll_face);
        emailEdit = findViewById(R.id.et_email);
        passwordEdit = findViewById(R.id.et_password);

        // emojiFilter is a field initializer that runs at construction, so it is already set here
        // even though it is declared at the end. LengthFilter caps email at 30 characters and
        // password at 15.
        emailEdit.setFilters(new InputFilter[] { emojiFilter, new InputFilter.LengthFilter(30) });
        passwordEdit.setFilters(new InputFilter[] { emojiFilter, new InputFilter.LengthFilter(15) });


        boolean isInstall = CommonUtils.isPackageInstalled(context, "com.facebook.katana");
        if (!isInstall) {
            // INVISIBLE keeps the Facebook row's space in the layout, so the rest of the form
            // doesn't shift when the package is missing.
            facebookLayout.setVisibility(View.INVISIBLE);
        } else {
            facebookLayout.setVisibility(View.VISIBLE);
        }

        CheckBox checkBox = findViewById(R.id.cb_look);
        checkBox.setOnCheckedChangeListener(this);

        // rerequest makes the Facebook SDK ask again for permissions the user declined earlier.
        facebookLoginButton.setAuthType("rerequest");
        // The callback is registered only if the network is up when the screen is built. If it was
        // offline then, later results reach callbackManager with no callback to deliver them to.
        if (NetworkUtil.isNetworkAvailable(this)) {
            facebookLoginButton.registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {

                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            handleSuccess(loginResult);
                        }

                        public void handleSuccess(LoginResult loginResult) {
                            // A null result is only logged, so no spinner or toast appears.
                            if(loginResult!=null){
                                Log.e("facebooklogin", "onSuccess-->" + loginResult.toString());
                                loginWithFacebook(loginResult.getAccessToken());
                            }else{
                                Log.e("facebooklogin2", "onSuccess-->");
                            }
                        }

                        @Override
                        public void onCancel() {

                            Log.e("facebooklogin", "onCancel-->");
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            Log.e("facebooklogin", "onError-->" + exception.toString());
                        }
                    });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 152 is the request code given to the forgot-password screen, and its RESULT_OK closes
        // this screen too. Every other result, including a cancelled forgot-password, is tracked
        // as a Facebook login event and passed to the SDK.
        if (requestCode == 152 && resultCode == RESULT_OK) {
            finish();
        } else {
            AnalyticsUtil.trackEvent(this, "BUTTON_FACEBOOK_LOG_IN");
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onClick(View v) {
        // A click for which isFastClick reports true is dropped, which keeps a double tap from
        // starting two logins or two screens.
        if (CommonUtils.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.bt_log_in:
                KeyBoardLess.$hide(this, v);
                if (!NetworkLess.$online()) {
                    ToastLess.$(getResources().getString(R.string.please_connect_network));
                    return;
                }
                AnalyticsUtil.trackEvent(this, "BUTTON_LOG_IN");
                // Both values are trimmed, so an email typed with surrounding spaces is validated
                // and sent without them.
                String password = passwordEdit.getText().toString().trim();
                String email = emailEdit.getText().toString().trim();

                // Checks stop at the first failure, in the order password empty, email empty,
                // email format, password length. With both fields empty, only the password toast
                // shows.
                if (TextUtils.isEmpty(password)) {
                    CommonUtils.showToast(context, getResources().getString(R.string.please_enter_password));
                    return;
                }

                if (TextUtils.isEmpty(email)) {
                    CommonUtils.showToast(context, getResources().getString(R.string.please_enter_email));
                    return;
                }

                if (!CommonUtils.isEmailValid(email)) {
                    CommonUtils.showToast(context, getResources().getString(R.string.please_enter_correct_email));
                    return;
                }

                // Measured on the trimmed password: "abcd" is rejected and "abcde" passes.
                if (password.length() < 5) {
                    CommonUtils.showToast(context, getResources().getString(R.string.enter_at_least_six_digits));
                    return;
                }

                login(email, password);
                break;
            case R.id.tv_click_here:
                AnalyticsUtil.trackEvent(this, "BUTTON_CLICK_HERE");
                ForeignForgotPasswordActivity.startForResult(ForeignLoginActivity.this, 152);
                break;
            case R.id.tv_sign_up:
                AnalyticsUtil.trackEvent(this, "BUTTON_SIGN_UP");
                ForeignSignUpActivity.start(context);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Shows the spinner, then sends the credentials. On the success path the spinner stays up and
     * is hidden later by loadUserData; every failure path hides it here.
     */
    private void login(String email, String password) {
        showLoading(true);
        UserApi.emailLogin(context, email, "", password, new GenericCallback<LoginSignRes>() {

            @Override
            public void onSucceed(LoginSignRes loginRes) {
                handleLoginResult(loginRes);
            }

            public void handleLoginResult(LoginSignRes loginRes) {
                if (loginRes == null || loginRes.State != 1) {
                    showLoading(false);
                    // A null response falls back to the generic failure text. Appending "" turns a
                    // null Message into the string "null" instead of passing null to the toast.
                    ToastLess.$((loginRes != null ? loginRes.Message : getResources().getString(R.string.login_failed)) + "");
                } else {
                    ToastLess.$(getResources().getString(R.string.login_succuse));
                    UserModel user = new UserModel(loginRes.userInfo);
                    UserStore.saveUser(context, user);
                    // Posts 10 to close listening screens, then fetches user data. The activity
                    // finishes right away without waiting for that fetch.
                    RxBus.getInstance().post(new BusEvent(10));
                    loadUserData(ForeignLoginActivity.this);
                    finish();
                }
            }

            @Override
            public void onFailed(Throwable e) {
                showLoading(false);
                ToastLess.$(getResources().getString(R.string.login_failed));
            }
        });
    }

    private void loginWithFacebook(final AccessToken accessToken) {
        // Without a current Profile there is no name to send. The SDK session is logged out so
        // that a fresh Facebook attempt can start, and the network toast is shown.
        if (Profile.getCurrentProfile() == null) {
            LoginManager.getInstance().logOut();
            ToastLess.$(getResources().getString(R.string.please_connect_network));
            return;
        }
        showLoading(true);
        // The callback is raw, so onSucceed casts the Object to CommonFbLoginRes. A response of
        // another type would throw ClassCastException.
        UserApi.commonFbLogin(context, accessToken.getUserId(), Profile.getCurrentProfile().getName(), new GenericCallback() {

            @Override
            public void onSucceed(Object data) {
                handleFacebookResult((CommonFbLoginRes) data);
            }

            public void handleFacebookResult(CommonFbLoginRes loginRes) {
                if (loginRes == null || loginRes.State != 1) {
                    ToastLess.$((loginRes != null ? loginRes.Message : getResources().getString(R.string.login_failed)) + "");
                    showLoading(false);
                } else {
                    ToastLess.$(getResources().getString(R.string.login_succuse));
                    // Unlike the email path, this UserModel is built from the whole response
                    // rather than from a userInfo field.
                    UserModel user = new UserModel(loginRes);
                    UserStore.saveUser(context, user);
                    RxBus.getInstance().post(new BusEvent(10));
                    loadUserData(ForeignLoginActivity.this);
                    finish();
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
     * Runs after this activity has called finish, using the activity reference passed in. The
     * spinner is hidden on both success and failure.
     */
    private void loadUserData(Activity activity) {
        UserApi.getAllMusics(activity, new GenericCallback<AllMusicsModel>() {

            @Override
            public void onSucceed(AllMusicsModel allMusicsModel) {
                handleMusicData(allMusicsModel);
            }

            public void handleMusicData(AllMusicsModel allMusicsModel) {
                showLoading(false);
                // Data is saved only when State is 1. The one model is written into each section
                // store, the collect albums are built, and events 14 and 16 are posted. A null
                // model or any other State saves nothing and posts nothing.
                if (allMusicsModel != null && allMusicsModel.State == 1) {
                    MusicStore.saveAllMusics(activity, allMusicsModel);
                    MusicStore.saveSleepForums(activity, allMusicsModel);
                    MusicStore.saveMusicForums(activity, allMusicsModel);
                    MusicStore.saveMeditateForums(activity, allMusicsModel);
                    MusicStore.saveChildCourseForums(activity, allMusicsModel);
                    MusicStore.saveMasterCourseForums(activity, allMusicsModel);
                    MusicStore.saveBodyRelaxForums(activity, allMusicsModel);
                    MusicStore.buildCollectAlbums(activity, allMusicsModel);
                    RxBus.getInstance().post(new BusEvent(14));
                    RxBus.getInstance().post(new BusEvent(16));
                }
            }

            @Override
            public void onFailed(Throwable e) {
                // On failure nothing is saved, but event 10 is still posted, so listening screens
                // close just as they do after a login.
                RxBus.getInstance().post(new BusEvent(10));
                showLoading(false);
            }
        });
    }

    @SuppressLint("CheckResult")
    public void loadBlurBackground() {
        VideoPlayerContrller.getInstance(this).getCurVideoUrl();
        // The background is the bundled home_bg image drawn through BlurTransformation(40, 10).
        Glide.with(this).load(R.mipmap.home_bg)
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(40, 10)))
                .into(blurView);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        // Only cb_look is wired to this listener. Its checked state is passed to
        // togglePasswordVisible for the password field.
        if (id == R.id.cb_look) {
            CommonUtils.togglePasswordVisible(passwordEdit, isChecked);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // subscription is only assigned at the end of onCreate, so the null guard covers a destroy
        // that happens before that point.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }


    /**
     * Rejects input containing characters in the listed surrogate-pair ranges or the U+2600 to
     * U+27FF range, and toasts when it does.
     */
    private InputFilter emojiFilter = new InputFilter() {
        Pattern pattern = Pattern.compile(
                "[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]",
                Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Matches against the whole source, not just start to end, and any match rejects the
            // whole insertion. Pasting text that holds one such character drops the letters along
            // with it. Returning null accepts the input unchanged.
            Matcher emojiMatcher = pattern.matcher(source);
            if (emojiMatcher.find()) {
                ToastLess.$(getResources().getString(R.string.input_emoticons_are_not_supported));
                return "";
            }
            return null;
        }
    };


    /**
     * 拦截点击事件
     */
    private static boolean consumeTouch(View v, MotionEvent event) {
        // Returning true claims every touch event, not only clicks, so no view beneath the blur
        // layer receives one.
        return true;
    }

}
