/*
 * Builds a settings screen over a blurred, touch-absorbing background. Each row gets a label and
 * icon, and its taps go to one click handler. That handler logs an analytics event, then opens a
 * page, starts an update check, or asks the user to confirm logout. A checkbox stores the
 * "SCENE_OFF" flag and sets the background volume either to the last saved level or to zero. The
 * checkbox is read from preferences at setup and read again whenever a bus event with code 18
 * arrives. Confirming logout clears the stored user, collected albums and subscribed flag, posts
 * bus events, and pops this screen.
 */
package com.talsavel.calm.ui.more.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.login.LoginManager;
import com.talsavel.calm.data.MusicStore;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.event.BusEvent;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.R;
import com.talsavel.calm.manager.UpdateManager;
import com.talsavel.calm.ui.activity.AboutActivity;
import com.talsavel.calm.ui.activity.H5Activity;
import com.talsavel.calm.ui.base.BaseFragment;
import com.talsavel.calm.util.AccountUtil;
import com.talsavel.calm.util.AnalyticsUtil;
import com.talsavel.calm.util.BlurTransformation;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.widget.BaseDialog;
import com.talsavel.calm.widget.exoplayer.VideoPlayerContrller;
import com.jayfeng.lesscode.core.NetworkLess;
import com.jayfeng.lesscode.core.ToastLess;

import java.util.ArrayList;

import rx.Subscription;

public class SettingFragment extends BaseFragment implements View.OnClickListener {

    private ImageView backButton;
    private RelativeLayout logOutItem;
    private RelativeLayout updateItem;
    private ImageView blurView;
    private CheckBox sceneOffCheckBox;
    /**
     * The hosting activity, captured in initView; preference, player, dialog and activity-start
     * calls all use it, so it is null until initView has run.
     */
    private Context context;
    /**
     * Kept so onDestroy can unsubscribe; otherwise onBusEvent could still touch the checkbox after
     * this fragment is gone.
     */
    private Subscription busSubscription;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initView(View view) {
        context = getActivity();
        blurView = view.findViewById(R.id.blurview);
        // consumeTouch always returns true, so touches on the blurred backdrop stop here and never
        // reach views drawn beneath it.
        blurView.setOnTouchListener((v, event) -> consumeTouch(v, event));
        loadBlurBackground();
        backButton = view.findViewById(R.id.iv_left);
        backButton.setOnClickListener(this);
        bindSettingItem(view.findViewById(R.id.item_clear), getString(R.string.clear), R.mipmap.ic_setting_clear);
        bindSettingItem(view.findViewById(R.id.item_help), getString(R.string.help), R.mipmap.ic_setting_help);
        bindSettingItem(view.findViewById(R.id.item_about), getString(R.string.about), R.mipmap.ic_setting_about);
        // bindSettingItem returns the view it was given, so this cast relies on item_update being
        // a RelativeLayout in the layout.
        updateItem = (RelativeLayout) bindSettingItem(view.findViewById(R.id.item_update), getString(R.string.update_vei), R.mipmap.ic_setting_gengxin);
        bindSettingItem(view.findViewById(R.id.item_zhengce), getString(R.string.setting_zhengce), R.mipmap.ic_setting_xieyi);
        bindSettingItem(view.findViewById(R.id.item_xieyi), getString(R.string.setting_xieyi), R.mipmap.ic_setting_fuwu);
        logOutItem = (RelativeLayout) bindSettingItem(view.findViewById(R.id.item_log_out), getString(R.string.log_out), R.mipmap.ic_setting_log_out);

        // The update row is shown only when AccountUtil.isDomestic() is true.
        if (AccountUtil.isDomestic()){
            updateItem.setVisibility(View.VISIBLE);
        } else {
            updateItem.setVisibility(View.GONE);
        }

        sceneOffCheckBox = view.findViewById(R.id.cb_sceneoff);
        sceneOffCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked at setup and in onBusEvent also fires this listener. Without this
                // check, merely restoring the state would rewrite preferences and reset the player
                // volume.
                if (!buttonView.isPressed()){
                    //非点击事件不处理
                    return;
                }
                buttonView.setChecked(isChecked);
                PrefsHelper.saveRelaxBoolean(context,"SCENE_OFF",isChecked);
                if (isChecked){
                    // Turning the box on copies "bacgroud_volume_last" into "bacgroud_volume" and
                    // into the player. For example, a saved 40 gives volume 40, and 25 is used if
                    // nothing was saved. Turning it off writes 0 but leaves the last-volume key
                    // alone, so the next enable can restore it.
                    int lastVolume = PrefsHelper.getFansInt(context,"bacgroud_volume_last", 25);
                    PrefsHelper.saveFansInt(context,"bacgroud_volume",lastVolume);
                    VideoPlayerContrller.getInstance(context).setVolume(lastVolume);
                } else {
                    PrefsHelper.saveFansInt(context,"bacgroud_volume",0);
                    VideoPlayerContrller.getInstance(context).setVolume(0);
                }
            }
        });
        sceneOffCheckBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only press-down plays the shrink animation. Returning false lets the checkbox
                // handle the touch normally, so it still toggles and reports isPressed.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Animation itemdown = AnimationUtils.loadAnimation(context,R.anim.itemdown);
                    v.startAnimation(itemdown);
                }
                return false;
            }
        });

        // Defaults to checked when the flag was never saved.
        boolean sceneOff = PrefsHelper.getRelaxBoolean(context,"SCENE_OFF",true);
        sceneOffCheckBox.setChecked(sceneOff);
        updateLogOutVisibility();

        // Every BusEvent seen by this subscription goes to onBusEvent; the subscription lives
        // until onDestroy.
        busSubscription = RxBus.getInstance()
                .observeOfType(BusEvent.class)
                .subscribe((event) -> onBusEvent(event));
    }

    private void onBusEvent(BusEvent event){
        // Only code 18 matters. The flag is read again with the same default of true, and the
        // resulting listener call is ignored because the box is not pressed.
        if (event.code == 18){
            sceneOffCheckBox.setChecked(PrefsHelper.getRelaxBoolean(context,"SCENE_OFF",true));
        }
    }

    /**
     * 设置登出按钮显示与隐藏
     */
    private void updateLogOutVisibility() {
        // Checked once at setup; logOut pops this screen, so the row needs no refresh here.
        if (UserStore.isLoggedIn(context)) {
            logOutItem.setVisibility(View.VISIBLE);
        } else {
            logOutItem.setVisibility(View.GONE);
        }
    }

    /**
     * The item view must contain children with ids name and iv. Their text and icon are set, the
     * click goes to onClick, and the same view is returned so callers can keep it.
     */
    private View bindSettingItem(View itemView, String name, int icRes) {
        TextView nameText = itemView.findViewById(R.id.name);
        ImageView iconView = itemView.findViewById(R.id.iv);
        iconView.setImageResource(icRes);
        nameText.setText(name);
        itemView.setOnClickListener(this);
        return itemView;
    }

    @Override
    public void onClick(View v) {
        // When CommonUtils.isFastClick reports true, the tap is dropped before any branch runs.
        if (CommonUtils.isFastClick()){
            return;
        }
        switch (v.getId()) {
            case R.id.iv_left:
                getFragmentManager().popBackStack();
                break;

            case R.id.item_about:
                AnalyticsUtil.trackEvent(getActivity(), "BUTTON_ABOUT");
                AboutActivity.start(context);
                break;

            case R.id.item_zhengce:
                AnalyticsUtil.trackEvent(getActivity(), "BUTTON_ZHENGCE");
                // The policy, terms and update rows all need a connection. Offline, they show a
                // toast and return without opening anything.
                if (!NetworkLess.$online()) {
                    ToastLess.$(getResources().getString(R.string.please_connect_network));
                    return;
                }

                H5Activity.start(context, R.string.setting_zhengce, AccountUtil.getPrivacyPolicyUrl(getActivity()));
                break;

            case R.id.item_xieyi:
                AnalyticsUtil.trackEvent(getActivity(), "BUTTON_XIEYI");
                if (!NetworkLess.$online()) {
                    ToastLess.$(getResources().getString(R.string.please_connect_network));
                    return;
                }

                H5Activity.start(context, R.string.setting_xieyi, AccountUtil.getTermsUrl(getActivity()));
                break;

            case R.id.item_update:
                AnalyticsUtil.trackEvent(getActivity(), "BUTTON_UPDATE");
                if (!NetworkLess.$online()) {
                    ToastLess.$(getResources().getString(R.string.please_connect_network));
                    return;
                }
                // The update check starts from onStoragePermission, the callback of this
                // write-storage permission request, not directly from here.
                CommonUtils.requestPermissions(getActivity(), getResources().getString(R.string.store_permissions),
                        granted -> onStoragePermission(granted), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                break;
            case R.id.item_log_out:
                AnalyticsUtil.trackEvent(getActivity(), "BUTTON_LOGOUT");
                // Logout needs confirmation: the left button only dismisses the dialog, and the
                // right one runs logOut.
                BaseDialog dialog = new BaseDialog(context);
                dialog.setTitleText(getResources().getString(R.string.prompt));
                dialog.setContentText(getResources().getString(R.string.sure_to_log_out));
                dialog.setLeftButton(getResources().getString(R.string.cancel), (dialogLeft) -> dismissDialog(dialog, dialogLeft));
                dialog.setRightButton(getResources().getString(R.string.log_out), (dialogRight) -> logOut(dialog, dialogRight));
                dialog.show();
                break;
        }
    }

    private void onStoragePermission(Boolean granted) {
        UpdateManager updateManager = new UpdateManager(getActivity());
        updateManager.checkUpdate(true);
    }

    private static void dismissDialog(BaseDialog dialog, View view) {
        dialog.dismiss();
    }

    private void logOut(BaseDialog dialog, View view) {
        // The login type is read before clearUser runs. Reading it afterwards would lose it, and a
        // login of type 2 would keep its Facebook session.
        if (UserStore.getUser(context).loginType == 2) {
            //facebook 登出
            LoginManager.getInstance().logOut();
        }
        UserStore.clearUser(context);
        clearUserData();
        // These events are posted only after local user data is cleared, in this order: BusEvent
        // 10, the plain value 13, then BusEvent 16.
        RxBus.getInstance().post(new BusEvent(10));
        PrefsHelper.saveRelaxBoolean(context, "isSubscribed", false);
        RxBus.getInstance().post(13);
        RxBus.getInstance().post(new BusEvent(16));
        ToastLess.$(getResources().getString(R.string.log_out_success));
        dialog.dismiss();
        // The dialog is dismissed before the pop, so it does not outlive this screen.
        getFragmentManager().popBackStack();
    }

    @SuppressLint("CheckResult")
    public void loadBlurBackground() {
        VideoPlayerContrller.getInstance(context).getCurVideoUrl();
        // Glide.with(this) ties the request to this fragment's lifecycle. The home background is
        // blurred with BlurTransformation(40, 10).
        Glide.with(this).load(R.mipmap.home_bg)
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(40, 10)))
                .into(blurView);
    }


    private void clearUserData() {
        //清除用户音乐列表
        MusicStore.saveCollectAlbums(context, new ArrayList());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a fragment destroyed before initView created the subscription.
        if (null != busSubscription){
            busSubscription.unsubscribe();
        }
    }

    private static boolean consumeTouch(View view, MotionEvent event) {
        return true;
    }
}
