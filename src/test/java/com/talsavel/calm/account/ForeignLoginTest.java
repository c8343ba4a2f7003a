/*
 * Covers the foreign log-in screen: e-mail log-in with its input checks, Facebook log-in, and the
 * links to sign-up and forgot-password. Each case registers its account on the server first, then
 * types into the fields and taps. Where the server's answer arrives later, the test waits on the
 * screen finishing or on the toast; local input checks are asserted at once.
 */
package com.talsavel.calm.account;

import android.app.Activity;
import android.view.View;

import com.facebook.login.LoginManager;
import com.talsavel.calm.R;
import com.talsavel.calm.bean.UserModel;
import com.talsavel.calm.data.MusicStore;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.ui.activity.foreign.ForeignForgotPasswordActivity;
import com.talsavel.calm.ui.activity.foreign.ForeignLoginActivity;
import com.talsavel.calm.ui.activity.foreign.ForeignSignUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static com.talsavel.calm.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForeignLoginTest extends AccountTestBase {

    @Test
    public void emailLogInSavesTheUserLoadsTheCatalogueAndCloses() throws Exception {
        // Only the address and password are registered here, so the name checked below comes from
        // the server's record, not from typing.
        register("ann@example.com", "secret1");
        ForeignLoginActivity login = open(ForeignLoginActivity.class);
        type(login, R.id.et_email, "ann@example.com");
        type(login, R.id.et_password, "secret1");
        tap(login.findViewById(R.id.bt_log_in));

        await(login::isFinishing);
        assertEquals(text(R.string.login_succuse), toast());
        UserModel user = UserStore.getUser(app());
        assertEquals("Ann", user.username);
        // loginType 1 is an e-mail log-in, against 2 for Facebook below.
        assertEquals(1, user.loginType);
        assertTrue(UserStore.isLoggedIn(app()));
        // The catalogue load follows the log-in, so the test waits until MusicStore yields it.
        await(() -> MusicStore.getAllMusics(app()));
    }

    @Test
    public void logInRefusesAWrongPasswordAndBadInput() throws Exception {
        register("bob@example.com", "secret1");
        ForeignLoginActivity login = open(ForeignLoginActivity.class);
        View logIn = login.findViewById(R.id.bt_log_in);
        type(login, R.id.et_email, "bob@example.com");
        type(login, R.id.et_password, "wrong1");
        tap(logIn);
        // The wrong-password toast is the server's message and is awaited; the two checks below
        // are local and toast at once.
        await(() -> "Wrong password".equals(toast()));
        assertFalse(login.isFinishing());
        assertFalse(UserStore.isLoggedIn(app()));

        // This address is refused locally, before any server call.
        type(login, R.id.et_email, "bob@example");
        tap(logIn);
        assertEquals(text(R.string.please_enter_correct_email), toast());
        type(login, R.id.et_email, "bob@example.com");
        // The padded value is six characters long but still fails the six-character rule, so the
        // screen measures it trimmed.
        type(login, R.id.et_password, " abcd ");
        tap(logIn);
        assertEquals(text(R.string.enter_at_least_six_digits), toast());
    }

    @Test
    public void facebookLogInIsCancelledWithoutAnAccountAndLogsInWithOne() throws Exception {
        // Without the Facebook app the Facebook row is invisible; a screen opened after install
        // sees it, which is why a second screen is opened.
        assertEquals(View.INVISIBLE, open(ForeignLoginActivity.class).findViewById(R.id.ll_face).getVisibility());
        install("com.facebook.katana");
        ForeignLoginActivity login = open(ForeignLoginActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_face).getVisibility());
        View facebook = login.findViewById(R.id.bt_log_in_facebook);
        // forgetAnswers left no Facebook account, so this log-in ends cancelled and nothing is
        // saved.
        tap(facebook);
        assertFalse(login.isFinishing());
        assertFalse(UserStore.isLoggedIn(app()));

        LoginManager.setAccountForTest("fb-42", "Fay", "token-42");
        tap(facebook);
        await(login::isFinishing);
        UserModel user = UserStore.getUser(app());
        assertEquals("Fay", user.username);
        assertEquals(2, user.loginType);
    }

    @Test
    public void loginScreenLeadsToSignUpAndForgotAndClosesWhenForgotLoggedIn() {
        ForeignLoginActivity login = open(ForeignLoginActivity.class);
        tap(login.findViewById(R.id.tv_sign_up));
        assertEquals(ForeignSignUpActivity.class.getName(), startedScreen(login));

        tap(login.findViewById(R.id.tv_click_here));
        // The forgot screen is started for a result; a canceled result leaves this screen open,
        // and only RESULT_OK finishes it. The forgot screen returns RESULT_OK after its own
        // Facebook log-in.
        ShadowActivity.IntentForResult forgot = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(ForeignForgotPasswordActivity.class.getName(), forgot.intent.getComponent().getClassName());
        shadowOf(login).receiveResult(forgot.intent, Activity.RESULT_CANCELED, null);
        assertFalse(login.isFinishing());
        shadowOf(login).receiveResult(forgot.intent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());

        ForeignLoginActivity again = open(ForeignLoginActivity.class);
        // The back arrow just finishes the screen.
        tap(again.findViewById(R.id.iv_left));
        assertTrue(again.isFinishing());
    }
}
