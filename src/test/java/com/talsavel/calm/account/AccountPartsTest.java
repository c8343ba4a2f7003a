/*
 * Robolectric checks of separate account and pay pieces: pay SDK setup, which runs only under a
 * Chinese default locale; the broadcast receiver declared for a pay-app refresh; UserStore's saved
 * user and its device-code fallback; AesEncryptor compared with the JDK's own AES; and a JsonUtil
 * round trip. Each test works on the application or on plain objects directly, without launching a
 * screen.
 */
package com.talsavel.calm.account;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import com.talsavel.calm.RelaxApplication;
import com.talsavel.calm.bean.UserModel;
import com.talsavel.calm.bean.UserSumInfoRes;
import com.talsavel.calm.data.UserStore;
import com.talsavel.calm.pay.wepay.AppRegister;
import com.talsavel.calm.util.AesEncryptor;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.util.JsonUtil;
import com.talsavel.jypay.bean.UrlBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountPartsTest {

    @Test
    public void paySdkIsSetUpOnlyOnChineseDevices() throws Exception {
        RelaxApplication app = (RelaxApplication) RuntimeEnvironment.getApplication();
        // The pay addresses are static, so they are cleared first; otherwise a value left by an
        // earlier test would hide whether this onCreate set them.
        UrlBean.AliOrderPayUrl = null;
        UrlBean.WechatOrderPayUrl = null;
        // onCreate is called again on the running application, once for each locale, so both paths
        // can be compared.
        app.onCreate();
        assertNull(UrlBean.AliOrderPayUrl);

        Locale locale = Locale.getDefault();
        // The default locale is restored in finally, so a failing onCreate cannot leave later
        // tests running under Locale.CHINA.
        Locale.setDefault(Locale.CHINA);
        try {
            app.onCreate();
        } finally {
            Locale.setDefault(locale);
        }
        // The stored values are Base64, so they are decoded before being compared with the plain
        // addresses.
        assertEquals("http://alipaysdk.pay.example/api/AliPay/PreOrder", decode(UrlBean.AliOrderPayUrl));
        assertEquals("http://wxpaysdk.pay.example/api/OrderPay", decode(UrlBean.WechatOrderPayUrl));
    }

    @Test
    public void weChatsRefreshBroadcastResolvesToAppRegister() {
        // Limiting the intent to the app's own package means only receivers declared by this app
        // can match.
        Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> receivers = RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(refresh, 0);
        assertEquals(1, receivers.size());
        assertEquals(AppRegister.class.getName(), receivers.get(0).activityInfo.name);
    }

    @Test
    public void userStoreKeepsTheSavedUserAndFallsBackToTheDeviceCode() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // getUser returns a user object even when nothing is saved, with an empty uid.
        assertFalse(UserStore.isLoggedIn(context));
        assertEquals("", UserStore.getUser(context).uid);
        // getUid falls back to CommonUtils.getDeviceCode when no user is saved, and gives the
        // saved uid afterwards.
        assertEquals(CommonUtils.getDeviceCode(context), UserStore.getUid(context));

        UserModel user = new UserModel();
        user.uid = "10042";
        user.username = "Hal";
        UserStore.saveUser(context, user);
        assertTrue(UserStore.isLoggedIn(context));
        assertEquals("10042", UserStore.getUid(context));
        assertEquals("Hal", UserStore.getUser(context).username);

        // clearUser alone is enough to log the user out again.
        UserStore.clearUser(context);
        assertFalse(UserStore.isLoggedIn(context));
    }

    @Test
    public void aesEncryptorGivesStandardBase64OfAesEcbAndWantsA16CharacterKey() throws Exception {
        // The JDK cipher, with the same mode, padding and key, builds the expected text, so the
        // encryptor is checked against a reference and not against fixed strings.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("SHARE_SECRET_KEY".getBytes(StandardCharsets.UTF_8), "AES"));
        // 16, 32 and 48 bytes of cipher text: each way the last Base64 group can end
        for (String plain : Arrays.asList("10001,97", "{\"uid\":\"10001\",\"pid\"}", "{\"uid\":\"10001\",\"pid\":97,\"imei\":\"12345\"}")) {
            String expected = java.util.Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
            assertEquals(expected, AesEncryptor.encrypt(plain, "SHARE_SECRET_KEY"));
        }
        // A 9-character key is not a valid AES key length, and the encryptor answers null instead
        // of throwing.
        assertNull(AesEncryptor.encrypt("10001,97", "SHORT_KEY"));
    }

    @Test
    public void jsonUtilRoundTripsAndAnswersNullForBrokenJson() {
        UserSumInfoRes info = new UserSumInfoRes();
        info.allDayCount = 3;
        info.allLearnTime = "1260";
        info.activeDays = Arrays.asList("2024-05-01", "2024-05-02");
        // Serializes and parses back with the same helper; fromJson returns Object, which is why
        // the cast is needed.
        UserSumInfoRes back = (UserSumInfoRes) JsonUtil.fromJson(JsonUtil.toJson(info), UserSumInfoRes.class);
        assertEquals(3, back.allDayCount);
        assertEquals("1260", back.allLearnTime);
        assertEquals(info.activeDays, back.activeDays);
        // A null object serializes to the text null, not to an empty string.
        assertEquals("null", JsonUtil.toJson(null));
        // Truncated JSON gives null, not an exception.
        assertNull(JsonUtil.fromJson("{\"allDayCount\":", UserSumInfoRes.class));
    }

    private static String decode(String base64) {
        // Decodes with Android's Base64 and reads the bytes as UTF-8 text.
        return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
