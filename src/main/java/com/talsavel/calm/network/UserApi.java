/*
 * Builds and sends the app's account, content and statistics requests. Each method fills a fresh
 * HashMap with its own fields plus the shared client fields: pid, language, version, system, time
 * zone and, in most calls, machineId and an empty token. It then logs the URL and hands the map to
 * an HttpRequest, which posts it and parses the reply into the given response class for the
 * callback. Calls that act on a stored user read its uid or token from UserStore. Several calls
 * add a secret made by serialising a SecretBean to JSON and encrypting it with AesEncryptor.
 */
package com.talsavel.calm.network;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.http.HttpRequest;
import com.talsavel.calm.http.base.GenericCallback;
import com.talsavel.calm.http.base.StringCallback;
import com.talsavel.calm.bean.AllMusicsModel;
import com.talsavel.calm.bean.BaseRec;
import com.talsavel.calm.bean.CollectRec;
import com.talsavel.calm.bean.CommonFbLoginRes;
import com.talsavel.calm.bean.IsVipRes;
import com.talsavel.calm.bean.LoginSignRes;
import com.talsavel.calm.bean.LoginWxRect;
import com.talsavel.calm.bean.SecretBean;
import com.talsavel.calm.bean.ShareRewardRes;
import com.talsavel.calm.bean.UpdateInfoStartModel;
import com.talsavel.calm.bean.UserModel;
import com.talsavel.calm.bean.UserSumInfoRes;
import com.talsavel.calm.util.AesEncryptor;
import com.talsavel.calm.util.CommonUtils;
import com.google.gson.Gson;
import com.jayfeng.lesscode.core.LogLess;

import java.util.HashMap;
import java.util.Map;

/**
 * Relax API
 */

public class UserApi {

    /**
     * Email register
     *
     * @param context
     * @param email
     * @param userName
     * @param password
     * @param callback
     */
    public static void emailRegister(
            Context context,
            String email,
            String userName,
            String password,
            final GenericCallback<LoginSignRes> callback) {
        // This method logs only the URL, so the password is kept out of its own log line;
        // sendEmailCode and the third-party login calls log the whole map.
        String url = ApiConfig.EMAIL_REGIST_URL;
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("username", userName);
        params.put("password", password);
        // Every request in this class sends this same pid value, and checkUpdate sends it as the
        // type query parameter.
        params.put("pid", 97);
        // The device code goes out as machineId in the account and login calls; getStartData sends
        // imei instead, and the music and statistics calls send neither.
        params.put("machineId", CommonUtils.getDeviceCode(context));
        params.put("language", CommonUtils.getLanguageCode(context));
        // The token is always sent empty here; in this class only getStartData and shareReward
        // send a stored token.
        params.put("token", "");
        params.put("version", CommonUtils.getVersionName(context));
        params.put("system", "android");
        // Every request carries the device's current time zone string, read when the request is
        // built.
        params.put("timeZone", CommonUtils.getCurrentTimeZoneString());
        LogLess.$i(url);
        // In every method here, the class given to javaBean matches the callback's type argument,
        // so each callback gets its reply parsed into the matching class.
        HttpRequest.create().url(url).params(params)
                .javaBean(LoginSignRes.class).post(callback);
    }

    /**
     * Email login
     *
     * @param context
     * @param email
     * @param code
     * @param password
     * @param callback
     */
    public static void emailLogin(
            Context context,
            String email,
            String code,
            String password,
            final GenericCallback<LoginSignRes> callback) {
        // Sends the mailed code together with the password. As in emailRegister, only the URL is
        // logged.
        String url = ApiConfig.EMAIL_LOGIN_URL;
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("code", code);
        params.put("password", password);
        params.put("pid", 97);
        params.put("machineId", CommonUtils.getDeviceCode(context));
        params.put("language", CommonUtils.getLanguageCode(context));
        params.put("token", "");
        params.put("version", CommonUtils.getVersionName(context));
        params.put("system", "android");
        params.put("timeZone", CommonUtils.getCurrentTimeZoneString());
        LogLess.$i(url);
        HttpRequest.create().url(url).params(params)
                .javaBean(LoginSignRes.class).post(callback);
    }

    /**
     * Send email code
     *
     * @param context
     * @param email
     * @param type
     * @param callback
     */
    public static void sendEmailCode(
            Context context,
            String email,
            int type,
            final GenericCallback<LoginSignRes> callback) {
        String url = ApiConfig.EMAIL_CODE_URL;
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        // type is passed through unchanged; this class gives it no meaning, so the caller picks
        // the value.
        params.put("type", type);
        params.put("pid", 97);
        params.put("machineId", CommonUtils.getDeviceCode(context));
        params.put("language", CommonUtils.getLanguageCode(context));
        params.put("token", "");
        params.put("version", CommonUtils.getVersionName(context));
        params.put("system", "android");
        params.put("timeZone", CommonUtils.getCurrentTimeZoneString());
        // Logs the full params map as JSON, including the email address.
        LogLess.$i(url + ":" + new Gson().toJson(params));
        HttpRequest.create().url(url).params(params)
                .javaBean(LoginSignRes.class).post(callback);
    }

    /**
     * Email change password
     *
     * @param context
     * @param email
     * @param code
     * @param password
     * @param callback
     */
    public static void changePassword(
            Context context,
            String email,
            String code,
            String password,
            final GenericCallback<LoginSignRes> callback) {
        // Sends exactly the same fields as emailLogin; only the endpoint differs.
        String url = ApiConfig.EMAIL_CHANGE_PSW_URL;
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("code", code);
        params.put("password", password);
        params.put("pid", 97);
        params.put("machineId", CommonUtils.getDeviceCode(context));
        params.put("language", CommonUtils.getLanguageCode(context));
        params.put("token", "");
        params.put("version", CommonUtils.getVersionName(context));
        params.put("system", "android");
        params.put("timeZone", CommonUtils.getCurrentTimeZoneString());
        LogLess.$i(url);
        HttpRequest.create().url(url).params(params)
                .javaBean(LoginSignRes.class).post(callback);
    }

    /**
     * Common facebook login
     *
     * @param context
     * @param uid
     * @param callback
     */
    public static void commonFbLogin(
            Context context,
            String uid,
            String name,
            final GenericCallback<CommonFbLoginRes> callback) {
        String url = ApiConfig.COMMON_FB_LOGIN_URL;
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        // The name argument goes out under the key nickName, next to the uid.
        params.put("nickName", name);
        params.put("pid", 97);
        params.put("machineId", CommonUtils.getDeviceCode(context));
        params.put("language", CommonUtils.getLanguageCode(context));
        params.put("token", "");
        params.put("version", CommonUtils.getVersionName(context));
        params.put("system", "android");
        params.put("timeZone", CommonUtils.getCurrentTimeZoneString());
        LogLess.$i(url + ":" + new Gson().toJson(params));
        HttpRequest.create().url(url).params(params)
                .javaBean(CommonFbLoginRes.class).post(callback);
    }

    /**
     * Common wechat login
     *
     * @param context
     * @param code     code of the WeChat auth answer
     * @param callback
     */
    public static void commonWxLogin(
            Context context,
            String code,
            final GenericCallback<LoginWxRect> callback) {
        String url = ApiConfig.COMMON_WX_LOGIN_URL;
        Map<String, Object> params = new HashMap<>();
        // Only the WeChat auth code identifies the user here; no uid or stored token is sent.
        params.put("code", code);
        params.put("pid", 97);
        params.put("machineId", CommonUtils.getDeviceCode(context));
        params.put("language", CommonUtils.getLanguageCode(context));
        params.put("token", "");
        params.put("version", CommonUtils.getVersionName(context));
        params.put("system", "android");
        params.put("timeZone", CommonUtils.getCurrentTimeZoneString());
        LogLess.$i(url + ":" + new Gson().toJson(params));
        HttpRequest.create().url(url).params(params)
                .javaBean(LoginWxRect.class).post(callback);
    }

    /**
     * 获取启动数据
     *
     * @param context
     * @param callback
     */
    public static void getStartData(Context context, final GenericCallback<UserModel> callback) {
        String url = ApiConfig.START_DATA_URL;
        Map<String, Object> params = new HashMap<>();
        params.put("pid", 97);
        // Sends imei where the account calls send machineId.
        params.put("imei", CommonUtils.getImei(context));
        // The stored user is read twice, once for its Token and once for its uid, so a user must
        // already exist in UserStore before this call.
        params.put("token", UserStore.getUser(context).Token);
        params.put("version", CommonUtils.getVersionName(context));
        params.put("system", "android");
        params.put("timeZone", CommonUtils.getCurrentTimeZoneString());
        params.put("uid", UserStore.getUser(context).uid);
        LogLess.$i(url);
        HttpRequest.create().url(url).params(params)
                .javaBean(UserModel.class).post(callback);
    }

    /**
     * Check whether the user is VIP
     */
    public static void checkVip(Context context, final GenericCallback<IsVipRes> callback) {
        String url = ApiConfig.IS_VIP_URL;
        Map<String, Object> params = new HashMap<>();
        // The uid comes from UserStore.getUid rather than from the user object. The secret is this
        // context's SecretBean, serialised with fastjson and AES-encrypted. Gson is used only for
        // the log line.
        params.put("uid", UserStore.getUid(context));
        SecretBean secretBean = new SecretBean(context);
        String jsonObj = JSON.toJSONString(secretBean);
        params.put("secret", AesEncryptor.encrypt(jsonObj, "YOUR_SECRET_KEY_"));
        params.put("pid", 97);
        params.put("machineId", CommonUtils.getDeviceCode(context));
        params.put("language", CommonUtils.getLanguageCode(context));
        params.put("token", "");
        params.put("version", CommonUtils.getVersionName(context));
        params.put("system", "android");
        params.put("timeZone", CommonUtils.getCurrentTimeZoneString());
        LogLess.$i(url + ":" + new Gson().toJson(params));
        HttpRequest.create().url(url).params(params)
                .javaBean(IsVipRes.class).post(callback);
    }

    /**
     * Sends uid, pid and the same encrypted secret as checkVip, but no machineId.
     */
    public static void getAllMusics(Context context, final GenericCallback<AllMusicsModel> callback) {
        String url = ApiConfig.ALL_MUSICS_URL;
        Map<String, Object> params = new HashMap<>();
        params.put("uid", UserStore.getUid(context));
        params.put("pid", 97);
        SecretBean secretBean = new SecretBean(context);
        String jsonObj = JSON.toJSONString(secretBean);
        params.put("secret", AesEncryptor.encrypt(jsonObj, "YOUR_SECRET_KEY_"));
        params.put("language", CommonUtils.getLanguageCode(context));
        params.put("token", "");
        params.put("version", CommonUtils.getVersionName(context));
        params.put("system", "android");
        params.put("timeZone", CommonUtils.getCurrentTimeZoneString());
        LogLess.$i(url + ":" + new Gson().toJson(params));
        HttpRequest.create().url(url).params(params)
                .javaBean(AllMusicsModel.class).post(callback);
    }

    /**
     * Collect music
     *
     * @param context
     * @param type
     * @param musicId
     * @param callback
     */
    public static void collectMusic(Context context, int type, int musicId, final GenericCallback<CollectRec> callback) {
        String url = ApiConfig.COLLECT_MUSIC_URL;
        Map<String, Object> params = new HashMap<>();
        params.put("uid", UserStore.getUid(context));
        // moduleId and musicId go out as strings here: type 2 and musicId 15 become "2" and "15".
        // reportLearnCount and addUserHistory put the same keys as ints.
        params.put("moduleId", "" + type);
        params.put("musicId", "" + musicId);
        params.put("pid", 97);
        params.put("language", CommonUtils.getLanguageCode(context));
        params.put("token", "");
        params.put("version", CommonUtils.getVersionName(context));
        params.put("system", "android");
        SecretBean secretBean = new SecretBean(context);
        String jsonObj = JSON.toJSONString(secretBean);
        // The secret is built the same way as in checkVip; its place in the HashMap has no effect
        // on the request.
        params.put("secret", AesEncryptor.encrypt(jsonObj, "YOUR_SECRET_KEY_"));
        params.put("timeZone", CommonUtils.getCurrentTimeZoneString());
        LogLess.$i(url + ":" + new Gson().toJson(params));
        HttpRequest.create().url(url).params(params)
                .javaBean(CollectRec.class).post(callback);
    }

    /**
     * Download URL with string callback
     *
     * @param url
     * @param saveDir
     * @return
     */
    public static HttpRequest createDownload(String url, String saveDir, StringCallback callback) {
        // Returns the HttpRequest built by download, so the caller can keep it. Results go to the
        // StringCallback, and saveDir is handed to fileSaveDir. DownloadCallback is not used on
        // this path.
        return HttpRequest.create().url(url).fileSaveDir(saveDir).download(callback);
    }

    /**
     * 统计学习时长
     *
     * @param context
     * @param type
     * @param musicId
     * @param duration
     * @param callback
     */
    public static void reportLearnCount(Context context, int type, int musicId, int duration, int dateFlag,
                                        final GenericCallback<BaseRec> callback) {
        String url = ApiConfig.LEARN_COUNT_URL;
        Map<String, Object> params = new HashMap<>();
        SecretBean secretBean = new SecretBean(context);
        String jsonObj = JSON.toJSONString(secretBean);
        // The secret is added before the other fields; only the keys matter in a HashMap, not the
        // order they are put in.
        params.put("secret", AesEncryptor.encrypt(jsonObj, "YOUR_SECRET_KEY_"));
        params.put("uid", UserStore.getUid(context));
        // The type argument is sent as moduleId, and dateFlag is what goes out under the key type.
        params.put("moduleId", type);
        params.put("musicId", musicId);
        // duration is passed through unchanged; this class sets no unit for it.
        params.put("duration", duration);
        // A zero-day offset from getDateAfterDays stamps the report with the current date as
        // CommonUtils computes it.
        params.put("time", CommonUtils.getDateAfterDays(0));
        params.put("pid", 97);
        params.put("type", dateFlag);
        params.put("language", CommonUtils.getLanguageCode(context));
        params.put("token", "");
        params.put("version", CommonUtils.getVersionName(context));
        params.put("system", "android");
        params.put("timeZone", CommonUtils.getCurrentTimeZoneString());
        LogLess.$i(url + ":" + new Gson().toJson(params));
        HttpRequest.create().url(url).params(params)
                .javaBean(BaseRec.class).post(callback);
    }

    /**
     * 添加用户练习日志
     *
     * @param context
     * @param type
     * @param musicId
     * @param callback
     */
    public static void addUserHistory(Context context, int type, int musicId, final GenericCallback<BaseRec> callback) {
        // Sends the same module and music keys as reportLearnCount, as ints, but no secret,
        // duration, time or type.
        String url = ApiConfig.ADD_USER_HISTORY_URL;
        Map<String, Object> params = new HashMap<>();
        params.put("uid", UserStore.getUid(context));
        params.put("moduleId", type);
        params.put("musicId", musicId);
        params.put("pid", 97);
        params.put("language", CommonUtils.getLanguageCode(context));
        params.put("token", "");
        params.put("version", CommonUtils.getVersionName(context));
        params.put("system", "android");
        params.put("timeZone", CommonUtils.getCurrentTimeZoneString());
        LogLess.$i(url + ":" + new Gson().toJson(params));
        HttpRequest.create().url(url).params(params)
                .javaBean(BaseRec.class).post(callback);
    }

    /**
     * User sum info
     *
     * @param context
     * @param callback
     */
    public static void getUserSumInfo(Context context, final GenericCallback<UserSumInfoRes> callback) {
        String url = ApiConfig.USER_SUM_INFO_URL;
        Map<String, Object> params = new HashMap<>();
        // Only the uid and the encrypted secret identify the user; no machineId or token is sent.
        SecretBean secretBean = new SecretBean(context);
        String jsonObj = JSON.toJSONString(secretBean);
        params.put("secret", AesEncryptor.encrypt(jsonObj, "YOUR_SECRET_KEY_"));
        params.put("uid", UserStore.getUid(context));
        params.put("pid", 97);
        params.put("language", CommonUtils.getLanguageCode(context));
        params.put("token", "");
        params.put("version", CommonUtils.getVersionName(context));
        params.put("system", "android");
        params.put("timeZone", CommonUtils.getCurrentTimeZoneString());
        LogLess.$i(url + ":" + new Gson().toJson(params));
        HttpRequest.create().url(url).params(params)
                .javaBean(UserSumInfoRes.class).post(callback);
    }

    /**
     * Share reward
     *
     * @param context
     * @param callback
     */
    public static void shareReward(Context context, final GenericCallback<ShareRewardRes> callback) {
        String url = ApiConfig.SHARE_REWARD_URL;
        Map<String, Object> params = new HashMap<>();
        params.put("pid", 97);
        params.put("language", CommonUtils.getLanguageCode(context));
        // Like getStartData, reads the token and uid from the stored user, but sends no secret,
        // machineId or imei.
        params.put("token", UserStore.getUser(context).Token);
        params.put("version", CommonUtils.getVersionName(context));
        params.put("system", "android");
        params.put("timeZone", CommonUtils.getCurrentTimeZoneString());
        params.put("uid", UserStore.getUser(context).uid);
        LogLess.$i(url);
        HttpRequest.create().url(url).params(params)
                .javaBean(ShareRewardRes.class).post(callback);
    }

    /**
     * 拉取网络配置
     *
     * @param context
     * @param callback
     */
    public static void checkUpdate(Context context, final GenericCallback<UpdateInfoStartModel> callback) {
        // All values travel in the query string, and the posted map is empty. Each value is
        // appended as it is, with no encoding in this method. Example: version code 42 gives
        // "...?type=97&appver=42&chanleid=" followed by the manifest meta-data value and then the
        // package name.
        String url = ApiConfig.MESSAGE_INFO_URL +
                "?type=97" +
                "&appver=" + CommonUtils.getVersionCode(context) +
                "&chanleid=" + CommonUtils.getMetaDataValue(context, "UMENG_CHANNEL") +
                "&packagename=" + context.getPackageName();
        LogLess.$i(url);
        // An empty map is passed rather than null, so the request goes through the same params
        // path as every other call.
        HttpRequest.create().url(url).params(new HashMap<>())
                .javaBean(UpdateInfoStartModel.class).post(callback);
    }
}
