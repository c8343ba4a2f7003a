/*
 * Tests the sign-up screen. A new account is saved and logged in, while a taken address or bad
 * input leaves the screen open. The terms link opens a web page only while online. Passwords are
 * checked on the server through logIn, so a passing case shows what was really stored.
 */
package com.talsavel.calm.account;

import android.content.Intent;
import android.view.View;

import com.talsavel.calm.R;
import com.talsavel.calm.bean.UserModel;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.ui.activity.H5Activity;
import com.talsavel.calm.ui.activity.foreign.ForeignSignUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.talsavel.calm.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends AccountTestBase {

    @Test
    public void signUpRegistersLogsInAndCloses() throws Exception {
        ForeignSignUpActivity signUp = open(ForeignSignUpActivity.class);
        type(signUp, R.id.et_name, "Cleo");
        type(signUp, R.id.et_email, "cleo@example.com");
        type(signUp, R.id.et_password, "secret1");
        tap(signUp.findViewById(R.id.bt_sign_up));

        await(signUp::isFinishing);
        assertEquals(text(R.string.regist_succuse), toast());
        UserModel user = UserStore.getUser(app());
        assertEquals("Cleo", user.username);
        assertEquals(1, user.loginType);
        // State 1 shows the server kept the typed password.
        assertEquals(1, logIn("cleo@example.com", "secret1").State);
    }

    @Test
    public void signUpRefusesATakenAddressAndChecksInputInOrder() throws Exception {
        register("dan@example.com", "secret1");
        ForeignSignUpActivity signUp = open(ForeignSignUpActivity.class);
        View signUpButton = signUp.findViewById(R.id.bt_sign_up);
        tap(signUpButton);
        // Input is checked in order: name, then password length, then address. With both a bad
        // address and a four-letter password typed, the password toast comes first.
        assertEquals(text(R.string.please_enter_first_name), toast());
        type(signUp, R.id.et_name, "Dan");
        type(signUp, R.id.et_email, "dan@example");
        type(signUp, R.id.et_password, "abcd");
        tap(signUpButton);
        assertEquals(text(R.string.enter_at_least_six_digits), toast());
        type(signUp, R.id.et_password, "secret2");
        tap(signUpButton);
        assertEquals(text(R.string.please_enter_correct_email), toast());

        type(signUp, R.id.et_email, "dan@example.com");
        tap(signUpButton);
        // A taken address is refused by the server, so the toast is awaited.
        await(() -> "This e-mail address is already registered".equals(toast()));
        assertFalse(signUp.isFinishing());
        assertFalse(UserStore.isLoggedIn(app()));
        // The second password was never stored, so logging in with it gives State 0.
        assertEquals(0, logIn("dan@example.com", "secret2").State);
    }

    @Test
    public void termsLinkOpensTheServersTermsPageWhenOnline() {
        ForeignSignUpActivity signUp = open(ForeignSignUpActivity.class);
        tap(signUp.findViewById(R.id.tv_terms));
        Intent page = nextStarted(signUp);
        assertEquals(H5Activity.class.getName(), page.getComponent().getClassName());
        // The page address carries language=en for this device; titleResId passes the string
        // resource id, not its text.
        assertEquals("http://app.example/Home/Terms?language=en", page.getStringExtra("h5Url"));
        assertEquals(R.string.setting_xieyi, page.getIntExtra("titleResId", 0));

        // After network(-1), the link starts nothing and toasts a request to connect.
        network(-1);
        tap(signUp.findViewById(R.id.tv_terms));
        assertNull(nextStarted(signUp));
        assertEquals(text(R.string.please_connect_network), toast());
    }
}
