/*
 * Shows two recommended albums on the home screen and a gift icon tied to a share-reward flow.
 * initView binds the views and click handlers, lets PopManager's dismiss hook close the reward
 * popup, and subscribes to RxBus events. Event 3 fills both album slots through
 * loadRecommendations, and event 10 rechecks the gift icon. Tapping a slot plays its album from an
 * offline copy, or online after an isFree and subscription check. Tapping the gift requests the
 * share reward, which then opens a popup and refreshes user info, or starts ShareCodeActivity.
 */
package com.talsavel.calm.ui.home;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.data.MusicStore;
import com.talsavel.calm.R;
import com.talsavel.calm.bean.Album;
import com.talsavel.calm.bean.AllMusicsModel;
import com.talsavel.calm.bean.RecommendMusic;
import com.talsavel.calm.bean.ShareRewardRes;
import com.talsavel.calm.bean.UserModel;
import com.talsavel.calm.event.BusEvent;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.http.base.GenericCallback;
import com.talsavel.calm.manager.MusicManager;
import com.talsavel.calm.manager.PopManager;
import com.talsavel.calm.network.UserApi;
import com.talsavel.calm.ui.activity.ShareCodeActivity;
import com.talsavel.calm.ui.base.BaseFragment;
import com.talsavel.calm.util.AccountUtil;
import com.talsavel.calm.util.AnalyticsUtil;
import com.talsavel.calm.util.AnimationUtil;
import com.talsavel.calm.util.CommonUtils;
import com.jayfeng.lesscode.core.NetworkLess;
import com.jayfeng.lesscode.core.ToastLess;

import java.util.List;

import rx.Subscription;

public class AmbianceFragment extends BaseFragment implements View.OnClickListener {
    private ImageView ivRelax1, ivRelax2, ivHead2;
    private RelativeLayout rlAll2, rlAll1;
    private TextView tvName1, tvName2, tvAuthor2;
    /**
     * album1 and album2 stay null until loadRecommendations sees exactly two recommendations, and
     * the click handlers skip a slot whose album is null.
     */
    private Album album1;
    private Album album2;
    /**
     * A new popup is built on each showRewardPopup call. rewardShowing is set when it shows and
     * cleared in its dismiss listener, which blocks a second popup and lets hidePopup act only on
     * a popup that is open.
     */
    private PopupWindow rewardPopup;
    private boolean rewardShowing = false;

    /**
     * Kept so onDestroy can unsubscribe from the bus.
     */
    private Subscription subscription;
    private ImageView ivGift;

    @Override
    protected void initView(View view) {
        ivRelax1 = view.findViewById(R.id.iv_daly_relax);
        ivRelax1.setOnClickListener(this);
        ivRelax2 = view.findViewById(R.id.iv_daly_relax2);
        ivRelax2.setOnClickListener(this);
        ivHead2 = view.findViewById(R.id.iv_daly_head_2);
        ivHead2.setOnClickListener(this);
        tvName1 = view.findViewById(R.id.tv_name1);
        tvName2 = view.findViewById(R.id.tv_name2);
        tvAuthor2 = view.findViewById(R.id.tv_author2);
        rlAll1 = view.findViewById(R.id.rl_all1);
        rlAll2 = view.findViewById(R.id.rl_all2);
        rlAll1.setOnClickListener(this);
        rlAll2.setOnClickListener(this);
        ivGift = view.findViewById(R.id.iv_gift);
        ivGift.setOnClickListener(this);
        PopManager.setDismissListener(() -> {
            hidePopup();
        });
        // Each BusEvent goes to onRxEvent, and the handle is stored so the subscription can be
        // released in onDestroy.
        subscription = RxBus.getInstance().observeOfType(BusEvent.class).subscribe(busEvent -> onRxEvent(busEvent));
    }

    private void hidePopup() {
        // rewardPopup is null before the first reward, and rewardShowing is false once it has been
        // dismissed, so all three checks are needed.
        if (rewardPopup != null && rewardPopup.isShowing() && rewardShowing) {
            rewardPopup.dismiss();
        }
    }

    private void onRxEvent(BusEvent busEvent) {
        // Codes other than 3 and 10 are ignored.
        switch (busEvent.code) {
            case 3:
                loadRecommendations();
                break;
            case 10:
                // Event 10 rechecks the gift icon, under the same conditions as loadRecommendations.
                if (UserStore.isLoggedIn(activity) && !PrefsHelper.getRelaxBoolean(activity, "isSubscribed", false) && !AccountUtil.isDomestic())
                    AmbianceFragment.this.fetchUserInfo(this.activity, 1);
                else {
                    ivGift.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    private void loadRecommendations() {
        AllMusicsModel allMusics = MusicStore.getAllMusics(activity);
        // With no stored music list this returns before the gift check, so the gift icon keeps its
        // current visibility.
        if (allMusics == null)
            return;
        List<RecommendMusic> recommendMusics = allMusics.recommendMusics;
        // Only a list of exactly two fills the slots. Any other count keeps the albums from an
        // earlier load, or null, but still reaches the gift check below.
        if (recommendMusics != null && recommendMusics.size() == 2) {
            album1 = MusicStore.albumFromRecommend(recommendMusics.get(0));
            album2 = MusicStore.albumFromRecommend(recommendMusics.get(1));
            if (album1 != null) {
                album1.type = 4;
                // The title is today's date from getDateAfterDays(0) with dashes turned into
                // slashes, then an em dash, then the album name.
                tvName1.setText(CommonUtils.getDateAfterDays(0).replace("-", "/") + "—" + album1.name);
            }
            if (album2 != null) {
                album2.type = 4;
                tvName2.setText(album2.name);
                // Turns the first track's duration in seconds into m:ss. For example, 125 gives
                // mins "2" and secondsTime 5, padded to "05", so the text is "2:05". Minutes are
                // never padded. musics must hold at least one track, or get(0) throws.
                int durTmp = album2.musics.get(0).duration;
                String mins = durTmp / 60 + "";
                int secondsTime = durTmp % 60;
                String seconds;
                if (secondsTime < 10) {
                    seconds = "0" + secondsTime;
                } else {
                    seconds = secondsTime + "";
                }
                String duration = mins + ":" + seconds;
                tvAuthor2.setText(duration);
                // The launcher icon is the placeholder, the error image and the fallback.
                // RoundedCorners(100) rounds the cover before it goes into ivHead2.
                RequestOptions options = new RequestOptions()
                        .placeholder(R.mipmap.ic_launcher)
                        .error(R.mipmap.ic_launcher)
                        .fallback(R.mipmap.ic_launcher);
                Glide.with(activity)
                        .load(album2.coverImg)
                        .apply(RequestOptions.bitmapTransform(new RoundedCorners(100)))
                        .apply(options)
                        .into(ivHead2);
            }

        }
        // The gift icon is considered only for a logged-in, non-subscribed, non-domestic user.
        // fetchUserInfo with action 1 then sets its visibility, and in every other case it is
        // hidden.
        if (UserStore.isLoggedIn(activity) && !PrefsHelper.getRelaxBoolean(activity, "isSubscribed", false) && !AccountUtil.isDomestic())
            AmbianceFragment.this.fetchUserInfo(this.activity, 1);
        else {
            ivGift.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_ambiance;
    }

    @Override
    public void onClick(View v) {
        // Drops rapid repeat taps before any routing.
        if (CommonUtils.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.rl_all1:
            case R.id.iv_daly_relax:
                if (album1 != null) {
                    // The offline lookup is only a presence check on the first track's id.
                    // Playback still uses album1, not the album it returns.
                    Album album = MusicStore.getOfflineAlbumByMusicId(activity, album1.musics.get(0).id);
                    if (album != null) {
                        CommonUtils.playWithNetworkCheck(activity, album1.musics.get(0).id, () -> {
                            playAlbum1Cached();
                        });
                    } else {
                        // With no offline copy, playback needs the network, so it shows a toast
                        // and stops.
                        if (!NetworkLess.$online()) {
                            ToastLess.$(getResources().getString(R.string.please_connect_network));
                            return;
                        }
                        AnalyticsUtil.trackEvent(activity, "BUTTON_HOME_FRIST");
                        // Tracks with isFree 0 go through the subscription check. Any other value
                        // plays directly after the network check.
                        if (album1.musics.get(0).isFree == 0) {
                            playAlbumIfVip(album1);
                        } else {
                            CommonUtils.playWithNetworkCheck(activity, album1.musics.get(0).id, () -> playAlbum1Unlocked());
                        }
                    }
                }
                break;
            case R.id.rl_all2:
            case R.id.iv_daly_relax2:
            case R.id.iv_daly_head_2:
                // Same flow as the first slot, with its own analytics event.
                if (album2 != null) {
                    Album album = MusicStore.getOfflineAlbumByMusicId(activity, album2.musics.get(0).id);
                    if (album != null) {
                        CommonUtils.playWithNetworkCheck(activity, album2.musics.get(0).id, () -> {
                            playAlbum2Cached();
                        });
                    } else {
                        if (!NetworkLess.$online()) {
                            ToastLess.$(getResources().getString(R.string.please_connect_network));
                            return;
                        }
                        AnalyticsUtil.trackEvent(activity, "BUTTON_HOME_SECOND");
                        if (album2.musics.get(0).isFree == 0) {
                            playAlbumIfVip(album2);
                        } else {
                            CommonUtils.playWithNetworkCheck(activity, album2.musics.get(0).id, () -> playAlbum2Unlocked());
                        }
                    }
                }
                break;
            // The reward request needs the network first and then a login. Without a login it
            // opens the login page instead.
            case R.id.iv_gift:
                if (!NetworkLess.$online()) {
                    ToastLess.$(getResources().getString(R.string.please_connect_network));
                    return;
                }
                if (!UserStore.isLoggedIn(activity)) {
                    AccountUtil.openLoginPage(activity);
                    return;
                }
                fetchShareReward();
                break;
            default:
                break;
        }
    }

    /**
     * All four play helpers start their album at track index 0.
     */
    private void playAlbum1Cached() {
        MusicManager.getInstance().getListener().playMusic(album1, 0);
    }

    private void playAlbum1Unlocked() {
        MusicManager.getInstance().getListener().playMusic(album1, 0);
    }

    private void playAlbum2Cached() {
        MusicManager.getInstance().getListener().playMusic(album2, 0);
    }

    private void playAlbum2Unlocked() {
        MusicManager.getInstance().getListener().playMusic(album2, 0);
    }

    /**
     * Reads the cached subscription flag, which fetchUserInfo updates when action is not 1. A
     * non-subscriber is sent to the account page instead of playing.
     */
    private void playAlbumIfVip(final Album album) {
        if (PrefsHelper.getRelaxBoolean(activity, "isSubscribed", false)) {
            CommonUtils.playWithNetworkCheck(activity, album.musics.get(0).id, () -> {
                playAlbum(album);
            });
        } else {
            AccountUtil.openAccountPage(activity);
        }
    }

    private static void playAlbum(final Album album) {
        MusicManager.getInstance().getListener().playMusic(album, 0);
    }

    /**
     * Action 1 sets the gift icon from isFinishShare. Any other action, such as the 2 sent after a
     * reward, stores the subscription flag and posts codes 13 and 14.
     */
    private void fetchUserInfo(Activity activity, int action) {
        UserApi.getStartData(activity, new GenericCallback() {
            @Override
            public void onSucceed(Object obj) {
                handleUserInfo((UserModel) obj);
            }

            @Override
            public void onFailed(Throwable throwable) {
                ivGift.setVisibility(View.GONE);
            }

            public void handleUserInfo(UserModel userModel) {
                // A reply that is null or has a Status other than 1 hides the gift for every
                // action.
                if (userModel != null && userModel.Status == 1) {
                    // Copies only isVip and isFinishShare into the stored user and keeps the rest
                    // of its fields before saving.
                    UserModel model = UserStore.getUser(activity);
                    model.isVip = userModel.isVip;
                    model.isFinishShare = userModel.isFinishShare;
                    UserStore.saveUser(activity, model);
                    if (action == 1)
                        // gift icon visibility follows the share state
                        switch (userModel.isFinishShare) {
                            // isFinishShare 0 shows the icon, 1 hides it, and 2 shows it and
                            // starts AnimationUtil.rotate(ivGift, 10, 1000). Other values leave it
                            // unchanged.
                            case 0:
                                ivGift.setVisibility(View.VISIBLE);
                                break;
                            case 1:
                                ivGift.setVisibility(View.GONE);
                                break;
                            case 2:
                                ivGift.setVisibility(View.VISIBLE);
                                AnimationUtil.rotate(ivGift, 10, 1000);
                                break;
                            default:
                                break;
                        }
                    else {
                        // Any isVip above zero counts as subscribed, and that decides whether
                        // playAlbumIfVip plays or opens the account page.
                        if (userModel.isVip > 0)
                            PrefsHelper.saveRelaxBoolean(activity, "isSubscribed", true);
                        else
                            PrefsHelper.saveRelaxBoolean(activity, "isSubscribed", false);
                        // Posted as plain integers, not as BusEvent objects.
                        RxBus.getInstance().post(13);
                        RxBus.getInstance().post(14);
                    }
                } else {
                    ivGift.setVisibility(View.GONE);
                }
            }
        });
    }

    private void fetchShareReward() {
        UserApi.shareReward(activity, new GenericCallback() {
            @Override
            public void onSucceed(Object obj) {
                handleShareReward((ShareRewardRes) obj);
            }

            @Override
            public void onFailed(Throwable throwable) {
                AnalyticsUtil.trackEvent(activity, "BUTTON_HOME_REWARD_FAIL");
                ivGift.setVisibility(View.GONE);
            }

            public void handleShareReward(ShareRewardRes shareRewardRes) {
                // A reply that is null or has a State other than 1 changes nothing on screen.
                // isSuccess 1 grants the reward, and any other value opens ShareCodeActivity with
                // nowCount.
                if (shareRewardRes != null && shareRewardRes.State == 1) {
                    if (shareRewardRes.isSuccess == 1) {
                        AnalyticsUtil.trackEvent(activity, "BUTTON_GET_REWARD");
                        // Stops the rotation started for share state 2 before hiding the icon.
                        ivGift.clearAnimation();
                        ivGift.setVisibility(View.GONE);
                        showRewardPopup(shareRewardRes.description);
                        // Refreshes user info with action 2 so the stored subscription flag picks
                        // up the reward.
                        fetchUserInfo(activity, 2);
                    } else {
                        AnalyticsUtil.trackEvent(activity, "BUTTON_HOME_SHARE_CODE");
                        ShareCodeActivity.start(activity, shareRewardRes.nowCount);
                    }
                }
            }
        });
    }

    private void showRewardPopup(String desc) {
        // While a popup is showing, further calls do nothing, so popups never stack.
        if (!rewardShowing) {
            rewardShowing = true;
            View contentViewComplete = LayoutInflater.from(getActivity()).inflate(R.layout.reward_pop, null);
            rewardPopup = new PopupWindow(contentViewComplete, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ImageView exitButton = contentViewComplete.findViewById(R.id.iv_dismiss);
            TextView tvInfo = contentViewComplete.findViewById(R.id.tv_info);
            tvInfo.setText(desc);
            // Dims the activity window to 0.4 alpha, and onRewardPopupDismissed restores it to 1.
            CommonUtils.setWindowAlpha(getActivity(), 0.4f);
            rewardPopup.setTouchable(true);
            // Tapping outside does not close the popup. It closes through iv_dismiss or through
            // hidePopup via PopManager's dismiss listener.
            rewardPopup.setFocusable(false);
            rewardPopup.setBackgroundDrawable(new BitmapDrawable());
            rewardPopup.setOutsideTouchable(false);
            rewardPopup.setAnimationStyle(R.style.PopupWindowAnimation);
            rewardPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            rewardPopup.update();
            // BusEvent 17 carries true here and false on dismiss, so listeners can follow whether
            // the popup is open.
            RxBus.getInstance().post(new BusEvent(17, true));
            // Every dismissal, from the button or from hidePopup, goes through this listener,
            // which resets the flag and the alpha.
            rewardPopup.setOnDismissListener(this::onRewardPopupDismissed);
            exitButton.setOnClickListener(this::closeRewardPopup);
        }
    }

    private void onRewardPopupDismissed() {
        RxBus.getInstance().post(new BusEvent(17, false));
        rewardShowing = false;
        CommonUtils.setWindowAlpha(getActivity(), 1f);
    }

    private void closeRewardPopup(View v) {
        rewardPopup.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // subscription is null if initView never ran.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

}
