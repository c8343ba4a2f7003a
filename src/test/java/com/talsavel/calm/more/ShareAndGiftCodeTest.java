/*
 * Checks the invitation reached through the home tab's gift and the More tab's gift code screen.
 * The first test logs in, opens the share screen, takes the link from the share chooser's inner
 * intent and visits it three times over HTTP, as friends would. It then expects the gift to open a
 * reward popup and the subscription flag to be set. The second test checks the shared text and the
 * explanation popup, which dims the window to 0.4 alpha until back closes it.
 */
package com.talsavel.calm.more;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talsavel.calm.R;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.ui.activity.GCodeActivity;
import com.talsavel.calm.ui.activity.ShareCodeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import static com.talsavel.calm.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The invitation (share code) reached from the home tab's gift, and the More tab's gift code screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndGiftCodeTest extends MoreTestBase {

    @Test
    public void threeVisitsToTheSharedLinkEarnTheReward() throws Exception {
        openMore("share@example.com");
        View gift = main.findViewById(R.id.iv_gift); // on the home tab
        tap(gift);
        // The gift starts the share screen only after a step that runs later, so the started
        // intent is polled for.
        Intent intent = until(() -> nextStarted(main));
        assertEquals(ShareCodeActivity.class.getName(), intent.getComponent().getClassName());
        ShareCodeActivity share = Robolectric.buildActivity(ShareCodeActivity.class, intent).setup().get();
        assertEquals("0/3 " + main.getString(R.string.passes_used),
                ((TextView) share.findViewById(R.id.tv_code)).getText().toString());
        tap(share.findViewById(R.id.ll_share));
        // The share tap starts a chooser, and the message itself is the intent inside its
        // EXTRA_INTENT.
        Intent sent = nextStarted(share).getParcelableExtra(Intent.EXTRA_INTENT);
        String link = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith("http://app.example/Home/RelaxShare?secret="));
        // Each of the three visits must answer 200, matching the 3 in the 0/3 counter.
        for (int friend = 0; friend < 3; friend++) {
            HttpURLConnection visit = (HttpURLConnection) new URL(link).openConnection();
            assertEquals(200, visit.getResponseCode());
        }

        tap(gift);
        // The popup and the subscription flag both appear some time after the tap, hence the two
        // waits; the popup's text must begin with 3 friends.
        PopupWindow reward = until(() -> shadowOf(app()).getLatestPopupWindow());
        assertTrue(((TextView) reward.getContentView().findViewById(R.id.tv_info)).getText().toString().startsWith("3 friends"));
        until(() -> PrefsHelper.getRelaxBoolean(main, "isSubscribed", false));
    }

    @Test
    public void giftCodeSharesTheAppAndExplainsItselfInAPopup() throws Exception {
        openMore(null);
        tap(more, R.id.item_gcode);
        GCodeActivity code = Robolectric.buildActivity(GCodeActivity.class, nextStarted(main)).setup().get();
        tap(code.findViewById(R.id.iv_share));
        Intent sent = nextStarted(code).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", sent.getType());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(main.getPackageName()));

        tap(code.findViewById(R.id.tv_code));
        PopupWindow explanation = shadowOf(app()).getLatestPopupWindow();
        assertTrue(explanation.isShowing());
        assertEquals(0.4f, code.getWindow().getAttributes().alpha, 0.001f);
        // Back is sent as a key event, so the activity's own back handling closes the popup and
        // restores the alpha to 1.
        code.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(explanation.isShowing());
        assertEquals(1f, code.getWindow().getAttributes().alpha, 0.001f);
        tap(code.findViewById(R.id.iv_left));
        assertTrue(code.isFinishing());
    }
}
