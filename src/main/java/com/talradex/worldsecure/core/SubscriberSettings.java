/*
 * Holds per-account subscriber values stored in the app's state holder. Each value's key is the
 * account type's string form followed by a short suffix. The constructor loads the stored values
 * and, if no device key is stored, derives one from the Android id. saveSettings writes all five
 * string values back.
 */
package com.talradex.worldsecure.core;

import com.google.common.hash.Hashing;
import com.talradex.worldsecure.common.Constants;
import com.talradex.worldsecure.util.SecurePreferences.CommitMode;
import com.talradex.worldsecure.state.WorldSecure;

import java.nio.charset.Charset;

public class SubscriberSettings {
    public Constants.AccountType prefix;

    public String remoteUrl;
    public String phoneNumber;
    public String tmsi;
    public String deviceKey;
    public String hlrAddress;
    public boolean hasTmsi;

    public SubscriberSettings( Constants.AccountType prefix ) {
        this.prefix = prefix;

        // A newly generated device key exists only in memory until saveSettings is called.
        loadSettings();
        if( deviceKey.isEmpty() ) {
            generateDeviceKey();
        }
    }

    public void loadSettings() {
        remoteUrl = WorldSecure.getInstance().getStateHolder().getString(prefix + "rurl", "");
        phoneNumber = WorldSecure.getInstance().getStateHolder().getString(prefix + "phn", "");
        tmsi = WorldSecure.getInstance().getStateHolder().getString(prefix + "tmsi", "");
        deviceKey = WorldSecure.getInstance().getStateHolder().getString(prefix + "p1i", "");
        hlrAddress = WorldSecure.getInstance().getStateHolder().getString(prefix + "hlr", "");
        // hasTmsi is set to true only when a non-empty tmsi is stored. This method never sets it
        // back to false.
        if( !tmsi.isEmpty() )
            hasTmsi = true;
    }

    public void saveSettings() {
        WorldSecure.getInstance().getStateHolder().putString(prefix + "rurl", remoteUrl, CommitMode.Apply);
        WorldSecure.getInstance().getStateHolder().putString(prefix + "phn", phoneNumber, CommitMode.Apply);
        WorldSecure.getInstance().getStateHolder().putString(prefix + "tmsi", tmsi, CommitMode.Apply);
        WorldSecure.getInstance().getStateHolder().putString(prefix + "p1i", deviceKey, CommitMode.Apply);
        WorldSecure.getInstance().getStateHolder().putString(prefix + "hlr", hlrAddress, CommitMode.Apply);
    }

    // The device key is the last 15 characters of the hashed Android id
    public void generateDeviceKey() {
        String androidId = WorldSecure.getInstance().getAndroidId();
        // A SHA-256 hex string is 64 characters long, so the substring starting at index 49 keeps
        // the last 15 hex digits.
        String hash = Hashing.sha256().hashString(androidId, Charset.defaultCharset()).toString();
        deviceKey = hash.substring( hash.length() - 15);
    }
}
