package com.talradex.worldsecure;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.talradex.worldsecure.logic.VpnStateService;
import com.talradex.worldsecure.standin.ApiServer;
import com.talradex.worldsecure.standin.InteropService;
import com.talradex.worldsecure.standin.PlayBillingService;
import com.talradex.worldsecure.standin.Tunnel;
import com.talradex.worldsecure.state.WorldSecure;
import com.talradex.worldsecure.web.requests.ApiRequest;
import com.talradex.worldsecure.web.requests.RegisterDeviceRequest;
import com.talradex.worldsecure.web.requests.SignUpRequest;
import com.talradex.worldsecure.web.requests.VerifyTokenRequest;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What Robolectric, the app's host here, gives the app before it starts: the server stand-in that
 * the base URL setting points at, Google Play (its billing stand-in and Play services), the
 * companion apps' interop stand-in and the VPN state service.
 */
public final class Host {
    public static ApiServer server;

    public static void prepare(Application app) {
        if (server != null) {
            server.stop();
        }
        try {
            server = new ApiServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Google Play's public key of the app is not shipped: the setting gets a value that is no
        // key, so Checkout can start while every purchase still fails its signature check.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("base_url", server.getBaseUrl())
                .putString("billing_public_key", "no-key").commit();
        PlayBillingService.reset();
        InteropService.setAccount(new Bundle());
        Tunnel.setFailure(VpnStateService.ConnectionError.NO_ERROR, null);
        new Tunnel().disconnect();

        ShadowApplication shadow = shadowOf(app);
        bind(shadow, new Intent(app, VpnStateService.class), Robolectric.setupService(VpnStateService.class).onBind(null));
        bind(shadow, new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                Robolectric.setupService(PlayBillingService.class).onBind(null));
        IBinder interop = Robolectric.setupService(InteropService.class).onBind(null);
        for (String companion : new String[]{"com.talradex.worldphone", "com.talradex.worldwifi"}) {
            bind(shadow, new Intent(companion + ".interop").setPackage(companion), interop);
        }
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
    }

    private static void bind(ShadowApplication shadow, Intent intent, IBinder binder) {
        ComponentName name = intent.getComponent() != null ? intent.getComponent() : new ComponentName(intent.getPackage(), intent.getAction());
        shadow.setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
    }

    /**
     * Signs the number up through the app's requests, as the sign-up screens send them, and
     * returns when the device is registered and its VPN profiles are kept.
     */
    public static void signIn(String number) {
        WorldSecure app = WorldSecure.getInstance();
        app.setPersonalToken(number);
        List<ApiRequest.ApiResult> results = new ArrayList<>();
        ApiRequest.ResponseListener collect = (result, response) -> results.add(result);
        new SignUpRequest(app.getActiveKey(), number, collect);
        await(() -> results.size() == 1);
        new VerifyTokenRequest(Uri.encode(number), server.getIssuedCode(number), "", collect);
        await(() -> results.size() == 2);
        new RegisterDeviceRequest(app.getApiUrl(), collect);
        await(() -> results.size() == 3);
        if (!results.equals(Arrays.asList(ApiRequest.ApiResult.Success, ApiRequest.ApiResult.Success, ApiRequest.ApiResult.Success))) {
            throw new AssertionError("sign-in failed: " + results);
        }
    }

    /**
     * Runs the main looper until the condition holds (answers from the server arrive on it).
     */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
