/*
 * Checks that requests go through the app's request queue with IMSI or TMSI Authorization headers
 * and an XML Accept header, and that a bad number or an unparsable answer gives Fail. It also
 * checks that remote logging sends only when turned on or forced. Finally it checks that
 * SubscriberSettings stores its fields under keys prefixed by the account type, and keeps its
 * device key, taken from a SHA-256 of the Android ID, after that ID changes.
 */
package com.talradex.worldsecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.android.volley.Request;
import com.talradex.worldsecure.common.Constants;
import com.talradex.worldsecure.core.SubscriberSettings;
import com.talradex.worldsecure.state.WorldSecure;
import com.talradex.worldsecure.web.requests.ApiRequest;
import com.talradex.worldsecure.web.requests.LogMessageRequest;
import com.talradex.worldsecure.web.requests.SignUpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The request layer, remote logging and the stored subscriber settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    final WorldSecure app = WorldSecure.getInstance();

    final List<Request<?>> sent = new CopyOnWriteArrayList<>();

    void watchQueue() {
        // Keeps only requests the listener reports with event 0; the first test expects the three
        // sign-in requests to land here in send order.
        app.getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == 0) sent.add(request);
        });
    }

    @Test
    public void requestsGoThroughTheQueueWithTheirAuthorization() throws Exception {
        watchQueue();
        Host.signIn("+447400123456");
        // Host.signIn sends three requests: sign-up, token verification and device registration.
        assertEquals(3, sent.size());
        String imsi = "IMSI " + app.getActiveKey();
        // The first two carry the key, and the registration carries the TMSI the app holds once
        // sign-in is over.
        String[] authorization = {imsi, imsi, "TMSI " + app.getTmsi()};
        for (int i = 0; i < 3; i++) {
            Map<String, String> headers = sent.get(i).getHeaders();
            assertEquals(authorization[i], headers.get("Authorization"));
            assertEquals("application/xml", headers.get("Accept"));
        }
    }

    @Test
    public void aServerErrorOrAnUnparsableAnswerIsAFailure() {
        List<ApiRequest.ApiResult> results = new ArrayList<>();
        // The number is only a calling code, and the test expects Fail for it.
        new SignUpRequest(app.getActiveKey(), "+44", (result, response) -> results.add(result));
        // an address whose answer is empty, not XML
        app.getPreferences().edit().putString("base_url", Host.server.getBaseUrl() + "/api/log_message?to=").commit();
        // This request goes out after base_url was repointed, so it reaches the log endpoint
        // instead of sign-up.
        new SignUpRequest(app.getActiveKey(), "+447400123456", (result, response) -> results.add(result));
        // Answers are delivered on the main looper, which Host.await keeps running until both
        // results are in.
        Host.await(() -> results.size() == 2);
        assertEquals(List.of(ApiRequest.ApiResult.Fail, ApiRequest.ApiResult.Fail), results);
    }

    @Test
    public void messagesAreLoggedRemotelyWhenTurnedOnOrForced() {
        watchQueue();
        // With remote_logging unset, logToServer sends nothing, while a LogMessageRequest built
        // with true as its third argument is sent anyway.
        app.logToServer("off", "info");
        assertTrue(sent.isEmpty());
        new LogMessageRequest("forced", "info", true, null);
        app.getPreferences().edit().putBoolean("remote_logging", true).commit();
        app.logToServer("on", "info");
        Host.await(() -> Host.server.getLogMessages().size() == 2);
        // The server records each message as level, colon, text.
        assertTrue(Host.server.getLogMessages().containsAll(List.of("info: forced", "info: on")));
    }

    @Test
    public void settingsAreKeptUnderTheAccountTypeAndTheKeyComesFromTheAndroidId() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c0e1b9a7d3c48");
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("5f2c0e1b9a7d3c48".getBytes(StandardCharsets.UTF_8));
        // The digest is printed as 64 hex digits, padded with zeros; substring(49) keeps the last
        // 15 as the expected device key.
        String hex = String.format("%064x", new BigInteger(1, hash));
        SubscriberSettings settings = new SubscriberSettings(Constants.AccountType.Personal);
        assertEquals(hex.substring(49), settings.deviceKey);
        settings.tmsi = "4711";
        settings.phoneNumber = "+447400123456";
        settings.hlrAddress = "hlr-eu-1";
        settings.saveSettings();
        // The key is the account type's name joined to the field name, so "Personal" plus "tmsi".
        assertEquals("4711", app.getStateHolder().getString("Personaltmsi", null));

        // After the Android ID changes, a new SubscriberSettings must still report the first
        // hash's key along with the saved fields, not a key hashed from the new ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "another");
        SubscriberSettings restarted = new SubscriberSettings(Constants.AccountType.Personal);
        assertEquals(hex.substring(49), restarted.deviceKey);
        assertEquals("4711", restarted.tmsi);
        assertEquals("+447400123456", restarted.phoneNumber);
        assertEquals("hlr-eu-1", restarted.hlrAddress);
        assertTrue(restarted.hasTmsi);
    }
}
