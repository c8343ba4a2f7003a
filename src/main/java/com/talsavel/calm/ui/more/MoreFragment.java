/*
 * Shows the "more" menu. Each entry is given a title and an icon, and all clicks go through one
 * onClick that switches on the view id. Most branches first record an analytics event, then either
 * push a fragment onto MainActivity or launch an activity, and some branches first check the
 * network, the login state or a storage permission. The visibility of the login area follows
 * UserStore, and the bottom layout follows the player show type. RxBus events with code 9 or 10
 * update these after creation. The host activity is cast to MainActivity throughout.
 */
package com.talsavel.calm.ui.more;

import android.Manifest;
import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.event.BusEvent;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.R;
import com.talsavel.calm.ui.activity.AlarmClockSettingActivity;
import com.talsavel.calm.ui.activity.BreatheTimeActivity;
import com.talsavel.calm.ui.activity.GCodeActivity;
import com.talsavel.calm.ui.activity.foreign.ForeignSignUpActivity;
import com.talsavel.calm.ui.base.BaseFragment;
import com.talsavel.calm.ui.home.MainActivity;
import com.talsavel.calm.ui.more.fragment.BodyRelaxFragment;
import com.talsavel.calm.ui.more.fragment.ChildCourseFragment;
import com.talsavel.calm.ui.more.fragment.MasterCourseFragment;
import com.talsavel.calm.ui.more.fragment.ProfileLoginFragment;
import com.talsavel.calm.ui.more.fragment.SettingFragment;
import com.talsavel.calm.ui.more.fragment.StatisticalFragment;
import com.talsavel.calm.util.AccountUtil;
import com.talsavel.calm.util.BlurTransformation;
import com.talsavel.calm.util.AnalyticsUtil;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;
import com.jayfeng.lesscode.core.NetworkLess;

import rx.Subscription;

import static com.bumptech.glide.request.RequestOptions.bitmapTransform;

public class MoreFragment extends BaseFragment implements View.OnClickListener {

    private LinearLayout bottomLayout;
    private Subscription subscription;
    private ImageView blurView;
    private LinearLayout signUpLayout;
    private LinearLayout loginLayout;
    private Button loginButton;
    private TextView signUpText;

    @Override
    protected void initView(View rootView) {
        blurView = rootView.findViewById(R.id.blurview);
        blurView.setOnTouchListener((v, e) -> consumeTouch(v, e));
        loadBlurBackground();
        bindItem(rootView.findViewById(R.id.item_child_course), getString(R.string.child_course), R.mipmap.ic_child_course);
        bindItem(rootView.findViewById(R.id.item_master_course), getString(R.string.master_course), R.mipmap.ic_master_course);
        bindItem(rootView.findViewById(R.id.item_body_relax), getString(R.string.body_relax), R.mipmap.ic_exercise_course);
        bindItem(rootView.findViewById(R.id.item_statistical), getString(R.string.statistical), R.mipmap.ic_statistical);
        bindItem(rootView.findViewById(R.id.item_setting), getString(R.string.setting), R.mipmap.ic_setting);

        bindItem(rootView.findViewById(R.id.item_breath), getString(R.string.setting_breath), R.mipmap.ic_breathe);

        bindItem(rootView.findViewById(R.id.item_sleep_alarm_clock), getString(R.string.setting_sleep_alarm_clock), R.mipmap.ic_sleep_alarm_clock);
        bindItem(rootView.findViewById(R.id.item_getup_alarm_clock), getString(R.string.setting_getup_alarm_clock), R.mipmap.ic_getup_alarm_clock);
        bindItem(rootView.findViewById(R.id.item_gcode), getString(R.string.g_code), R.mipmap.ic_gcode);

        loginButton = rootView.findViewById(R.id.bt_log_in);
        signUpText = rootView.findViewById(R.id.tv_sign_up);
        // setFlags replaces the text paint's whole flag set with the underline flag alone.
        signUpText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        signUpLayout = rootView.findViewById(R.id.ll_sign_up);
        // The sign-up row starts hidden, but its text still has a click listener.
        signUpLayout.setVisibility(View.GONE);

        loginButton.setOnClickListener(this);
        signUpText.setOnClickListener(this);
        loginLayout = rootView.findViewById(R.id.ll_login);

        bottomLayout = rootView.findViewById(R.id.ll_bottom_view);
        // A player show type of 1 shows the bottom layout, and any other value, such as 0, hides
        // it.
        if  (((MainActivity)activity).getPlayerShowType() ==1 ){
            bottomLayout.setVisibility(View.VISIBLE);
        }else {
            bottomLayout.setVisibility(View.GONE);
        }

        // This sets the starting state only; code 10 events refresh it later.
        updateLoginVisibility();

        subscription = RxBus.getInstance()
                .observeOfType(BusEvent.class)
                .subscribe(event -> handleEvent(event));

    }

    private void handleEvent(BusEvent event) {
        switch (event.code) {
            case 9:
                // Code 9 carries its flag in event.data, and unboxing it to a boolean throws if
                // the data is null or not a Boolean.
                boolean show = (boolean) event.data;
                if (show) {
                    bottomLayout.setVisibility(View.VISIBLE);
                } else {
                    bottomLayout.setVisibility(View.GONE);
                }
                break;
            case 10:
                updateLoginVisibility();
                break;
        }
    }

    private void updateLoginVisibility() {
        if (UserStore.isLoggedIn(activity)) {
            loginLayout.setVisibility(View.GONE);
        } else {
            loginLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each menu item must contain child views with the ids name and iv. The fragment is registered
     * as the click listener, so onClick can tell the items apart by their view ids, which this
     * method returns unchanged.
     */
    private View bindItem(View itemView, String title, int resId) {
        TextView titleTv = itemView.findViewById(R.id.name);
        ImageView imageView = itemView.findViewById(R.id.iv);
        imageView.setImageResource(resId);
        titleTv.setText(title);
        itemView.setOnClickListener(this);
        return itemView;
    }

    @Override
    public void onClick(View view) {
        // When CommonUtils.isFastClick reports true, the click is dropped before any analytics or
        // navigation happens.
        if (CommonUtils.isFastClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.item_child_course:
                AnalyticsUtil.trackEvent(activity, "BUTTON_CHILD_COURSE");
                ((MainActivity) activity).pushFragment(new ChildCourseFragment());
                break;
            case R.id.item_master_course:
                AnalyticsUtil.trackEvent(activity, "BUTTON_MASTER_COURSE");
                ((MainActivity) activity).pushFragment(new MasterCourseFragment());
                break;
            case R.id.item_body_relax:
                AnalyticsUtil.trackEvent(activity, "BUTTON_BODY_RELAX");
                ((MainActivity) activity).pushFragment(new BodyRelaxFragment());
                break;
            case R.id.item_statistical:
                // Statistics need a connection. Offline, only a toast is shown and no event is
                // tracked. Online, a logged-in user gets StatisticalFragment, and anyone else gets
                // ProfileLoginFragment.
                if (!NetworkLess.$online()) {
                    com.jayfeng.lesscode.core.ToastLess.$(getResources().getString(R.string.please_connect_network));
                } else {
                    AnalyticsUtil.trackEvent(activity, "BUTTON_STATISTICAL");
                    if (UserStore.isLoggedIn(activity)) {
                        ((MainActivity) activity).pushFragment(new StatisticalFragment());
                    } else {
                        ((MainActivity) activity).pushFragment(new ProfileLoginFragment());
                    }
                }
                break;
            case R.id.item_setting:
                AnalyticsUtil.trackEvent(activity, "BUTTON_SETTING");
                ((MainActivity) activity).pushFragment(new SettingFragment());
                break;
            case R.id.item_sleep_alarm_clock:
                AnalyticsUtil.trackEvent(activity, "BUTTON_SETTING_SLEEP_ALARM_CLOCK");
                // Both alarm items request WRITE_EXTERNAL_STORAGE through CommonUtils, and its
                // callback opens the alarm settings screen.
                CommonUtils.requestPermissions(getActivity(),getResources().getString(R.string.store_permissions),
                        granted -> onSleepAlarmPermission(granted),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                break;
            case R.id.item_getup_alarm_clock:
                AnalyticsUtil.trackEvent(activity, "BUTTON_SETTING_GETUPALARM_CLOCK");
                CommonUtils.requestPermissions(getActivity(),getResources().getString(R.string.store_permissions),
                        granted -> onGetupAlarmPermission(granted),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                break;
            case R.id.item_breath:
                AnalyticsUtil.trackEvent(activity, "BUTTON_BREATHE");
                BreatheTimeActivity.launch(activity);
                break;
            case R.id.item_gcode:
                AnalyticsUtil.trackEvent(activity, "BUTTON_STETING_GCODE");
                GCodeActivity.launch(activity);
                break;
            case R.id.bt_log_in:
                // The login button records no analytics event and leaves the flow to
                // AccountUtil.loginByRegion.
                AccountUtil.loginByRegion(activity);
                break;
            case R.id.tv_sign_up:
                AnalyticsUtil.trackEvent(activity, "BUTTON_MORE_SIGN_UP");
                ForeignSignUpActivity.start(activity);
                break;
        }
    }
    private void onSleepAlarmPermission(Boolean granted) {
        // Type 1 opens the sleep alarm settings, and type 2 in the method below opens the get-up
        // alarm settings.
        AlarmClockSettingActivity.start(activity, 1);
    }
    private void onGetupAlarmPermission(Boolean granted) {
        AlarmClockSettingActivity.start(activity, 2);
    }

    /**
     * The lint warning about an unused return value is suppressed, since Glide's into call returns
     * a target that is not kept here.
     */
    @SuppressLint("CheckResult")
    public void loadBlurBackground() {
        VideoPlayerContrller.getInstance(getActivity()).getCurVideoUrl();
        Glide.with(getActivity())
                .load(R.mipmap.home_bg)                     //网络/本地图片地址
                .apply(bitmapTransform(new BlurTransformation(40, 10)))
                .into(blurView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops code 9 and code 10 events from reaching this fragment's views after
        // it is destroyed.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    // swallows all touches on the blurred background
    private static boolean consumeTouch(View view, MotionEvent e) {
        return true;
    }

    @Override
    protected int getLayoutId() {
        // This layout must supply every view id that initView looks up.
        return R.layout.fragment_more;
    }
}
