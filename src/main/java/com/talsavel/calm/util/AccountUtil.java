/*
 * Picks the domestic or overseas flow from the device language and keeps the stored subscription
 * flag in step with the server or with Google billing. The login and account screens are chosen by
 * isDomestic on every call, so a language change takes effect at once. refreshSubscriptionStatus
 * works asynchronously; each result ends in saveSubscribed, which writes the preference and posts
 * bus events 13 and 14. The terms and privacy links are built from the folder of RELAX_SHARE_URL
 * plus the app's language code.
 */
package com.talsavel.calm.util;

import android.app.Activity;
import android.content.Context;

import com.talsavel.calm.bean.IsVipRes;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.http.base.GenericCallback;
import com.talsavel.calm.network.ApiConfig;
import com.talsavel.calm.network.UserApi;
import com.talsavel.calm.ui.activity.foreign.ForeignLoginActivity;
import com.talsavel.calm.ui.activity.foreign.GooGlePayInfoActivity;
import com.talsavel.calm.ui.activity.inland.InlandLoginActivity;
import com.talsavel.calm.ui.activity.inland.MemberActivity;
import com.talsavel.calm.util.googlepay.BillingHelper;
import com.talsavel.calm.util.googlepay.SubscriptionCallback;

import java.util.Locale;

/**
 * Region switch: a Chinese device language runs the domestic mode (WeChat/Alipay, inland login,
 * MemberActivity), any other the overseas mode (Facebook, Google billing).
 */
public class AccountUtil {

    public static boolean isDomestic() {
        // Locale.getDefault() is read on each call, so the mode follows the current default
        // locale. Both zh_CN and zh_TW count as domestic, because only the language is compared.
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    public static void loginByRegion(Context context) {
        if (isDomestic()) {
            InlandLoginActivity.start(context);
        } else {
            ForeignLoginActivity.start(context);
        }
    }

    /**
     * Another name for loginByRegion, with identical behaviour.
     */
    public static void openLoginPage(Context context) {
        loginByRegion(context);
    }

    public static void openAccountPage(Context context) {
        if (isDomestic()) {
            MemberActivity.start(context);
        } else {
            GooGlePayInfoActivity.start(context);
        }
    }

    /**
     * Stores "isSubscribed" from the server (domestic), or overseas from the Google inventory or,
     * when that has no subscription, the server (a membership earned by the share reward), and
     * posts 13 and 14 so the lists reload. A failed check keeps the stored value.
     */
    public static void refreshSubscriptionStatus(final Activity activity) {
        if (isDomestic()) {
            refreshFromServer(activity);
        } else {
            BillingHelper.getInstance().checkSubscription(activity, new SubscriptionCallback() {
                @Override
                public void onResult(boolean subscribed) {
                    if (subscribed) {
                        saveSubscribed(activity, true);
                    } else {
                        refreshFromServer(activity);
                    }
                }

                // A billing error leaves the stored flag alone and posts nothing, so the lists are
                // not reloaded.
                @Override
                public void onError(int code) {
                }
            });
        }
    }

    private static void refreshFromServer(final Activity activity) {
        UserApi.checkVip(activity, new GenericCallback<IsVipRes>() {
            @Override
            public void onSucceed(IsVipRes res) {
                // A null reply, or any State other than 1, is ignored. Otherwise isVip above zero
                // means subscribed: 0 clears the flag and 2 sets it.
                if (res != null && res.State == 1) {
                    saveSubscribed(activity, res.isVip > 0);
                }
            }

            @Override
            public void onFailed(Throwable throwable) {
            }
        });
    }

    private static void saveSubscribed(final Activity activity, final boolean subscribed) {
        // runOnUiThread runs the block at once when already on the UI thread and queues it
        // otherwise. Either way, subscribers receive 13 and 14 on the UI thread and may touch
        // views.
        activity.runOnUiThread(() -> {
            // Written before the posts, so a subscriber that reads isSubscribed on event 13 or 14
            // sees the new value.
            PrefsHelper.saveRelaxBoolean(activity, "isSubscribed", subscribed);
            RxBus.getInstance().post(13);
            RxBus.getInstance().post(14);
        });
    }

    /**
     * For example, with a share URL whose path ends in "/s/page", the result ends in
     * "/s/Terms?language=" followed by the code.
     */
    public static String getTermsUrl(Context context) {
        return homeUrl() + "Terms?language=" + CommonUtils.getLanguageCode(context);
    }

    public static String getPrivacyPolicyUrl(Context context) {
        return homeUrl() + "Privacy?language=" + CommonUtils.getLanguageCode(context);
    }

    // The folder of the share page on the app's server.
    private static String homeUrl() {
        // The + 1 keeps the trailing slash, so "Terms" and "Privacy" can be appended directly.
        return ApiConfig.RELAX_SHARE_URL.substring(0, ApiConfig.RELAX_SHARE_URL.lastIndexOf('/') + 1);
    }
}
