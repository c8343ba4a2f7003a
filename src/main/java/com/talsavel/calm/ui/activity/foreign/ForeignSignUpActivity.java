/*
 * Runs an email sign-up screen. onClick routes taps, and doSignUp checks the trimmed name, email
 * and password locally before registering through UserApi. When registration reports State 1,
 * signIn logs in with the same credentials, stores the user, posts bus event code 10 and calls
 * loadMusicData, which caches the music catalog through MusicStore. The activity subscribes to
 * RxBus in initViews, finishes whenever code 10 arrives, and unsubscribes in onDestroy. All three
 * input fields share one emoji-rejecting filter, and each has its own length cap.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talsavel.calm.R;
import com.talsavel.calm.bean.AllMusicsModel;
import com.talsavel.calm.bean.LoginSignRes;
import com.talsavel.calm.bean.UserModel;
import com.talsavel.calm.data.MusicStore;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.event.BusEvent;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.http.base.GenericCallback;
import com.talsavel.calm.network.UserApi;
import com.talsavel.calm.ui.activity.H5Activity;
import com.talsavel.calm.ui.base.BaseActivity;
import com.talsavel.calm.util.AccountUtil;
import com.talsavel.calm.util.AnalyticsUtil;
import com.talsavel.calm.util.BlurTransformation;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;
import com.jayfeng.lesscode.core.NetworkLess;
import com.jayfeng.lesscode.core.ToastLess;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Subscription;

public class ForeignSignUpActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private Context context;
    private TextView logInText;
    private EditText nameInput;
    private EditText emailInput;
    private EditText passwordInput;
    private Button signUpButton;
    private ImageView backButton;
    private ImageView clearNameButton;
    private TextView termsText;
    private ImageView blurView;
    /**
     * Kept so onDestroy can unsubscribe; until then every BusEvent posted on the bus reaches
     * onBusEvent, which would call finish on this activity even after it is gone.
     */
    private Subscription busSubscription;

    /**
     * Uses a plain intent with no extras, so the screen needs nothing from its caller.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, ForeignSignUpActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        CommonUtils.makeStatusBarTransparent(this);
        setToolbarVisible(false);
        initViews();
    }

    /**
     * context is assigned first because the click handlers and the network callbacks below all
     * read it.
     */
    private void initViews() {
        context = this;
        backButton = findViewById(R.id.iv_left);
        backButton.setOnClickListener(this);
        blurView = findViewById(R.id.blurview);
        blurView.setOnTouchListener((v, event) -> consumeTouch(v, event));

        loadBlurBackground();

        logInText = findViewById(R.id.tv_log_in);
        logInText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        clearNameButton = findViewById(R.id.iv_name_delet);
        clearNameButton.setOnClickListener(this);
        signUpButton = findViewById(R.id.bt_sign_up);
        logInText.setOnClickListener(this);
        signUpButton.setOnClickListener(this);

        termsText = findViewById(R.id.tv_terms);
        termsText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        termsText.setOnClickListener(this);


        nameInput = findViewById(R.id.et_name);
        emailInput = findViewById(R.id.et_email);
        passwordInput = findViewById(R.id.et_password);
        // Each array replaces any filters set in the layout; emojiFilter runs before the length
        // cap, which limits the password to 15 characters, the name to 20 and the email to 30.
        passwordInput.setFilters(new InputFilter[]{emojiFilter, new InputFilter.LengthFilter(15)});
        nameInput.setFilters(new InputFilter[]{emojiFilter, new InputFilter.LengthFilter(20)});
        emailInput.setFilters(new InputFilter[]{emojiFilter, new InputFilter.LengthFilter(30)});
        CheckBox lookBox = findViewById(R.id.cb_look);
        lookBox.setOnCheckedChangeListener(this);

        // Every BusEvent on the bus is delivered here, including the code 10 event that signIn
        // posts from this same screen.
        busSubscription = RxBus.getInstance().observeOfType(BusEvent.class)
                .subscribe(busEvent -> onBusEvent(busEvent));
    }

    /**
     * Only code 10 acts; signIn posts it after a login and loadMusicData posts it when the catalog
     * request fails, so this screen finishes on either.
     */
    private void onBusEvent(BusEvent busEvent) {
        if (busEvent.code == 10) {
            finish();
        }
    }

    /**
     * isFastClick drops rapid repeat taps before any case runs. Only the terms and sign-up cases
     * check the network, and only login and sign-up hide the keyboard.
     */
    @Override
    public void onClick(View view) {
        if (CommonUtils.isFastClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.iv_name_delet:
                nameInput.setText("");
                break;
            case R.id.tv_terms:
                if (!NetworkLess.$online()) {
                    ToastLess.$(getResources().getString(R.string.please_connect_network));
                    return;
                }
                AnalyticsUtil.trackEvent(this, "BUTTON_TERMS");
                H5Activity.start(this, R.string.setting_xieyi, AccountUtil.getTermsUrl(this));
                break;
            case R.id.tv_log_in:
                com.jayfeng.lesscode.core.KeyBoardLess.$hide(this, view);
                AnalyticsUtil.trackEvent(this, "BUTTON_LOG_IN");
                // Opens the login screen without finishing this one, so this screen stays on the
                // back stack beneath it.
                ForeignLoginActivity.start(context);
                break;
            case R.id.bt_sign_up:
                com.jayfeng.lesscode.core.KeyBoardLess.$hide(this, view);
                if (!NetworkLess.$online()) {
                    ToastLess.$(getResources().getString(R.string.please_connect_network));
                    return;
                }
                AnalyticsUtil.trackEvent(this, "BUTTON_SIGN_UP");
                doSignUp();
                break;
        }
    }

    /**
     * Checks run in a fixed order: empty name, then empty email, then empty password, then
     * password length, then email format. The first failure shows its toast and returns, so the
     * user sees one message at a time. For example, a name of "  " trims to empty and shows the
     * name prompt even if the email is also blank.
     */
    private void doSignUp() {
        String name = nameInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();

        if (TextUtils.isEmpty(name)) {
            CommonUtils.showToast(context, getResources().getString(R.string.please_enter_first_name));
            return;
        } else if (TextUtils.isEmpty(email)) {
            CommonUtils.showToast(context, getResources().getString(R.string.please_enter_email));
            return;
        } else if (TextUtils.isEmpty(password)) {
            CommonUtils.showToast(context, getResources().getString(R.string.please_enter_password));
            return;
        }
        // The length check uses the trimmed password: "abcde" is rejected and "abcdef" passes.
        if (password.length() < 6) {
            CommonUtils.showToast(context, getResources().getString(R.string.enter_at_least_six_digits));
            return;
        }

        if (!CommonUtils.isEmailValid(email)) {
            CommonUtils.showToast(context, getResources().getString(R.string.please_enter_correct_email));
            return;
        }

        // Loading is shown before the request; the callbacks are responsible for hiding it.
        showLoading(true);

        UserApi.emailRegister(context, email, name, password, new GenericCallback() {
            @Override
            public void onSucceed(Object o) {
                handleSignUpResult((LoginSignRes) o);
            }

            // A State of 1 means registration was accepted, and the same email and password are
            // then used to sign in. Any other state shows the server's Message text.
            public void handleSignUpResult(LoginSignRes res) {
                if (res != null && res.State == 1) {
                    signIn(email, password);
                } else {
                    ToastLess.$("" + res.Message);
                }

                showLoading(false);
            }

            @Override
            public void onFailed(Throwable throwable) {
                ToastLess.$(getResources().getString(R.string.regist_failed));

                showLoading(false);
            }
        });
    }

    /**
     * Passes an empty string as the third argument to emailLogin. On success, loading is not
     * hidden here; that is left to loadMusicData's callbacks.
     */
    private void signIn(String email, String password) {
        showLoading(true);

        UserApi.emailLogin(context, email, "", password, new GenericCallback() {
            @Override
            public void onSucceed(Object o) {
                handleSignInResult((LoginSignRes) o);
            }

            public void handleSignInResult(LoginSignRes res) {
                if (res != null && res.State == 1) {
                    ToastLess.$(getResources().getString(R.string.regist_succuse));
                    // The user model is built from res.userInfo and saved before the bus event is
                    // posted, so it is already stored when listeners react to code 10.
                    UserModel userModel = new UserModel(res.userInfo);
                    UserStore.saveUser(context, userModel);
                    RxBus.getInstance().post(new BusEvent(10));

                    // The activity is passed in explicitly because finish() follows at once; the
                    // music callbacks keep using this reference for MusicStore writes and for
                    // showLoading.
                    loadMusicData(ForeignSignUpActivity.this);
                    finish();
                } else {
                    ToastLess.$("" + res.Message);
                    showLoading(false);
                }
            }

            @Override
            public void onFailed(Throwable throwable) {
                showLoading(false);
            }
        });
    }

    /**
     * When the catalog comes back with State 1, the whole model is saved, then each forum
     * category, then the collect albums, and only then are codes 14 and 16 posted. Any other state
     * only hides the loading indicator.
     */
    private void loadMusicData(Activity activity) {
        UserApi.getAllMusics(activity, new GenericCallback() {
            @Override
            public void onSucceed(Object o) {
                handleMusicResult((AllMusicsModel) o);
            }

            public void handleMusicResult(AllMusicsModel allMusic) {
                showLoading(false);

                if (allMusic != null && allMusic.State == 1) {
                    MusicStore.saveAllMusics(activity, allMusic);

                    MusicStore.saveSleepForums(activity, allMusic);
                    MusicStore.saveMeditateForums(activity, allMusic);
                    MusicStore.saveMusicForums(activity, allMusic);
                    MusicStore.saveChildCourseForums(activity, allMusic);
                    MusicStore.saveMasterCourseForums(activity, allMusic);
                    MusicStore.saveBodyRelaxForums(activity, allMusic);

                    MusicStore.buildCollectAlbums(activity, allMusic);

                    RxBus.getInstance().post(new BusEvent(14));
                    RxBus.getInstance().post(new BusEvent(16));
                }
            }

            @Override
            public void onFailed(Throwable throwable) {
                showLoading(false);
                // A failed catalog request still posts code 10, the same event a successful login
                // sends.
                RxBus.getInstance().post(new BusEvent(10));
            }
        });
    }

    /**
     * Glide.with(this) ties the image load to this activity's lifecycle; the blurred home_bg
     * bitmap fills blurView, which sits behind the form.
     */
    @SuppressLint("CheckResult")
    public void loadBlurBackground() {
        VideoPlayerContrller.getInstance(this).getCurVideoUrl();

        Glide.with(this).load(R.mipmap.home_bg)
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(40, 10)))
                .into(blurView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (busSubscription != null) {
            busSubscription.unsubscribe();
        }
    }

    // Swallows touches on the blurred background
    private static boolean consumeTouch(View view, MotionEvent event) {
        return true;
    }

    /**
     * The pattern matches surrogate pairs whose high half is D83C or D83D, and single characters
     * from U+2600 to U+27FF. It searches the whole source, not only start..end. On any match,
     * returning "" discards the entire insertion, so pasting "hi☀" inserts nothing. Returning null
     * keeps the input unchanged.
     */
    private InputFilter emojiFilter = new InputFilter() {
        Pattern emoji = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]",
                Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Matcher emojiMatcher = emoji.matcher(source);
            if (emojiMatcher.find()) {
                ToastLess.$(getResources().getString(R.string.input_emoticons_are_not_supported));
                return "";
            }
            return null;
        }
    };

    /**
     * Only cb_look is handled; checking it shows the password and unchecking it hides it again.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cb_look:
                CommonUtils.togglePasswordVisible(passwordInput, isChecked);
                break;
            default:
                break;
        }
    }

    /**
     * Left empty; this screen's setup happens in initViews, which onCreate calls.
     */
    @Override
    public void initView() {

    }
}
