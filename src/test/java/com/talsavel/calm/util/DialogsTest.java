/*
 * Exercises CommonUtils's mobile-data prompt, its notification-settings prompt and
 * LoadingDialogUtil under Robolectric, each test on a fresh Activity. network() installs a
 * connected active network of the given type on the shadowed ConnectivityManager, then play()
 * calls CommonUtils.playWithNetworkCheck, whose callback counts actual playbacks in plays. Whether
 * the user agreed to mobile data is read and written through PrefsHelper under "is_use_phone_net".
 * The resulting dialogs are taken from ShadowDialog.getLatestDialog and inspected through text().
 */
package com.talsavel.calm.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsavel.calm.R;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.widget.BaseDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import relaxstub.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private Activity activity;
    /**
     * Counts how often the playback callback ran, so it shows whether a play went ahead or stopped
     * at the prompt; JUnit builds a new instance per test, so each test starts at 0.
     */
    private int plays;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void network(int type) {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // The shadow hands this connected network, with subtype 0, back from getActiveNetworkInfo,
        // which is how the code under test sees Wi-Fi or mobile.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void play() {
        CommonUtils.playWithNetworkCheck(activity, 7, () -> plays++);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view gives null so that a missing title can be asserted with assertNull; a
        // visible one gives its text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void mobileDataPlaysOnlyAfterConsentUntilWifiIsBack() {
        // Consent is set to true first, and the read below defaults to true, so the false it
        // returns proves the Wi-Fi play actually wrote false.
        PrefsHelper.saveRelaxBoolean(activity, "is_use_phone_net", true);
        network(ConnectivityManager.TYPE_WIFI);
        play();
        assertEquals(1, plays);
        assertFalse("Wi-Fi clears the consent", PrefsHelper.getRelaxBoolean(activity, "is_use_phone_net", true));

        network(ConnectivityManager.TYPE_MOBILE);
        play();
        BaseDialog dialog = (BaseDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Mobile data", text(dialog, R.id.dlg_title));
        assertEquals("You are not on Wi-Fi. Playing will use mobile data.", text(dialog, R.id.dlg_content));
        assertEquals(1, ((ViewGroup) dialog.findViewById(R.id.dlg_container)).getChildCount());
        // The dialog is the screen width less 58 dp of margin; the next assertion keeps both sides
        // from agreeing on a width of zero or less, as when screenWidth is still 0.
        assertEquals(CommonUtils.screenWidth - CommonUtils.dp2px(58), dialog.getWindow().getAttributes().width);
        assertTrue(dialog.getWindow().getAttributes().width > 0);
        assertEquals("Cancel", text(dialog, R.id.dlg_left_btn));
        // Cancel closes the prompt without playing and without storing consent, so plays stays at
        // 1.
        dialog.findViewById(R.id.dlg_left_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, plays);

        // Because Cancel stored nothing, the same mobile play asks again.
        play();
        dialog = (BaseDialog) ShadowDialog.getLatestDialog();
        assertEquals("Continue", text(dialog, R.id.dlg_right_btn));
        // Continue both plays and stores consent, taking plays from 1 to 2.
        dialog.findViewById(R.id.dlg_right_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(2, plays);

        play();
        assertEquals("consent is remembered", 3, plays);
        // No new dialog was made: the latest dialog is still the one answered above.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void mobileDataAsksBeforeTheFirstPlayback() {
        network(ConnectivityManager.TYPE_MOBILE);
        play();
        // With no stored consent, a first play on mobile stops at the prompt and the callback
        // never runs.
        assertEquals(0, plays);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void notificationPromptOpensTheAppsNotificationSettings() {
        CommonUtils.showNotificationSettings(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNull("no title", text(dialog, R.id.dlg_title));
        assertEquals(1, ((ViewGroup) dialog.findViewById(R.id.dlg_container)).getChildCount());
        // The left button only dismisses; no activity is started.
        dialog.findViewById(R.id.dlg_left_btn).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        CommonUtils.showNotificationSettings(activity);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Settings", text(dialog, R.id.dlg_right_btn));
        dialog.findViewById(R.id.dlg_right_btn).performClick();
        assertFalse(dialog.isShowing());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.talsavel.calm", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // The settings screen is started with FLAG_ACTIVITY_NEW_TASK and names this app's package
        // as the one to show.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void loadingDialogShowsAndDismisses() {
        LoadingDialogUtil.show(activity);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Loading…", shadowOf(dialog).getMessage().toString());
        LoadingDialogUtil.dismiss();
        // isShowing is checked only after AppHost.idle, so the check holds whether dismiss closes
        // the dialog at once or posts the work.
        AppHost.idle();
        assertFalse(dialog.isShowing());
        // A second dismiss with no dialog open must not throw.
        LoadingDialogUtil.dismiss();
    }
}
