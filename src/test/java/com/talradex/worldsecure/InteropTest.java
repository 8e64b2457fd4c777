/*
 * Tests how the app takes an account from a companion app's interop reply, which is a Bundle of
 * Personal_ keys handed to InteropService before anything binds. account() joins TMSI, HLR, token
 * and key, so a single equality covers all four. A full reply fills an empty account and lets
 * SignUpActivity finish on its own. A reply missing a key, or a reply that arrives when an account
 * already exists, leaves the account as it was.
 */
package com.talradex.worldsecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.talradex.worldsecure.activities.SignUpActivity;
import com.talradex.worldsecure.interop.InteropClient;
import com.talradex.worldsecure.standin.InteropService;
import com.talradex.worldsecure.state.WorldSecure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InteropTest {
    private final WorldSecure app = WorldSecure.getInstance();

    private static Bundle reply(String number, String tmsi, String imsi, String hlr) {
        Bundle values = new Bundle();
        values.putString("Personal_mobileNumber", number);
        values.putString("Personal_tmsi", tmsi);
        values.putString("Personal_imsi", imsi);
        values.putString("Personal_hlr", hlr);
        return values;
    }

    private String account() {
        return app.getTmsi() + "|" + app.getHlr() + "|" + app.getActiveToken() + "|" + app.getActiveKey();
    }

    @Test
    public void aCompanionsReplySetsUpTheAccountAndSignUpConfiguresItself() {
        // A TMSI the server knows: sign the number in, then forget the account.
        String number = "+447700900123";
        Host.signIn(number);
        String tmsi = app.getTmsi(), hlr = app.getHlr(), imsi = app.getActiveKey();
        // Blanks the account, so the values checked below can only come from the reply.
        app.setupPersonalAccount("", "", "", "");
        InteropService.setAccount(reply(number, tmsi, imsi, hlr));

        // Creating the client starts the exchange; Host.await then runs the looper until an
        // account appears.
        new InteropClient(app);
        Host.await(() -> !app.getAccounts().isEmpty());
        assertEquals(tmsi + "|" + hlr + "|" + number + "|" + imsi, account());

        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // Advances the clock 100 ms before waiting for the screen to finish, and the test expects
        // result code 101.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Host.await(signUp::isFinishing);
        assertEquals(101, shadowOf(signUp).getResultCode());
    }

    @Test
    public void aPartialReplyAtStartSetsUpNothing() {
        Bundle partial = reply("+447700900124", "1234567890", "123456789012345", "hlr-eu-1");
        // Without the HLR key, the reply is partial.
        partial.remove("Personal_hlr");
        InteropService.setAccount(partial);
        String before = account();
        // Only idles the main looper and creates no InteropClient here; whatever the app does with
        // the reply on its own must leave no account.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getAccounts().isEmpty());
        assertEquals(before, account());
    }

    @Test
    public void aReplyAtStartLeavesAnExistingAccount() {
        // An existing subscription is set first, so the reply's different TMSI and HLR must not
        // replace it.
        app.configureSubscription("1111111111", "hlr-eu-1");
        InteropService.setAccount(reply("+447700900125", "2222222222", "123456789012345", "hlr-us-2"));
        String before = account();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, account());
    }
}
