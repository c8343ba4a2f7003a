/*
 * Drives the app in its domestic mode: WeChat log-in, the membership plans, and Alipay and WeChat
 * payments, all against the server rule. No WeChat app takes part. fromWeChat builds the intent a
 * WeChat entry screen receives, and authAnswer or payAnswer supplies the answer, so opening an
 * entry screen replays a reply. logInWithWeChat is the precondition for the pay cases. log reads
 * the lines written under the FFF tag to check the order sent and the result returned.
 */
package com.talsavel.calm.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.talsavel.calm.R;
import com.talsavel.calm.bean.UserModel;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.ui.activity.inland.InlandLoginActivity;
import com.talsavel.calm.ui.activity.inland.MemberActivity;
import com.talsavel.calm.util.WeChatPrefs;
import com.talsavel.calm.wxapi.WXEntryActivity;
import com.talsavel.calm.wxapi.WXPayEntryActivity;
import com.talsavel.jypay.JyApi;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.talsavel.calm.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The domestic mode: a Chinese device language (set before the app starts). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class DomesticTest extends AccountTestBase {

    @Test
    public void weChatAuthAnswerLogsTheUserInAndClosesTheLoginScreen() throws Exception {
        InlandLoginActivity login = open(InlandLoginActivity.class);
        // The log-in screen stays open underneath; it is the entry screen's success path that is
        // expected to finish it.
        WXEntryActivity entry = open(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, authAnswer(BaseResp.ErrCode.ERR_OK)));
        await(entry::isFinishing);
        assertTrue(login.isFinishing());
        UserModel user = UserStore.getUser(app());
        // The expected name is built from the stored uid. loginType 3 is a WeChat log-in, against
        // 1 for e-mail and 2 for Facebook in the foreign tests.
        assertEquals("WeChat user " + user.uid, user.username);
        assertEquals(3, user.loginType);
        assertFalse(user.Token.isEmpty());
    }

    @Test
    public void aRefusedWeChatAuthLogsNobodyIn() {
        InlandLoginActivity login = open(InlandLoginActivity.class);
        WXEntryActivity entry = open(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, authAnswer(BaseResp.ErrCode.ERR_AUTH_DENIED)));
        // Checked without waiting: a denied answer has the entry screen finishing by the end of
        // its setup, and nothing is saved.
        assertTrue(entry.isFinishing());
        assertFalse(login.isFinishing());
        assertFalse(UserStore.isLoggedIn(app()));
    }

    @Test
    public void membershipScreenShowsTheServersPlans() throws Exception {
        RecyclerView plans = plans(open(MemberActivity.class));
        // Rows are read through GooglePayTest.row. These rows have no tv_price text view, so each
        // shows only the plan and the two prices.
        assertEquals("Monthly | WeChat ¥18.0  Alipay ¥18.0", GooglePayTest.row(plans, 0));
        assertEquals("Quarterly | WeChat ¥45.0  Alipay ¥45.0", GooglePayTest.row(plans, 1));
        assertEquals("Annual | WeChat ¥128.0  Alipay ¥128.0", GooglePayTest.row(plans, 2));
    }

    @Test
    public void alipayAsksForLogInThenGetsAnOrderForTheChosenPlanAndEndsUnpaid() throws Exception {
        MemberActivity member = open(MemberActivity.class);
        plans(member);
        tap(member.findViewById(R.id.bt_zfb));
        // With nobody logged in, the Alipay button only starts the log-in screen.
        assertEquals(InlandLoginActivity.class.getName(), startedScreen(member));

        logInWithWeChat();
        // Turned on before paying; forgetAnswers switches it back off after the test.
        JyApi.getInstance().setDebug(true);
        RecyclerView plans = plans(member);
        // Lets 100 ms of main-looper time run so the rows are laid out;
        // findViewHolderForAdapterPosition gives null for a row that has no holder yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Row 1 is the quarterly plan at ¥45, which is why the order line must carry
        // total_amount=45.00.
        tap(plans.findViewHolderForAdapterPosition(1).itemView);
        tap(member.findViewById(R.id.bt_zfb));
        // forgetAnswers left PayTask with no paid answer, so the payment ends with the failure
        // toast and the member screen stays open.
        await(() -> text(R.string.pay_failed).equals(toast()));
        assertTrue(log("AliOrderPay-orderPayMsg-->"), log("AliOrderPay-orderPayMsg-->").contains("total_amount=45.00"));
        assertTrue(log("msp-->"), log("msp-->").contains("resultStatus=6001"));
        assertFalse(member.isFinishing());
    }

    @Test
    public void weChatPayAnswerReachesThePayCallback() throws Exception {
        logInWithWeChat();
        MemberActivity member = open(MemberActivity.class);
        plans(member);
        tap(member.findViewById(R.id.bt_wx));
        // Without the WeChat package installed, the pay button stops at this toast; install
        // registers that package for the second tap.
        assertEquals(text(R.string.install_wechat_client_first), toast());

        install("com.tencent.mm");
        tap(member.findViewById(R.id.bt_wx));
        // The pay server's prepay reply reached MethodPay, which keeps its app id for WXPayEntryActivity.
        assertEquals("YOUR_WECHAT_APP_ID", await(() -> WeChatPrefs.getWxId(app(), "").isEmpty() ? null : WeChatPrefs.getWxId(app(), "")));

        // Cleared so the toasts read next can only come from the pay entry screen, not from the
        // earlier install prompt.
        ShadowToast.reset();
        // A cancelled payment shows the failure toast; the member screen is checked only after the
        // paid answer.
        open(WXPayEntryActivity.class, fromWeChat(WXPayEntryActivity.class, payAnswer(BaseResp.ErrCode.ERR_USER_CANCEL)));
        assertEquals(text(R.string.pay_failed), toast());
        open(WXPayEntryActivity.class, fromWeChat(WXPayEntryActivity.class, payAnswer(BaseResp.ErrCode.ERR_OK)));
        assertEquals(text(R.string.pay_succuse), toast());
        // Delayed work on the main looper gets one second to run before the member screen is
        // checked as closed by the paid answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(member.isFinishing());
    }

    private void logInWithWeChat() throws Exception {
        open(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, authAnswer(BaseResp.ErrCode.ERR_OK)));
        // Waits on the stored user rather than on a screen finishing, since no log-in screen need
        // be open.
        await(() -> UserStore.isLoggedIn(app()));
    }

    private static String log(String start) {
        // The first FFF line with the prefix wins, so an earlier line with the same start hides
        // later ones; if none matches, the test fails and the message names the prefix.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FFF")) {
            if (item.msg.startsWith(start)) return item.msg;
        }
        throw new AssertionError("no log " + start);
    }

    private static SendAuth.Resp authAnswer(int errCode) {
        SendAuth.Resp answer = new SendAuth.Resp();
        answer.errCode = errCode;
        // Only errCode varies between tests; code and state are the same for every answer.
        answer.code = "wx-auth-code-1";
        answer.state = "relax_wx_login";
        return answer;
    }

    private static PayResp payAnswer(int errCode) {
        PayResp answer = new PayResp();
        answer.errCode = errCode;
        answer.prepayId = "wx-prepay";
        return answer;
    }

    /** An answer as WeChat hands it to the app's entry screen: the SDK's message extras, then the answer. */
    private static Intent fromWeChat(Class<?> entry, BaseResp answer) {
        // The checksum on the last extra is computed over this content, the SDK version and the
        // package, so all three must match the values put in the extras.
        String content = "weixin://sendresp?appid=" + WXEntryActivity.WX_APP_ID;
        Bundle extras = new Bundle();
        // The answer writes its own fields into the extras first, and the SDK message fields are
        // added on top.
        answer.toBundle(extras);
        return new Intent(app(), entry).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_wxapi_command_type", answer.getType())
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm"));
    }
}
