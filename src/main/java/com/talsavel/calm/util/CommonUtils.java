/*
 * Static helpers shared across the app: screen metrics, date, time-zone and duration formatting,
 * version and device lookups, runtime permissions, toasts, window tweaks and playback consent on
 * mobile data. A few methods keep static state between calls: the cached display metrics used by
 * dp2px, the shared Toast, and the click and back-press timestamps. initScreenMetrics has to run
 * before dp2px, which otherwise multiplies by a density of 0. The mobile-data flow has
 * playWithNetworkCheck pass control to showTrafficDialog, and both read or write the same
 * "is_use_phone_net" preference.
 */
package com.talsavel.calm.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.talsavel.calm.R;
import com.talsavel.calm.callback.Action;
import com.talsavel.calm.callback.PlayAgreement;
import com.talsavel.calm.data.MusicStore;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.widget.BaseDialog;
import com.talsavel.calm.widget.NotificationDialog;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.functions.Action1;

/**
 * Holds only static members; the public metric fields are written by initScreenMetrics and read by
 * dp2px.
 */
public class CommonUtils {
    /** 屏幕宽度 */
    public static int screenWidth;
    /** 屏幕高度 */
    public static int screenHeight;
    /** 字体缩放密度 */
    public static float scaledDensity;
    /** 密度 */
    public static float density;
    /** 密度dpi */
    public static int densityDpi;

    /**
     * Copies the application's display metrics into the static fields; a null context leaves them
     * unchanged, at 0 if never set.
     */
    public static void initScreenMetrics(Context context) {
        if (context == null) {
            return;
        }
        // Going through the application context means the values reflect the app's resources
        // rather than a single activity's window.
        DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = metrics.density;
        scaledDensity = metrics.scaledDensity;
        densityDpi = metrics.densityDpi;
    }

    /**
     * 格式化时间戳
     */
    public static String formatDateTime(long timeMillis) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe; it
        // uses the default time zone and locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(timeMillis);
    }


    /**
     * 设置密码是否可见
     */
    public static void togglePasswordVisible(EditText editText, boolean isVisible) {
        // Changing the transformation method can reset the cursor, so its position is saved first
        // and restored after.
        int pos = editText.getSelectionStart();
        if (!isVisible) {//不可见
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        //保持光标不变
        editText.setSelection(pos);
    }

    /**
     * 获取版本信息
     *
     * @return 当前应用的版本号
     */
    public static int getVersionCode(Context context) {
        // Stays 0 if the package lookup throws NameNotFoundException.
        int versionCode = 0;
        try {
            //获取软件版本号
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String getAndroidId(Context context) {
        String androidId;
        androidId = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
        return androidId;
    }

    public static String getVersionName(Context context) {
        String versionName = null;
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        return versionName;
    }

    public static String getImei(Context context) {
        // Starts empty and stays empty unless READ_PHONE_STATE is granted and the telephony call
        // completes; any exception is swallowed.
        String imei = "";
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                imei = ((TelephonyManager)
                        context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            }
        } catch (Exception e) {
        }
        return imei;
    }

    public static String filterSpecialChars(String input) {
        StringBuilder sbu = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Keeps CJK ideographs in the 0x4e00–0x9fa5 range, ASCII digits and letters, and
            // characters present in the listed punctuation string; everything else is dropped,
            // e.g. each half of a surrogate pair. A null input throws.
            if ((c >= 0x4e00 && c <= 0x9fa5) || (c >= '0' && c <= '9')
                    || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') ||
                    "[`~!@#$^&*()+=|{}':;',\\[\\].<>/?~！@#￥……& amp;*（）——+|{}【】‘；：”“’。，、？|-]".contains(String.valueOf(c))) {
                sbu.append(c);
            }
        }
        return sbu.toString();
    }

    public static String getDeviceCode(Context context) {
        // The leading "" makes every following + a string append rather than integer addition, so
        // each field contributes one digit (its length mod 10; a 12-character field gives 2),
        // followed by the serial text.
        String sb = "" + Build.BOARD.length() % 10 +
                Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 +
                Build.DEVICE.length() % 10 +
                Build.DISPLAY.length() % 10 +
                Build.HOST.length() % 10 +
                Build.ID.length() % 10 +
                Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10 +
                Build.TAGS.length() % 10 +
                Build.TYPE.length() % 10 +
                Build.USER.length() % 10 + //13 位
                Build.SERIAL;
        return sb;
    }

    /**
     * Time of the last back press that showed the exit hint; 0 means none yet, so the first press
     * always shows it.
     */
    private static long lastBackPressTime = 0L;
    /**
     * Shared toast so showToast can cancel the one on screen before showing the next.
     */
    private static Toast toast;

    /**
     * 获得当前时区字符串，例如：「GMT+08:00」
     *
     * @return 当前时区字符串
     */
    public static String getCurrentTimeZoneString() {
        TimeZone tz = TimeZone.getDefault();
        // Uses the raw offset only, so daylight saving time is not reflected.
        return formatTimeZone(true, true, tz.getRawOffset());
    }

    /**
     * 格式化时区偏移量
     *
     * @param gmt         是否显示GMT
     * @param colon       是否需要冒号分隔
     * @param milliseconds 偏移量
     * @return 格式化的时区字符串
     */
    public static String formatTimeZone(boolean gmt, boolean colon, int milliseconds) {
        char sign = '+';
        // Integer division truncates to whole minutes; e.g. -19800000 ms gives -330, so the sign
        // becomes '-', then 330 splits into 05 and 30, giving "GMT-05:30".
        int offset = milliseconds / 60000;
        if (offset < 0) {
            sign = '-';
            offset = -offset;
        }
        // Capacity 9 fits the longest output, "GMT+08:00".
        StringBuilder buf = new StringBuilder(9);
        if (gmt) buf.append("GMT");
        buf.append(sign);
        appendPadded(buf, 2, offset / 60);
        if (colon) buf.append(':');
        appendPadded(buf, 2, offset % 60);
        return buf.toString();
    }

    private static void appendPadded(StringBuilder buf, int count, int value) {
        String str = Integer.toString(value);
        // Pads with leading zeros up to count digits but never truncates: count 2 gives "05" for 5
        // and "123" for 123.
        for (int n = count - str.length(); n-- > 0; ) buf.append('0');
        buf.append(str);
    }

    /**
     * dip转换为Pixel
     */
    public static int dp2px(float dip) {
        // Adding 0.5 before the cast rounds positive results to nearest, e.g. 10 dp at density
        // 2.75 gives 27.5 + 0.5 = 28; returns 0 until initScreenMetrics has set density.
        return (int) (dip * CommonUtils.density + 0.5f);
    }

    /** 记录上一次触发有效点击事件的系统时间戳 */
    private static long lastClickTime;

    /** 判断是否快速点击，默认400ms */
    public static boolean isFastClick() {
        return isFastClickWithin(400);
    }

    /**
     * 判断是否快速点击
     *
     * @param clickInterval 点击间隔时间，单位：毫秒
     */
    public static boolean isFastClickWithin(int clickInterval) {
        long nowTime = System.currentTimeMillis();
        // The first call compares against 0 and so is never fast; the timestamp is shared by all
        // intervals.
        boolean isFastClick = (nowTime - lastClickTime) < clickInterval;
        // Updated even when the click is judged fast, so a continuous stream of taps keeps being
        // rejected until a pause of at least clickInterval.
        lastClickTime = nowTime;
        return isFastClick;
    }

    public static void makeStatusBarTransparent(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                View decorView = window.getDecorView();
                // From API 21, content is laid out behind the status bar;
                // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to take
                // effect.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);///设置状态栏的背景颜色
            } else {
                Window window = activity.getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();
                // API 19–20 has no status bar color setter, so the translucent flag is used; below
                // 19 the method does nothing.
                attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                window.setAttributes(attributes);
            }
        }
    }

    /**
     * 请求权限，默认不回调，如需请返回，可传入permissionAction
     *
     * @param activity         当前调用的activity
     * @param permissionAction 获取到权限时回调true
     * @param permissionName   请求的权限名字
     * @param permissions      需要请求的权限
     */
    public static void requestPermissions(final Activity activity, final String permissionName,
                                          final Action1<Boolean> permissionAction, final String... permissions) {

        // The request emits a single boolean that is true only if every listed permission is
        // granted.
        final RxPermissions permissionRequester = new RxPermissions(activity);
        permissionRequester.request(permissions)
                .subscribe(granted -> {
                    // The callback runs only on grant; on denial it is not called, and a toast
                    // naming permissionName appears only when the system reports that a rationale
                    // should be shown, i.e. not after "don't ask again".
                    if (granted) {
                        if (permissionAction != null) {
                            permissionAction.call(true);
                        }
                    } else {
                        // 权限被拒绝时，需要说明原因则提示用户
                        permissionRequester.shouldShowRationale(activity, permissions)
                                .subscribe( showRationale -> {
                                    if (showRationale) {
                                        Toast.makeText(activity, String.format("请允许%s后重试！", permissionName),Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }
                });
    }

    /**
     * 判断是否有该权限
     *
     * @param activity 当前调用的activity
     * @param permission 需要判断的权限
     */
    public static boolean hasPermission(Activity activity, String permission) {
        try {
            // Any exception from the permission check is reported as not granted.
            return new RxPermissions(activity).isGranted(permission);
        } catch (Exception ex) {
            return false;
        }
    }

    public static void showToast(Context context, String str) {
        // Cancelling first makes rapid calls replace the visible toast instead of queueing behind
        // it.
        if (toast != null) toast.cancel();
        toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
        toast.show();
    }


    public static void openActivity(Activity fromActivity, Class toClass) {
        Intent intent = new Intent(fromActivity, toClass);
        fromActivity.startActivity(intent);
    }

    /**
     * 获取app中的元数据
     *
     * @param key   需要获取的元数据key
     * @return 元数据value, 获取失败时为"0"
     */
    public static String getMetaDataValue(Context context, String key) {
        // "0" is the fallback for a null context, an empty key, a missing key or a failed lookup.
        if(context == null || TextUtils.isEmpty(key)){
            return "0";
        }
        String value = "0";
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if(applicationInfo != null && applicationInfo.metaData != null){
                    Object data = applicationInfo.metaData.get(key);
                    if (data != null) {
                        // Non-string entries are converted with toString, so an integer value 5
                        // becomes "5".
                        value = data.toString();
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 该apk是否已安装
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo =
                    context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Only a successful lookup yields non-null info; NameNotFoundException leaves it null.
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 判断是否有未知应用安装权限
     *
     * @param isUpdate 是否来自版本更新
     */
    public static boolean checkInstallPermission(Activity activity, boolean isUpdate) {
        // The dialog path runs only when both the app's target SDK and the running device are at
        // API 26 or higher; otherwise true is returned without checking.
        int version = activity.getApplicationInfo().targetSdkVersion;
        // 安卓8.0
        if (version >= Build.VERSION_CODES.O) { // android 8.0(26)
            // 兼容 8.0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 8.0 手机是否有未知来源应用安装权限
                boolean haveInstallPermission = activity.getPackageManager().canRequestPackageInstalls();
                // When install permission is missing, the dialog's set button opens this package's
                // unknown-sources screen; the template gets the update word only when isUpdate is
                // true.
                if (!haveInstallPermission) {
                    // 弹框提示用户手动打开
                    new AlertDialog.Builder(activity).setTitle(R.string.tip_install)
                            .setMessage(Html.fromHtml(String.format(activity.getString(R.string.tip_install_content),isUpdate ? activity.getString(R.string.update) : "")))
                            .setPositiveButton(R.string.set, (dialog, which) -> {
                                // 此方法需要API>=26才能使用
                                Uri packageUri = Uri.parse("package:" + activity.getPackageName());
                                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                                activity.startActivity(intent);
                            })
                            .create()
                            .show();

                    // Returns right after showing the dialog without waiting, so the caller must
                    // check again after the user returns from settings.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 获取距当前日期n天后日期字符串
     *
     * @param n 天数
     * @return 返回字符串格式：yyyy-MM-dd
     */
    public static String getDateAfterDays(int n) {
        SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd");

        Date curDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(curDate);
        // Calendar is lenient by default, so overflow rolls into the next month: day 30 plus 5 in
        // a 31-day month becomes the 4th of the following month; negative n goes back.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + n);
        Date newDate = null;
        try {
            newDate = myFmt.parse(myFmt.format(calendar.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return myFmt.format(newDate);
    }

    /**
     * 双击退出
     *
     * @param activity 当前界面
     */
    public static void exitOnDoubleBack(Activity activity) {
        // Presses more than 2000 ms apart only show the hint and record the time; a second press
        // within 2000 ms finishes the activity.
        if (System.currentTimeMillis() - lastBackPressTime > 2000L) {
            CommonUtils.showToast(activity, activity.getResources().getString(R.string.press_again_to_exit_the_program));
            lastBackPressTime = System.currentTimeMillis();
        } else {
            activity.finish();
        }
    }

    /**
     * 将以“-”分隔的三段字符串改为以“.”分隔，第二、三段以0开头时只取其第二个字符
     */
    public static String formatVersionName(String versionName){
        try{
            if(!TextUtils.isEmpty(versionName)){
                // Expects three dash-separated parts; "1-03-05" becomes "1.3.5" and "2-12-30"
                // stays "2.12.30". A second or third part of "0" alone, fewer than three parts, or
                // a null or empty input yields "".
                String pre0 = versionName.split("-")[1].substring(0,1);
                String version=  pre0.equals("0") ? versionName.split("-")[1].substring(1,2) : versionName.split("-")[1];
                String pre1 = versionName.split("-")[2].substring(0,1);
                String day = pre1.equals("0") ? versionName.split("-")[2].substring(1,2) : versionName.split("-")[2];
                return versionName.split("-")[0] + "."+version + "."+day;
            }
            return "";
        }catch (Exception e){
            return "";
        }
    }

    public static int getNavigationBarHeight(Activity activity) {
        //获取了屏幕原始物理高度
        int rHeight = getRealScreenSize(activity)[1];
        // The metrics from getMetrics exclude the navigation bar, so subtracting them from the
        // real height leaves the bar height, or 0 if there is none.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        //获取Realdisplay的宽或者高，减去原始物理高度，就相当于底部虚拟键盘，如果没有，则结果应该为0
        return rHeight - dm.heightPixels;
    }

    public static int[] getRealScreenSize(Activity activity) {
        int[] size = new int[2];
        // These locals shadow the static fields of the same names, so the static metrics are not
        // updated here.
        int screenWidth = 0;
        int screenHeight = 0;
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        Class c;
        try {
            // getRealMetrics is called through reflection; if that fails, the array stays {0, 0}.
            c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
            size[0] = screenWidth;
            size[1] = screenHeight;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 将分钟换成小时和分钟
     */
    public static String formatHourMinute(int minute){
        // E.g. 135 gives hour 2 and min 15, giving "02:15"; 600 gives "10:00". Negative parts are
        // clamped to 0, so -5 gives "00:00".
        int hour = minute / 60;
        int min = minute % 60;
        String h ="0";
        String m ="0";

        if(hour == 0){
            h = "00";
        }else if(hour < 10){
            h = "0" + (hour < 0 ? 0 : hour);
        }else{
            h = hour + "";
        }

        // Single-digit minutes get a leading zero.
        if(min < 10){
            m = "0" + (min < 0 ? 0 : min);
        }else if(min == 0){
            m = "00";
        }else {
            m = min + "";
        }
        return h + ":" + m;
    }

    /**
     * @return true 有  false沒有
     */
    public static boolean hasNavigationBar(Activity context) {
        // Looks for the system's navigation bar background view in this activity's window; only a
        // VISIBLE view counts as a bar.
        View view = context.findViewById(android.R.id.navigationBarBackground);
        if(view == null){
            return false;
        }
        int visibility = view.getVisibility();
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            return false;
        } else {
            return true;
        }
    }

    public static String readAssetFile(Context context, String fileName){
        StringBuilder sb = new StringBuilder();
        AssetManager am = context.getAssets();
        try (BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(am.open(fileName)))) {
            String line = null;
            // readLine strips line terminators and none are re-added, so lines are joined with no
            // separator; on IOException the text read so far is returned.
            while((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * @param list 2019-03-21
     *             2019-03-22
     *             2019-04-01
     *             2019-04-02
     *             2019-04-06
     *             2019-04-07
     *             2019-04-12
     * @return  2019-03-21~2019-03-22
     *             2019-04-01~2019-04-02
     *             2019-04-06~2019-04-07
     *             2019-04-12
     */
    public static List<String> formatDateRanges(List<String> list){
        // Expects dates in ascending order with no gaps inside a range; empty input gives an empty
        // list.
        List<String> ranges = new ArrayList<>();
        List<Date> dates = new ArrayList<>();
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        try {
            // A parse failure stops parsing, so only the dates before the bad entry are grouped.
            for(String s: list){
                dates.add(sdf.parse(s));
            }
        }catch (Exception e){

        }

        // A single date has no neighbour to pair with, so the loop over adjacent pairs would emit
        // nothing.
        if (dates.size() == 1){
            ranges.add(sdf.format(dates.get(0)));
            return ranges;
        }

        boolean restart = true;
        Date sDate = null;
        // Walks adjacent pairs; e.g. days 1, 2 and 5 of a month: at i=0 the gap is 1, so the range
        // starts at day 1; at i=1 the gap is 3, so "1~2" is closed, and as the last pair it also
        // adds day 5 alone.
        for (int i=0; i< dates.size() - 1; i++){
            Date date1 = dates.get(i);
            Date date2 = dates.get(i+1);

            int days = daysBetween(date1, date2);

            // A gap of exactly one day extends the current range; the start date is set only when
            // a new range begins.
            if (days == 1){
                if (restart){
                    sDate = dates.get(i);
                    restart = false;
                }

                if (i == dates.size() - 2){
                    Date eDate = dates.get(i + 1);
                    ranges.add(sdf.format(sDate)+"~"+sdf.format(eDate));
                }
                continue;
            }

            // Any other gap, including 0 for a repeated date, closes the open range at date1, or
            // emits date1 alone if no range is open.
            if (!restart){
                Date eDate = dates.get(i);
                ranges.add(sdf.format(sDate)+"~"+sdf.format(eDate));
                restart = true;
            }else {
                ranges.add(sdf.format(dates.get(i)));
            }

            // On the last pair after a break, date2 has no successor and is emitted alone.
            if (i == dates.size() - 2){
                ranges.add(sdf.format(dates.get(i + 1)));
            }
        }
        return ranges;
    }

    /**
     * 计算两个日期之间相差的天数
     */
    public static int daysBetween(Date smdate,Date bdate){
        long between_days=0;

        Calendar smcal = Calendar.getInstance();
        smcal.setTime(smdate);
        Calendar bcal = Calendar.getInstance();
        bcal.setTime(bdate);
        // Index 0 holds day of year and index 1 holds the year; time of day is ignored.
        int[] smValues = new int[2];
        int[] bValues = new int[2];
        smValues[0] = smcal.get(Calendar.DAY_OF_YEAR);
        bValues[0] = bcal.get(Calendar.DAY_OF_YEAR);

        smValues[1] = smcal.get(Calendar.YEAR);
        bValues[1] = bcal.get(Calendar.YEAR);
        // Expects smdate not after bdate. Across years, each full year from the earlier year up to
        // the later one adds 365 or 366 days under the Gregorian leap rule; e.g. from day 360 of a
        // leap year to day 5 of the next: 366 + (5 - 360) = 11.
        if (smValues[1] != bValues[1]){
            int day = 0;
            for(int i = smValues[1]; i < bValues[1]; i ++){
                if(i%4==0 && i%100!=0 || i%400==0)
                    day += 366;
                else
                    day += 365;
            }
            between_days = day + (bValues[0] - smValues[0]);
        }else{
            between_days = bValues[0] - smValues[0];
        }
        return (int) between_days;
    }

    /**
     * 将日期格式化成“月/日,年”
     *
     * @param createDate 日期格式 2018-07-10
     */
    public static String formatMonthDay(Context context, String createDate){
        if (TextUtils.isEmpty(createDate)){
            return "";
        }

        // Splits "year-month-day"; input without two dashes throws when the parts are indexed.
        String[] str = createDate.split("-");

        String month = null;
        // Month part with or without a leading zero maps to a localized month name; anything else
        // gives an empty name.
        switch (str[1]){
            case "01" :
            case "1" :
                month = context.getResources().getString(R.string.jan);
                break;
            case "02" :
            case "2" :
                month = context.getResources().getString(R.string.feb);
                break;
            case "03" :
            case "3" :
                month = context.getResources().getString(R.string.mar);
                break;
            case "04" :
            case "4" :
                month = context.getResources().getString(R.string.apr);
                break;
            case "05" :
            case "5" :
                month = context.getResources().getString(R.string.may);
                break;
            case "06" :
            case "6" :
                month = context.getResources().getString(R.string.jun);
                break;
            case "07" :
            case "7" :
                month = context.getResources().getString(R.string.jul);
                break;
            case "08" :
            case "8" :
                month = context.getResources().getString(R.string.aug);
                break;
            case "09" :
            case "9" :
                month = context.getResources().getString(R.string.sept);
                break;
            case "10" :
                month = context.getResources().getString(R.string.oct);
                break;
            case "11" :
                month = context.getResources().getString(R.string.nov);
                break;
            case "12" :
                month = context.getResources().getString(R.string.dec);
                break;
            default:
                month = "";
        }

        // Day and year parts are used as given, so "2018-07-10" gives the July name + "/10,2018".
        return month + "/" + str[2] + "," + str[0];
    }

    public static String getLanguageCode(Context context){
        String lang = context.getResources().getConfiguration().locale.getLanguage();
        // Languages ending in "zh" map to "zn-ch"; every other language maps to "en".
        if (lang.endsWith("zh")){
            return "zn-ch";
        }else {
            return "en";
        }
    }

    /**
     * 将秒转换为字符串形式的多少小时多少分钟多少秒
     * @param second 秒
     */
    public static String formatDuration(int second){
        //hour为整数部分
        int hour = second / 3600;
        // E.g. 3725 s gives 1 hour, a remainder of 125, 2 minutes and 5 s, producing "1h2m5s".
        int last = second - hour * 3600;
        int minute = last / 60;
        int sec = last - minute * 60;

        StringBuffer sb = new StringBuffer();
        if (hour > 0) {
            sb.append(hour+"h");
        }
        if (minute > 0) {
            sb.append(minute+"m");
        }
        if (sec > 0) {
            sb.append(sec+"s");
        }

        // The seconds part is always present: 3600 gives "1h0s" and 0 gives "0s"; zero hours and
        // minutes are omitted.
        if(sec == 0){
            sb.append("0s");
        }

        return sb.toString();
    }

    public static List<String> listClockRingtones(Context context){
        List<String> ringtones = new ArrayList<>();

        // The bundled "clock" assets are copied to app storage on every call, so the returned
        // paths point to real files.
        File clockfile = new File(FileUtil.appDir + "/clock");
        FileUtil.copyAssets(context, "clock", clockfile.getAbsolutePath());
        // File.list order is unspecified, so the ringtone order is not guaranteed; only names
        // ending in ".mp3" are kept.
        String[] clocks = clockfile.list();
        for (int i = 0; i < clocks.length; i++) {
            String name = clocks[i];
            if (name.endsWith(".mp3")) {
                ringtones.add(clockfile.getAbsolutePath() + "/" + name);
            }
        }
        return ringtones;
    }


    public static String removeFileExtension(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // Cuts at the last dot: "a.b.mp3" gives "a.b", ".mp3" gives "", and a name without a
            // dot is returned unchanged, as are null and "".
            int dot = fileName.lastIndexOf('.');
            if (dot > -1 && dot < (fileName.length())) {
                return fileName.substring(0, dot);
            }
        }
        return fileName;
    }

    /**
     * 是否使用手机网络
     */
    public static void playWithNetworkCheck(Context context, int id, Action action){
        // On mobile data, playback starts directly only when MusicStore returns an offline album
        // for this id; otherwise it goes through the traffic dialog.
        if (NetworkUtil.isMobileNetwork(context)) {
            if (MusicStore.getOfflineAlbumByMusicId(context, id) != null){
                action.doIt();
            }else{
                showTrafficDialog(context, () -> action.doIt());
            }
        } else {
            // Off mobile data the stored consent is cleared, so the next play on mobile data asks
            // again.
            PrefsHelper.saveRelaxBoolean(context, "is_use_phone_net", false);
            action.doIt();
        }
    }

    /**
     * 显示流量提醒弹窗（图标资源）
     */
    public static void showTrafficDialog(Context context, @Nullable final PlayAgreement playAgreement) {
        // 已同意使用手机网络时直接播放
        if (PrefsHelper.getRelaxBoolean(context, "is_use_phone_net", false) && playAgreement != null) {
            playAgreement.agreeToPlay();
        } else {
            // Shown when consent is not stored or no callback was given; cancel only dismisses, so
            // nothing plays.
            final BaseDialog dialog = new BaseDialog(context);
            dialog.setTitleText(context.getResources().getString(R.string.traffic_to_remind));
            dialog.setContentText(context.getResources().getString(R.string.no_wifi_state));
            dialog.setContainer(R.layout.layout_traffic_pic);
            dialog.setLeftButton(context.getResources().getString(R.string.cancel), (v) -> {
                dialog.dismiss();
            });
            dialog.setRightButton(context.getResources().getString(R.string.continue_play), (v) -> {
                dialog.dismiss();

                // Consent is saved before the callback, so later calls in the same mobile session
                // skip the dialog.
                PrefsHelper.saveRelaxBoolean(context, "is_use_phone_net", true);
                if (playAgreement != null){
                    playAgreement.agreeToPlay();
                }

            });
            dialog.show();
        }
    }

    /**
     * 打开通知设置弹窗
     */
    public static void showNotificationSettings(Context context){
        // The dialog's goSetting callback opens this app's notification settings.
        NotificationDialog dialog = new NotificationDialog(context, new NotificationDialog.NotifyCallback() {
            @Override
            public void goSetting() {
                try {
                    Intent intent = new Intent();
                    // API 26+ uses the standard package extra; 21–25 pass "app_package" and
                    // "app_uid" extras; older versions fall back to the app details screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra("app_package", context.getPackageName());
                        intent.putExtra("app_uid", context.getApplicationInfo().uid);
                    } else {
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                    }
                    // NEW_TASK lets the intent start from a non-Activity context; errors while
                    // starting, such as no matching screen, are swallowed.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        dialog.show();

    }

    /**
     * 设置窗口透明度，即：背景层透明度
     *
     * @param alpha 透明度范围 0.0 到 1.0
     */
    public static void setWindowAlpha(Activity activity,float alpha) {
        // Values outside 0.0–1.0 are ignored with no change.
        if (alpha <0 || alpha >1 ) {
            return;
        }
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        // Full opacity removes the dim-behind flag; any lower alpha adds it.
        if (alpha == 1.0f) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        activity.getWindow().setAttributes(lp);
    }

    public static boolean isEmailValid(String email) {
        if (email == null){
            return false;
        }

        String regex = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(email);
        if (!matcher.matches()){
            return false;
        }else {
            return true;
        }
    }
}
