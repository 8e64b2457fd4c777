/*
 * Tests the VPN mode slider on the launcher with a signed-in account, and the location picker. The
 * slider has four positions, 0 to 3, whose labels StartTest reads as Off, Open Wi-Fi, All Wi-Fi
 * and Always. launch() stores the launcher controller and its slider in fields for the rest of
 * each test. Tests then drive the app through these fields and the app singleton's wifiConnected
 * and wifiSecure flags. They read results from the VPN state service's connection, the saved
 * "sliderpos" preference, dialogs and toasts. Tunnel.setFailure chooses the error the next
 * connection attempt reports.
 */
package com.talradex.worldsecure;

import static com.talradex.worldsecure.logic.VpnStateService.ConnectionError.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.talradex.worldsecure.activities.AccountActivity;
import com.talradex.worldsecure.activities.MainActivity;
import com.talradex.worldsecure.logic.VpnStateService;
import com.talradex.worldsecure.logic.VpnStateService.ConnectionError;
import com.talradex.worldsecure.logic.assessment.SecurityAssessment;
import com.talradex.worldsecure.standin.Tunnel;
import com.talradex.worldsecure.state.WorldSecure;
import com.talradex.worldsecure.ui.VpnSelectActivity;
import com.talradex.worldsecure.web.objects.ProductPlan;
import com.talradex.worldsecure.web.requests.PurchaseRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * VPN mode slider, connection state and errors, network changes and VPN location.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    /**
     * The phone number signed in for every test here. The test server's paid flag is also set on
     * this number.
     */
    static final String NUMBER = "+447700900123";
    final WorldSecure app = WorldSecure.getInstance();
    /**
     * Kept as a controller rather than an activity so tests can run the pause-to-resume lifecycle
     * on the same launcher.
     */
    ActivityController<MainActivity> main;
    SeekBar slider;

    /** Signs in (with a subscription bought through the server when asked) and opens the launcher. */
    void launch(boolean subscribe) {
        // Marks the tutorial done so the launcher opens its own screen instead of starting the
        // tutorial.
        app.getPreferences().edit().putBoolean("newtutdone", true).commit();
        Host.signIn(NUMBER);
        if (subscribe) {
            subscribe();
        }
        // The launcher asks the server for the credit, whose answer tells the subscription.
        boolean[] answered = {false};
        // The listener is added before the launcher is built, so the credit answer that the
        // launcher triggers during setup is not missed.
        app.getCreditManager().addListener(() -> answered[0] = true);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        slider = main.get().findViewById(R.id.seekBar_main2);
        // Both waits are needed. The credit answer sets whether the slider is unlocked, and
        // vpnState must exist before connected() can be called.
        Host.await(() -> answered[0] && app.vpnState != null);
    }

    /** Pays a plan through the server. */
    void subscribe() {
        // Marks the number paid on the server so the purchase request succeeds.
        Host.server.setPaid(NUMBER, true);
        Host.await(() -> !app.getBillingManager().products.isEmpty());
        boolean[] done = {false};
        // Every subscription-type plan found before any response arrives gets a PurchaseRequest.
        // The wait below ends at the first response.
        for (ProductPlan plan : app.getBillingManager().products) {
            if (plan.getType().equals("subscription") && !done[0]) {
                new PurchaseRequest(plan, null, null, null, null, "", "", (result, response) -> done[0] = true);
            }
        }
        Host.await(() -> done[0]);
    }

    String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    /** The profile the service has connected, null when it is not connected. */
    String connected() {
        // Only the CONNECTED state counts. Connecting, disconnected or error states all give null,
        // which is what the tunnel tables compare against.
        return app.vpnState.getState() == VpnStateService.State.CONNECTED ? app.vpnState.getProfile().getTitle() : null;
    }

    @Test
    public void sliderPositionsShowTheirTextsSaveAndReconnect() {
        launch(true);
        assertTrue(slider.isEnabled());
        assertEquals(app.getString(R.string.state_disabled_text), text(R.id.slider_desc));
        // These flags are set directly, without a network broadcast, to model a secure wifi
        // network.
        app.wifiConnected = true;
        app.wifiSecure = true;
        int[] labels = {R.id.textView_disabled, R.id.textView_insecure, R.id.textView_allwifi, R.id.textView_always};
        int[] titles = {R.string.state_disabled_title, R.string.state_insecure_wifi_title, R.string.state_secure_wifi_title, R.string.state_always_title};
        // Indexed by slider position: on secure wifi, only All Wi-Fi (2) and Always (3) bring up
        // the London tunnel.
        String[] tunnel = {null, null, "London", "London"};
        // The order 3, 2, 1, 0, 2 makes every position both connect and disconnect at least once.
        // For example, 1 after 2 must tear down the tunnel because position 1 covers open wifi
        // only.
        for (int position : new int[]{3, 2, 1, 0, 2}) {
            slider.setProgress(position);
            for (int i = 0; i < 4; i++) {
                Typeface face = ((TextView) main.get().findViewById(labels[i])).getTypeface();
                // Only the label of the current position may be bold; a null typeface counts as
                // not bold.
                assertEquals(i == position, face != null && face.getStyle() == Typeface.BOLD);
            }
            assertEquals(app.getString(titles[position]), text(R.id.slider_desc_title));
            // Each move is saved under "sliderpos" immediately, the key that reconnect() reads.
            assertEquals(position, app.getPreferences().getInt("sliderpos", -1));
            assertEquals(tunnel[position], connected());
        }
    }

    @Test
    public void withoutSubscriptionTheSliderIsLockedOffAndSubscribeOpensTheAccount() {
        launch(false);
        assertFalse(slider.isEnabled());
        // Without a subscription the slider is disabled and held at Off, with the no-subscription
        // title shown.
        assertEquals(0, slider.getProgress());
        assertEquals(app.getString(R.string.state_nosub_title), text(R.id.slider_desc_title));
        main.get().findViewById(R.id.animated_button).performClick();
        assertEquals(AccountActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        subscribe();
        // The forced refresh gets past the credit throttle, so the new subscription is learned
        // now.
        app.getCreditManager().refreshCredit(true);
        Host.await(app::isSubscribed);
        // The lifecycle cycle lets the launcher read the subscription state again when it resumes,
        // which is what unlocks the slider.
        main.pause().stop().restart().start().resume();
        assertTrue(slider.isEnabled());
        assertEquals(app.getString(R.string.state_disabled_title), text(R.id.slider_desc_title));
    }

    @Test
    public void theSecurityOverrideLocksTheSliderAtAlways() {
        // The override is saved before launch, and with no subscription. The slider is still
        // locked at Always and connects, so the override outranks the subscription check.
        app.getPreferences().edit().putBoolean("securityoverride", true).commit();
        launch(false);
        assertFalse(slider.isEnabled());
        assertEquals(3, slider.getProgress());
        assertEquals("Security override in effect", text(R.id.slider_desc_title));
        assertEquals("London", connected());
    }

    @Test
    public void reconnectFollowsTheModeAndTheNetwork() {
        launch(true);
        // wifi connected, wifi secure, then whether positions 0..3 connect
        boolean[][] cases = {
                {true, false, false, true, true, true},
                {true, true, false, false, true, true},
                {false, false, false, false, false, true}};
        for (boolean[] c : cases) {
            app.wifiConnected = c[0];
            app.wifiSecure = c[1];
            for (int position = 0; position < 4; position++) {
                // Writing the preference and calling reconnect() checks the mode logic without
                // going through the slider listener.
                app.getPreferences().edit().putInt("sliderpos", position).commit();
                app.reconnect();
                assertEquals(c[2 + position] ? "London" : null, connected());
            }
        }
        // A slider position of -1, outside 0 to 3, must leave the tunnel down.
        app.getPreferences().edit().putInt("sliderpos", -1).commit();
        app.reconnect();
        assertNull(connected());
    }

    /** Starts a new connection through the slider; the message of the error dialog it shows (then dismissed), or null. */
    String connectWith(ConnectionError error, SecurityAssessment assessment) {
        // The failure is set before the slider moves, so the new connection attempt picks it up.
        Tunnel.setFailure(error, assessment);
        int shown = ShadowDialog.getShownDialogs().size();
        // Going to Off first and then Always forces a fresh connection even when the slider was
        // already at Always.
        slider.setProgress(0);
        slider.setProgress(3);
        // No new dialog since the count was taken means the attempt raised no error.
        if (ShadowDialog.getShownDialogs().size() == shown) {
            return null;
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Pressing the positive button dismisses the error. The test then checks that a dismissed
        // error is not shown again on resume.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void theProfileNameFollowsTheServiceAndADismissedErrorDoesNotShowAgain() {
        launch(true);
        // The profile name is empty until a connection exists, and then shows the connected
        // profile's title.
        assertEquals("", text(R.id.vpn_profile_name));
        slider.setProgress(3);
        assertEquals("London", text(R.id.vpn_profile_name));
        assertEquals(app.getString(R.string.error_unreachable), connectWith(UNREACHABLE, null));
        int shown = ShadowDialog.getShownDialogs().size();
        main.pause().stop().restart().start().resume();
        // No dialog is added by the lifecycle cycle, so an error already dismissed is not shown
        // again when the launcher resumes.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // A new error after the dismissed one is still shown, so the dismissal covers only the
        // error it was for.
        assertEquals(app.getString(R.string.error_lookup_failed), connectWith(LOOKUP_FAILED, null));
        assertNull(connectWith(NO_ERROR, null));
        assertEquals(android.view.View.VISIBLE, main.get().findViewById(R.id.vpn_profile_label).getVisibility());
        assertEquals(android.view.View.VISIBLE, main.get().findViewById(R.id.vpn_profile_name).getVisibility());
    }

    @Test
    public void eachConnectionErrorShowsItsMessage() {
        launch(true);
        // Each row is: error, security assessment, expected message. AUTH_FAILED with a BLOCK
        // assessment gives the assessment message instead of the plain authentication one.
        Object[][] errors = {
                {AUTH_FAILED, SecurityAssessment.BLOCK, R.string.error_assessment_failed},
                {AUTH_FAILED, null, R.string.error_auth_failed},
                {PEER_AUTH_FAILED, null, R.string.error_peer_auth_failed},
                {LOOKUP_FAILED, null, R.string.error_lookup_failed},
                {UNREACHABLE, null, R.string.error_unreachable},
                {GENERIC_ERROR, null, R.string.error_generic}};
        for (Object[] e : errors) {
            assertEquals(app.getString((Integer) e[2]), connectWith((ConnectionError) e[0], (SecurityAssessment) e[1]));
        }
        assertNull(connectWith(NO_ERROR, null));
    }

    /** Joins a network (saved with these key managements when wifi) and sends the connectivity broadcast. */
    void network(int type, String ssid, int... keyManagement) {
        // The active network's type decides wifi versus mobile. For mobile the wifi connection
        // info is still filled in, with the given SSID.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        WifiConfiguration saved = new WifiConfiguration();
        // Saved configurations hold the SSID in double quotes, as Android stores them, while the
        // connection info uses it bare.
        saved.SSID = "\"" + ssid + "\"";
        for (int k : keyManagement) {
            saved.allowedKeyManagement.set(k);
        }
        wifi.addNetwork(saved);
        // The broadcast makes the app read the new network. Idling the main looper lets its
        // receiver run before the caller's asserts.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkChangesToastOnceAndReconnect() {
        launch(true);
        // Open Wi-Fi mode: the tunnel must follow the wifi's security.
        slider.setProgress(1);
        network(ConnectivityManager.TYPE_WIFI, "cafe", KeyMgmt.NONE);
        assertTrue(app.wifiConnected);
        assertFalse(app.wifiSecure);
        assertEquals("Connected to insecure wifi", ShadowToast.getTextOfLatestToast());
        assertEquals("London", connected());
        int toasts = ShadowToast.shownToastCount();
        network(ConnectivityManager.TYPE_WIFI, "cafe", KeyMgmt.NONE);
        // Joining the same open network again shows no toast, so a toast appears only when the
        // network's kind changes.
        assertEquals(toasts, ShadowToast.shownToastCount());
        network(ConnectivityManager.TYPE_WIFI, "home", KeyMgmt.WPA_PSK);
        assertTrue(app.wifiSecure);
        assertEquals("Connected to secure wifi", ShadowToast.getTextOfLatestToast());
        // Position 1 does not cover secure wifi, so moving to a WPA network drops the tunnel.
        assertNull(connected());
        network(ConnectivityManager.TYPE_MOBILE, "");
        assertFalse(app.wifiConnected);
        assertEquals("Connected to mobile data", ShadowToast.getTextOfLatestToast());
        // Two toasts were added after the count: the secure-wifi one and the mobile one. The
        // repeated open network added none.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
    }

    @Test
    public void wifiWithAKeyIsSecureAndWifiNotSavedIsNot() {
        launch(true);
        String[] ssids = {"eap", "wpa2", "unsaved"};
        int[][] keys = {{KeyMgmt.WPA_EAP}, {KeyMgmt.WPA2_PSK}, {}};
        for (int i = 0; i < ssids.length; i++) {
            // Joining an open network first resets wifiSecure to false, so each round's result
            // comes only from the network joined next.
            network(ConnectivityManager.TYPE_WIFI, "open", KeyMgmt.NONE);
            assertFalse(app.wifiSecure);
            network(ConnectivityManager.TYPE_WIFI, ssids[i], keys[i]);
            // The SSID is the assertion message. A network is secure here when its saved
            // configuration has a key management bit set. The "unsaved" round sets none.
            assertEquals(ssids[i], keys[i].length > 0, app.wifiSecure);
        }
    }

    String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        // Idling lets the list lay out its rows; only laid-out children are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View row = list.getChildAt(i);
            rows.append(((TextView) row.findViewById(R.id.profile_item_name)).getText())
                    .append(row.findViewById(R.id.selected_profile_indicator).getVisibility() == android.view.View.VISIBLE ? "* " : " ");
        }
        return rows.toString().trim();
    }

    @Test
    public void theLocationScreenListsSortedProfilesAndSelectsOne() {
        Host.signIn(NUMBER);
        Activity select = Robolectric.buildActivity(VpnSelectActivity.class).setup().get();
        TextView title = select.findViewById(R.id.selected_vpn);
        Switch auto = select.findViewById(R.id.auto_select_switch);
        ListView list = select.findViewById(android.R.id.list);
        assertEquals("London", title.getText().toString());
        assertTrue(auto.isChecked());
        // Lowercase "amsterdam" comes first, so the list is not in plain code-point order. That
        // order would put it after "London".
        assertEquals("amsterdam Frankfurt London*", rows(list));

        // Tapping row 1 (Frankfurt) picks it by hand. This turns auto-select off and saves
        // Frankfurt as the selected profile.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("Frankfurt", title.getText().toString());
        assertFalse(auto.isChecked());
        assertEquals("amsterdam Frankfurt* London", rows(list));
        assertEquals("Frankfurt", app.findSelectedProfile().getTitle());

        // Turning auto-select back on replaces the manual pick with the automatic choice, London,
        // in both the title and the list.
        auto.performClick();
        assertTrue(app.isAutoSelect());
        assertEquals("London", title.getText().toString());
        assertEquals("amsterdam Frankfurt London*", rows(list));
    }
}
