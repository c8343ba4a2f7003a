/*
 * Tests the helpers in CommonUtils and PermissionUtil against Robolectric's shadows. The areas
 * covered are click and back-press throttling kept in static timestamps, runtime permission
 * requests answered by faking the system dialog's result, toasts, the unknown-sources install
 * check, app and device identity values, form helpers, the navigation-bar check, and reading and
 * copying assets. A bare Activity built in setUp hosts the dialogs, permission requests and
 * toasts. Where a test depends on the time of the last call, the static field is reset through
 * reflection first.
 */
package com.talsavel.calm.util;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import relaxstub.AppHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setup takes the activity through create, start and resume so it can show dialogs and
        // receive results.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void tapsWithin400MsOfTheLastTapAreDropped() throws Exception {
        // A last-tap time of zero makes the first call count as slow.
        ReflectionHelpers.setStaticField(CommonUtils.class, "lastClickTime", 0L);
        assertFalse(CommonUtils.isFastClick());
        // The first call stored its time, so a call right after it, from any button, is fast.
        assertTrue("a second button tapped at once is throttled too", CommonUtils.isFastClick());
        // 410 ms passes the 400 ms window with a small margin.
        Thread.sleep(410);
        assertFalse(CommonUtils.isFastClick());
    }

    @Test
    public void permissionsAnswerTrueOnlyWhenGrantedAndExplainADenial() {
        List<Boolean> answers = new ArrayList<>();
        String label = app.getString(com.talsavel.calm.R.string.store_permissions);
        assertFalse(CommonUtils.hasPermission(activity, STORAGE));

        CommonUtils.requestPermissions(activity, label, answers::add, STORAGE);
        // With a rationale to show, a denial gives no callback and shows a toast built from the
        // label instead.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(Collections.emptyList(), answers);
        assertEquals("请允许storage access后重试！", ShadowToast.getTextOfLatestToast());

        CommonUtils.requestPermissions(activity, label, answers::add, STORAGE);
        // A granted answer calls back once with true.
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList(true), answers);

        shadowOf(app).grantPermissions(STORAGE);
        assertTrue(CommonUtils.hasPermission(activity, STORAGE));
        CommonUtils.requestPermissions(activity, label, answers::add, STORAGE);
        // When the permission is already held, the callback gets true and no system request is
        // started.
        AppHost.idle();
        assertNull("nothing is asked once granted", shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Arrays.asList(true, true), answers);
    }

    @Test
    public void storagePermissionsAreCheckedAgainstTheApp() {
        assertFalse(PermissionUtil.hasAllPermissions());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, STORAGE);
        assertTrue(PermissionUtil.hasAllPermissions());
    }

    /** The system permission dialog answers the request the activity started. */
    private void answer(int result) {
        // idle before lets the request start its activity; idle after lets the result reach the
        // callback.
        AppHost.idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The two extras carry the requested names and their grant results, one result for each
        // name.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        AppHost.idle();
    }

    @Test
    public void aNewToastReplacesTheShownOne() {
        CommonUtils.showToast(activity, "Wrong password");
        // Only the second toast stays showing; the first is cancelled.
        Toast first = ShadowToast.getLatestToast();
        CommonUtils.showToast(activity, "Enter your e-mail");
        assertTrue(shadowOf(first).isCancelled());
        assertEquals("Enter your e-mail", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        // A last-press time of zero makes the first press only warn, with a toast.
        ReflectionHelpers.setStaticField(CommonUtils.class, "lastBackPressTime", 0L);
        CommonUtils.exitOnDoubleBack(activity);
        assertFalse(activity.isFinishing());
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        CommonUtils.exitOnDoubleBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateInstallAsksForUnknownAppsPermissionUntilAllowed() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // While installs of unknown apps are not allowed, the check returns false and shows a
        // dialog whose positive button opens the unknown-sources settings for this package.
        assertFalse(CommonUtils.checkInstallPermission(activity, true));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.talsavel.calm", settings.getDataString());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(CommonUtils.checkInstallPermission(activity, true));
        // Once allowed, the check returns true and shows no new dialog, so the latest dialog is
        // still the first one.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void requestsCarryTheAppAndDeviceIdentity() {
        assertEquals("1.0", CommonUtils.getVersionName(app));
        assertEquals(1, CommonUtils.getVersionCode(app));
        assertEquals("relax", CommonUtils.getMetaDataValue(app, "UMENG_CHANNEL"));
        // A missing key and a null context both give "0".
        assertEquals("0", CommonUtils.getMetaDataValue(app, "NO_SUCH_KEY"));
        assertEquals("0", CommonUtils.getMetaDataValue(null, "UMENG_CHANNEL"));
        // Thirteen digits followed by Build.SERIAL.
        assertTrue(CommonUtils.getDeviceCode(app).matches("\\d{13}" + java.util.regex.Pattern.quote(Build.SERIAL)));

        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setDeviceId("867530900000001");
        // Without READ_PHONE_STATE the IMEI reads as an empty string; once it is granted, it reads
        // the device id set on the telephony shadow.
        assertEquals("without READ_PHONE_STATE", "", CommonUtils.getImei(app));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("867530900000001", CommonUtils.getImei(app));

        // Simplified Chinese gives zn-ch; other locales, here French, fall back to en.
        assertEquals("zn-ch", CommonUtils.getLanguageCode(localized(Locale.SIMPLIFIED_CHINESE)));
        assertEquals("en", CommonUtils.getLanguageCode(localized(Locale.FRENCH)));
    }

    private android.content.Context localized(Locale locale) {
        // Copies the current configuration so that only the locale changes.
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.setLocale(locale);
        return app.createConfigurationContext(config);
    }

    @Test
    public void formHelpers() {
        assertTrue(CommonUtils.isEmailValid("jane.doe-1@mail.example.com"));
        assertTrue(CommonUtils.isEmailValid("A1@x.io"));
        // Rejects null, empty, a missing domain or top-level part, a one-letter top-level part,
        // and dots at the start or doubled.
        for (String bad : new String[]{null, "", "jane", "jane@", "jane@example", "jane@example.c", "jane..doe@x.com", ".jane@x.com", "jane@x..com"}) {
            assertFalse(bad, CommonUtils.isEmailValid(bad));
        }

        EditText password = new EditText(activity);
        password.setText("secret1");
        // The cursor at 3 must survive both switches between shown and hidden text.
        password.setSelection(3);
        CommonUtils.togglePasswordVisible(password, true);
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        assertEquals(3, password.getSelectionStart());
        CommonUtils.togglePasswordVisible(password, false);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(3, password.getSelectionStart());

        // A package is reported only after it is added to the shadow package manager.
        assertFalse(CommonUtils.isPackageInstalled(app, "com.facebook.katana"));
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        assertTrue(CommonUtils.isPackageInstalled(app, "com.facebook.katana"));
    }

    @Test
    public void navigationBarCountsOnlyWhenShown() {
        // The bar is found by android.R.id.navigationBarBackground in the decor view and counts
        // only while visible.
        assertFalse(CommonUtils.hasNavigationBar(activity));
        View bar = new View(activity);
        bar.setId(android.R.id.navigationBarBackground);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(bar);
        assertTrue(CommonUtils.hasNavigationBar(activity));
        bar.setVisibility(View.INVISIBLE);
        assertFalse(CommonUtils.hasNavigationBar(activity));
    }

    @Test
    public void breathingWheelRowsComeFromMinJson() {
        String text = CommonUtils.readAssetFile(app, "min.json");
        String[] rows = new Gson().fromJson(text, String[].class);
        // 31 rows, "No limit" at index 0 and then one per minute up to "30 min" at index 30.
        assertEquals(31, rows.length);
        assertEquals("No limit", rows[0]);
        assertEquals("30 min", rows[30]);
        // A missing asset gives an empty string instead of an exception.
        assertEquals("", CommonUtils.readAssetFile(app, "missing.json"));
    }

    @Test
    public void alarmRingtonesAreCopiedFromAssetsAndListedAsMp3Paths() throws Exception {
        File dir = new File(FileUtil.appDir, "clock");
        dir.mkdirs();
        // A non-mp3 file placed in the folder must be left out of the list.
        Files.write(new File(dir, "notes.txt").toPath(), new byte[]{1});
        List<String> paths = CommonUtils.listClockRingtones(app);
        // Sorted so the check does not depend on the order returned.
        Collections.sort(paths);
        assertEquals(Arrays.asList(dir.getAbsolutePath() + "/bright_tone.mp3", dir.getAbsolutePath() + "/soft_tone.mp3"), paths);
        for (String path : paths) {
            String name = new File(path).getName();
            java.io.ByteArrayOutputStream asset = new java.io.ByteArrayOutputStream();
            java.io.InputStream in = app.getAssets().open("clock/" + name);
            for (int b; (b = in.read()) != -1; ) asset.write(b);
            // Each listed file must match its asset under clock/ byte for byte.
            assertArrayEquals(name, asset.toByteArray(), Files.readAllBytes(new File(path).toPath()));
        }
        assertEquals("bright_tone", CommonUtils.removeFileExtension("bright_tone.mp3"));
        // Only the last extension is removed; a name without one comes back unchanged, and null
        // gives null.
        assertEquals("old.tone", CommonUtils.removeFileExtension("old.tone.mp3"));
        assertEquals("tone", CommonUtils.removeFileExtension("tone"));
        assertNull(CommonUtils.removeFileExtension(null));
    }
}
