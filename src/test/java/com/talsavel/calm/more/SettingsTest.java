/*
 * Covers the settings page opened from the More tab and the screens it leads to: the scene sound
 * switch and its saved values, the about screen, the terms and privacy web pages with the
 * H5Activity bridge, logging out, and the update check. Tests start with openSettings, which
 * leaves the page's root in settings. Screens started from that page are built with Robolectric
 * from the started intent, so their views can be read. The update tests set the server's answer
 * through server.server before each tap and run under the zh-rCN qualifier, and checkUpdate opens
 * the settings only on its first call.
 */
package com.talsavel.calm.more;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.talsavel.calm.R;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.event.BusEvent;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.service.DownLoadService;
import com.talsavel.calm.ui.activity.AboutActivity;
import com.talsavel.calm.ui.activity.H5Activity;
import com.talsavel.calm.util.AccountUtil;
import com.talsavel.calm.util.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static com.talsavel.calm.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings page and the screens it opens: about, web pages, the update dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends MoreTestBase {

    /**
     * Root view of the settings page, set by openSettings.
     */
    private View settings;

    /** Opens the settings from the More tab, logged in with the address unless it is null. */
    private void openSettings(String email) throws Exception {
        openMore(email);
        tap(more, R.id.item_setting);
        settings = page(main).getView();
    }

    /** A press by the user's finger: the switch only saves presses. */
    private static void press(View view) {
        view.setPressed(true);
        tap(view);
        view.setPressed(false);
    }

    @Test
    public void sceneSoundSwitchSavesItselfAndSetsTheSceneVolume() throws Exception {
        openSettings(null);
        // A guest without the zh-rCN qualifier sees neither the update row nor the log-out row.
        assertEquals(View.GONE, settings.findViewById(R.id.item_update).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.item_log_out).getVisibility());
        CheckBox sound = settings.findViewById(R.id.cb_sceneoff);
        assertTrue(sound.isChecked());
        // Turning the sound off saves SCENE_OFF as false and sets bacgroud_volume to 0; turning it
        // back on copies bacgroud_volume_last into it, so with 40 saved there the volume returns
        // to 40.
        press(sound);
        assertFalse(PrefsHelper.getRelaxBoolean(main, "SCENE_OFF", true));
        assertEquals(0, PrefsHelper.getFansInt(main, "bacgroud_volume", -1));
        PrefsHelper.saveFansInt(main, "bacgroud_volume_last", 40);
        press(sound);
        assertTrue(PrefsHelper.getRelaxBoolean(main, "SCENE_OFF", false));
        assertEquals(40, PrefsHelper.getFansInt(main, "bacgroud_volume", -1));

        PrefsHelper.saveRelaxBoolean(main, "SCENE_OFF", false); // as the player's scene volume does
        // BusEvent 18 makes the page re-read SCENE_OFF: the box follows the preference without a
        // press, so nothing is written back.
        RxBus.getInstance().post(new BusEvent(18));
        assertFalse(sound.isChecked());
        assertFalse(PrefsHelper.getRelaxBoolean(main, "SCENE_OFF", true));
    }

    @Test
    public void aboutShowsTheVersionAndTheEmailUsersIdAndCopiesContacts() throws Exception {
        openSettings("about@example.com");
        tap(settings, R.id.item_about);
        // The about screen is built from the intent the settings page started, so it opens exactly
        // as the app would open it.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, nextStarted(main)).setup().get();
        View root = about.getWindow().getDecorView();
        // The version line is current_version followed directly by the version name; the tip is
        // about_tip1, a space, then the logged-in user's uid.
        assertEquals(main.getString(R.string.current_version) + CommonUtils.getVersionName(main), text(root, R.id.tv_version));
        assertEquals(main.getString(R.string.about_tip1) + " " + UserStore.getUser(main).uid, text(root, R.id.tv_tip));
        // For this login ll_tip3 shows and ll_tip4 stays hidden; tapping tv_tip3 copies about_tip3
        // and toasts copied.
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll_tip3).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.ll_tip4).getVisibility());
        tap(root, R.id.tv_tip3);
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(main.getString(R.string.about_tip3), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
        tap(root, R.id.iv_left);
        assertTrue(about.isFinishing());
    }

    @Test
    public void privacyAndTermsOpenTheServersPagesInTheWebPage() throws Exception {
        openSettings(null);
        tap(settings, R.id.item_xieyi);
        Intent terms = nextStarted(main);
        // The web page gets its title as a string resource id in titleResId and its address in
        // h5Url; the 0 passed to getIntExtra is only the default.
        assertEquals(R.string.setting_xieyi, terms.getIntExtra("titleResId", 0));
        assertEquals(AccountUtil.getTermsUrl(main), terms.getStringExtra("h5Url"));
        // Reads the page over HTTP to check that the server really serves text at the address the
        // app sends.
        assertTrue(fetch(terms.getStringExtra("h5Url")).contains("Memberships are billed"));

        tap(settings, R.id.item_zhengce);
        Intent privacy = nextStarted(main);
        String url = privacy.getStringExtra("h5Url");
        assertTrue(fetch(url).contains("Nothing is sold"));
        H5Activity page = Robolectric.buildActivity(H5Activity.class, privacy).setup().get();
        View root = page.getWindow().getDecorView();
        assertEquals(main.getString(R.string.setting_zhengce), text(root, R.id.tv_title));
        // H5Activity puts its WebView first in app_h5_fl_root, and the app_h5_fl_root2 overlay
        // covers it while the page loads.
        WebView web = (WebView) ((FrameLayout) root.findViewById(R.id.app_h5_fl_root)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        View loading = root.findViewById(R.id.app_h5_fl_root2);
        assertEquals(View.VISIBLE, loading.getVisibility());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client is called by hand in place of a real load: a finished load hides the overlay
        // and shows the web view.
        client.onPageFinished(web, url);
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; an error before the next finish keeps the overlay
        // shown and the web view hidden.
        client.onReceivedError(web, -2, "unreachable", url);
        client.onPageFinished(web, url);
        assertEquals(View.VISIBLE, loading.getVisibility()); // now the error with its retry
        assertEquals(View.GONE, web.getVisibility());
        tap(root, R.id.btn_back);
        assertTrue(page.isFinishing());
    }

    @Test
    public void theWebPagesBridgeAnswersOnlyPagesOfTheServer() {
        // Opens the web page directly on the terms address, without going through the settings
        // page.
        Intent terms = new Intent(app(), H5Activity.class).putExtra("titleResId", R.string.setting_xieyi)
                .putExtra("h5Url", AccountUtil.getTermsUrl(app()));
        H5Activity page = Robolectric.buildActivity(H5Activity.class, terms).setup().get();
        WebView web = (WebView) ((FrameLayout) page.findViewById(R.id.app_h5_fl_root)).getChildAt(0);
        // After the web view has moved off the server's host, download and getMessage must do
        // nothing: no screen is started and the page does not finish.
        web.loadUrl("http://elsewhere.example/page"); // a link followed off the server
        page.download("http://elsewhere.example/app.apk");
        page.getMessage("done");
        // Runs anything these calls posted, so a delayed start or finish would still be caught.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(page).getNextStartedActivity());
        assertFalse(page.isFinishing());

        // Back on one of the server's pages, getMessage finishes the page with the text in the
        // result's message extra.
        web.loadUrl(AccountUtil.getPrivacyPolicyUrl(app()));
        page.getMessage("done");
        ShadowLooper.idleMainLooper();
        assertTrue(page.isFinishing());
        assertEquals("done", shadowOf(page).getResultIntent().getStringExtra("message"));
    }

    /** What a browser gets at the address, through the app's HTTP proxy. */
    private static String fetch(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // The status must be 200 before the body is read; the \A delimiter makes next() return the
        // whole body as one token, and an empty body makes next() throw.
        assertEquals(200, connection.getResponseCode());
        return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void logOutAsksThenForgetsTheUserAndTheSubscription() throws Exception {
        openSettings("leave@example.com");
        // The subscription is saved first, so the test can see log-out clear it along with the
        // user.
        PrefsHelper.saveRelaxBoolean(main, "isSubscribed", true);
        tap(settings, R.id.item_log_out);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.sure_to_log_out), text(ask.getWindow().getDecorView(), R.id.dlg_content));
        // dlg_right_btn confirms: the dialog closes, the user and isSubscribed are cleared, a
        // toast confirms, the More tab shows its login block again and the settings page closes.
        tap(ask.findViewById(R.id.dlg_right_btn));
        assertFalse(ask.isShowing());
        assertFalse(UserStore.isLoggedIn(main));
        assertFalse(PrefsHelper.getRelaxBoolean(main, "isSubscribed", true));
        assertEquals(main.getString(R.string.log_out_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, more.findViewById(R.id.ll_login).getVisibility());
        until(() -> page(main) == null);
    }

    /** Taps "update" with the server set to answer so; answers the dialog shown. */
    private Dialog checkUpdate(int state, String url, String message) throws Exception {
        // The settings open only when main is still null, so later calls in the same test reuse
        // the open page and tap update again.
        if (main == null) {
            openSettings(null);
            assertEquals(View.VISIBLE, settings.findViewById(R.id.item_update).getVisibility());
        }
        server.server.setUpdate(state, url, message);
        // The dialog from before the tap is kept, so the wait below accepts only a new one and
        // does not match the previous call's dialog at once.
        Dialog before = ShadowDialog.getLatestDialog();
        tap(settings, R.id.item_update);
        // For state 0 the answer is the have_new_vesion toast rather than a dialog, so null is
        // returned.
        if (state == 0) {
            until(() -> main.getString(R.string.have_new_vesion).equals(ShadowToast.getTextOfLatestToast()));
            return null;
        }
        Dialog dialog = until(() -> ShadowDialog.getLatestDialog() != before ? ShadowDialog.getLatestDialog() : null);
        // Every other state shows a dialog whose update_content holds the server's message.
        assertEquals(message, text(dialog.getWindow().getDecorView(), R.id.update_content));
        return dialog;
    }

    @Test
    @Config(qualifiers = "zh-rCN") // the update row is domestic only
    public void updateCheckShowsTheServersAnswer() throws Exception {
        checkUpdate(0, "", "");

        // State 1 with no address gives a dialog that update_cancel closes.
        Dialog dialog = checkUpdate(1, null, "Calmer sounds");
        tap(dialog.findViewById(R.id.update_cancel));
        assertFalse(dialog.isShowing());

        // With state 4 and an address, update_now reads goto_update, closes the dialog and opens
        // the address in an ACTION_VIEW intent.
        dialog = checkUpdate(4, "http://app.example/store/relax", "Get it from the store");
        assertEquals(main.getString(R.string.goto_update), text(dialog.getWindow().getDecorView(), R.id.update_now));
        tap(dialog.findViewById(R.id.update_now));
        assertFalse(dialog.isShowing());
        Intent browser = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://app.example/store/relax", browser.getDataString());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void forcedUpdateDownloadsThePackageAndOffersItsInstall() throws Exception {
        Dialog dialog = checkUpdate(5, null, "A needed fix");
        // State 5 hides update_cancel, so the dialog can only be left by updating; update_now then
        // gives way to the progress bar.
        assertEquals(View.GONE, dialog.findViewById(R.id.update_cancel).getVisibility());
        // Package installs are allowed before the tap, as on a device where the user has granted
        // them.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        tap(dialog.findViewById(R.id.update_now));
        assertEquals(View.GONE, dialog.findViewById(R.id.update_now).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.download_progressbar).getVisibility());

        // The service the dialog started is run by hand from its intent: create, then startCommand
        // with no flags and start id 1.
        Robolectric.buildService(DownLoadService.class, startedService(DownLoadService.class)).create().startCommand(0, 1);
        // When the download ends, an install intent of the package archive type is started, while
        // the dialog stays up with update_now shown again.
        Intent install = until(() -> nextStarted(main));
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.update_now).getVisibility());
    }
}
