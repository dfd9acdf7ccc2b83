/*
 * Drives the 上行快线 entry from the app tab and checks what StartActivity hands to LoadingActivity.
 * For a group sign-on user, the intent carries a JSON userInfo whose Express string is verified
 * against the RSA public key and signature sent in the same JSON. An account signed in another way
 * gets a toast and no screen. In both cases StartActivity finishes itself, so it only dispatches.
 */
package com.syvovio.camp.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.melvitix.sh.web.LoadingActivity;
import com.syvovio.camp.R;
import com.syvovio.camp.product.shexpress.StartActivity;
import com.syvovio.camp.touchc.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** 上行快线: the user's data signed by the backend and handed to the sh web container, for CH_SSO users only. */
@RunWith(RobolectricTestRunner.class)
public class ShExpressTest extends NewsScreens {

    @Test
    public void ssoUserIsSignedAndHandedToTheContainer() throws Exception {
        MainActivity main = appTab();
        driver.tapApp(main, "上行快线");
        StartActivity start = open(main, StartActivity.class);
        // Nothing is tapped inside StartActivity: the container intent is already queued once the
        // screen opens.
        Intent loading = shadowOf(start).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        assertEquals("SYVOVIO", loading.getStringExtra("Flag"));
        JSONObject user = JSONObject.parseObject(loading.getStringExtra("userInfo"));
        assertEquals("张三", user.getString("chName"));
        assertEquals("6222020200112233445", user.getString("chAcNo")); // the card and id sign-in stored
        assertEquals("13800000001", user.getString("chMobile"));
        assertEquals("110101199001011234", user.getString("chIdNo"));
        assertEquals("20150001", user.getString("userId"));
        assertEquals("1", user.getString("Mark"));
        assertEquals("02", user.getString("idType"));
        // The signed text is userId, mobile, idType, idNo and timeStamp from the same JSON, joined
        // by '|' in that order. Reusing the JSON's own timeStamp keeps the check independent of
        // the clock.
        String express = "20150001|13800000001|02|110101199001011234|" + user.getString("timeStamp");
        assertEquals(express, user.getString("Express"));
        // the backend's signature of the data, checked with the key handed over with it
        Signature check = Signature.getInstance("SHA1withRSA");
        // Pubkey holds a Base64 X.509-encoded RSA public key and Ciphertext a Base64 SHA1withRSA
        // signature. A change of field order, separator or encoding makes verify fail.
        check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(user.getString("Pubkey")))));
        check.update(express.getBytes(StandardCharsets.UTF_8));
        assertTrue(check.verify(Base64.getDecoder().decode(user.getString("Ciphertext"))));
        assertTrue(start.isFinishing());
    }

    @Test
    public void otherUsersAreToldItComesSoon() {
        // This account takes the finance cloud sign-in path rather than the group sign-on one, so
        // StartActivity must turn it away.
        MainActivity main = driver.signIn("lisi", "fca123");
        // Switches to the tab holding the app entries and lets pending work finish before the
        // entry is tapped.
        main.findViewById(R.id.radio03).performClick();
        driver.settle();
        driver.tapApp(main, "上行快线");
        StartActivity start = open(main, StartActivity.class);

        assertEquals("此功能即将开通", ShadowToast.getTextOfLatestToast());
        // No container is started for this account; the toast is the only outcome.
        assertNull(shadowOf(start).getNextStartedActivity());
        assertTrue(start.isFinishing());
    }
}
