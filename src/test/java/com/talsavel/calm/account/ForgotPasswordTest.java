/*
 * Exercises the forgot-password screen: mailing a code with a one-minute lock on the send button,
 * resetting the password with that code, and the Facebook log-in offered there. The server records
 * each code it mails, so tests read the real code back through sentCode. New and old passwords are
 * then checked through logIn, whose State is 1 on success and 0 on refusal.
 */
package com.talsavel.calm.account;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;

import com.facebook.login.LoginManager;
import com.talsavel.calm.R;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.ui.activity.foreign.ForeignForgotPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static com.talsavel.calm.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest extends AccountTestBase {

    @Test
    public void sendCodeMailsACodeAndLocksTheButtonForAMinute() throws Exception {
        register("eve@example.com", "secret1");
        ForeignForgotPasswordActivity forgot = open(ForeignForgotPasswordActivity.class);
        Button send = forgot.findViewById(R.id.bt_send_code);
        // An address with no @ is refused locally, with no server call.
        type(forgot, R.id.et_email, "eve.example.com");
        tap(send);
        assertEquals(text(R.string.please_enter_correct_email), toast());

        type(forgot, R.id.et_email, "eve@example.com");
        tap(send);
        // Waits first for the server to have mailed a code, then for the success toast.
        await(() -> server.server.sentCode("eve@example.com"));
        await(() -> text(R.string.send_succuse).equals(toast()));
        // The countdown starts at 60s with the button not clickable. After 30 seconds of looper
        // time it reads 30s.
        assertEquals("60s", send.getText().toString());
        assertFalse(send.isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("30s", send.getText().toString());
        // 31 more seconds, 61 in all, is one past the countdown, so the last tick has run and the
        // label is back to the send text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(text(R.string.send), send.getText().toString());
        assertTrue(send.isClickable());
    }

    @Test
    public void resetTakesOnlyTheMailedCodeAndLeavesTheLoginScreenOpen() throws Exception {
        register("fay@example.com", "secret1");
        ForeignForgotPasswordActivity forgot = open(ForeignForgotPasswordActivity.class);
        type(forgot, R.id.et_email, "fay@example.com");
        tap(forgot.findViewById(R.id.bt_send_code));
        // await gives back what the supplier returns once it is there; here, that is the code the
        // server mailed.
        String code = await(() -> server.server.sentCode("fay@example.com"));

        type(forgot, R.id.et_password, "newpass1");
        // Seven digits that are not the mailed code: the server refuses them and the screen stays
        // open.
        type(forgot, R.id.et_code, "1234567");
        tap(forgot.findViewById(R.id.bt_yes));
        await(() -> "Wrong verification code".equals(toast()));
        assertFalse(forgot.isFinishing());

        type(forgot, R.id.et_code, code);
        tap(forgot.findViewById(R.id.bt_yes));
        await(forgot::isFinishing);
        assertEquals(text(R.string.update_succuse), toast());
        // A finished reset does not return RESULT_OK, so the log-in screen that started this one
        // stays open.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(forgot).getResultCode());
        assertEquals(1, logIn("fay@example.com", "newpass1").State);
        // After the reset, the old password is refused with State 0.
        assertEquals(0, logIn("fay@example.com", "secret1").State);
    }

    @Test
    public void facebookLogInFromForgotLogsInAndTellsTheLoginScreen() throws Exception {
        LoginManager.setAccountForTest("fb-7", "Gus", "token-7");
        ForeignForgotPasswordActivity forgot = open(ForeignForgotPasswordActivity.class);
        tap(forgot.findViewById(R.id.bt_log_in_facebook));
        await(forgot::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());
        assertEquals("Gus", UserStore.getUser(app()).username);
        assertEquals(2, UserStore.getUser(app()).loginType);
    }

    @Test
    public void facebookLogInFromForgotHidesTheLoadingWhenTheServerCannotBeReached() throws Exception {
        LoginManager.setAccountForTest("fb-8", "Hal", "token-8");
        ForeignForgotPasswordActivity forgot = open(ForeignForgotPasswordActivity.class);
        // With the server stopped, the Facebook log-in's server call fails. The loading dialog
        // must then be dismissed and the screen stay open.
        server.server.stop();
        tap(forgot.findViewById(R.id.bt_log_in_facebook));
        await(() -> text(R.string.login_failed).equals(toast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(forgot.isFinishing());
    }
}
