package com.talradex.worldsecure.state;

import android.app.Application;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.talradex.worldsecure.R;
import com.talradex.worldsecure.callbacks.FinishedCallback;
import com.talradex.worldsecure.common.Constants;
import com.talradex.worldsecure.core.BillingManager;
import com.talradex.worldsecure.core.CreditManager;
import com.talradex.worldsecure.core.SubscriberSettings;
import com.talradex.worldsecure.data.VpnProfile;
import com.talradex.worldsecure.hex.Hex;
import com.talradex.worldsecure.interop.InteropClient;
import com.talradex.worldsecure.keystore.LocalCertificateStore;
import com.talradex.worldsecure.logic.VpnStateService;
import com.talradex.worldsecure.ui.ConnectivityReceiver;
import com.talradex.worldsecure.util.SecurePreferences;
import com.talradex.worldsecure.util.SecurePreferences.CommitMode;
import com.talradex.worldsecure.web.requests.LogMessageRequest;

import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Products;
import org.solovyev.android.checkout.Sku;

/**
 * The application: holds the app's state, its accounts, the VPN profiles from sign-in and the
 * shared services (request queue, credit, billing, checkout, interop).
 */
public class WorldSecure extends Application {

    /**
     * Told when the product plans have arrived.
     */
    public interface Callback {
        void onProductsLoaded();
    }

    private static WorldSecure instance;

    /**
     * Set by VpnStateFragment while it is bound to the service.
     */
    public VpnStateService vpnState;
    public boolean wifiConnected = false;
    public boolean wifiSecure = false;

    private SecurePreferences stateHolder;
    private SharedPreferences preferences;
    private Logger logger;
    private RequestQueue requestQueue;
    private CreditManager creditManager;
    private BillingManager billingManager;
    private Checkout checkout;
    private InteropClient interopClient;
    private final Map<Constants.AccountType, SubscriberSettings> accounts = new EnumMap<>(Constants.AccountType.class);
    private final List<FinishedCallback> listeners = new ArrayList<>();
    private final Map<String, Callback> callbacks = new LinkedHashMap<>();
    private VpnProfile primaryProfile;
    private final List<VpnProfile> profiles = new ArrayList<>();

    public static WorldSecure getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        stateHolder = new SecurePreferences(this, "state");
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        logger = new Logger(preferences);
        Security.addProvider(new LocalCertificateStore());
        requestQueue = Volley.newRequestQueue(this);
        for (Constants.AccountType type : Constants.AccountType.values()) {
            accounts.put(type, new SubscriberSettings(type));
        }
        creditManager = new CreditManager(this, preferences);
        billingManager = new BillingManager();
        interopClient = new InteropClient(this);
        registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public SecurePreferences getStateHolder() {
        return stateHolder;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public Logger getLogger() {
        return logger;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public CreditManager getCreditManager() {
        return creditManager;
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }

    /**
     * Google Play's public key of the app, which verifies purchases, is a setting
     * (billing_public_key) and none is shipped: until it is set there is no Checkout (null).
     */
    public Checkout getCheckout() {
        final String publicKey = preferences.getString("billing_public_key", "");
        if (checkout == null && !publicKey.isEmpty()) {
            Billing billing = new Billing(this, new Billing.DefaultConfiguration() {
                @Override
                public String getPublicKey() {
                    return publicKey;
                }
            });
            checkout = Checkout.forApplication(billing, Products.create()
                    .add(ProductTypes.IN_APP, Arrays.asList(getResources().getStringArray(R.array.inapp_skus)))
                    .add(ProductTypes.SUBSCRIPTION, Arrays.asList(getResources().getStringArray(R.array.subscription_skus))));
        }
        return checkout;
    }

    /**
     * The server's address, a setting (base_url); "" until it is set.
     */
    public String getBaseUrl() {
        return preferences.getString("base_url", "");
    }

    public String getApiUrl() {
        return getBaseUrl() + "/api";
    }

    // Accounts

    private SubscriberSettings personal() {
        return accounts.get(Constants.AccountType.Personal);
    }

    /**
     * The accounts that are set up, that is, that have a TMSI.
     */
    public List<SubscriberSettings> getAccounts() {
        List<SubscriberSettings> result = new ArrayList<>();
        for (SubscriberSettings settings : accounts.values()) {
            if (!settings.tmsi.isEmpty()) {
                result.add(settings);
            }
        }
        return result;
    }

    public void setupPersonalAccount(String tmsi, String hlr, String mobileNumber, String imsi) {
        SubscriberSettings settings = personal();
        settings.tmsi = tmsi;
        settings.hlrAddress = hlr;
        settings.phoneNumber = mobileNumber;
        settings.deviceKey = imsi;
        settings.saveSettings();
    }

    /**
     * The account's number in E.164 form.
     */
    public String getActiveToken() {
        return personal().phoneNumber;
    }

    public void setPersonalToken(String number) {
        personal().phoneNumber = number;
        personal().saveSettings();
    }

    /**
     * Keeps the number as the user typed it.
     */
    public void setPersonalCode(String typedNumber) {
        stateHolder.putString(Constants.AccountType.Personal + "code", typedNumber, CommitMode.Apply);
    }

    /**
     * The device key, which stands for the IMSI.
     */
    public String getActiveKey() {
        return personal().deviceKey;
    }

    public String getActiveId() {
        return personal().tmsi;
    }

    public void setPersonalId(String tmsi) {
        personal().tmsi = tmsi;
        personal().saveSettings();
    }

    public String getTmsi() {
        return personal().tmsi;
    }

    public String getHlr() {
        return personal().hlrAddress;
    }

    /**
     * Stores what a verified token gave: the account's TMSI and HLR.
     */
    public void configureSubscription(String tmsi, String hlr) {
        personal().tmsi = tmsi;
        personal().hlrAddress = hlr;
        personal().saveSettings();
    }

    /**
     * Authorization header of a signed-in device.
     */
    public String getAuthToken() {
        return "TMSI " + personal().tmsi;
    }

    /**
     * Authorization header before sign-in, from the device key.
     */
    public String getImsiAuthToken() {
        return "IMSI " + personal().deviceKey;
    }

    /**
     * An activation code received for this device, "" when none.
     */
    public String getSessionId() {
        return stateHolder.getString("session_id", "");
    }

    /**
     * The push token; "" until the push service has given one.
     */
    public String getNotificationToken() {
        return stateHolder.getString("notification_token", "");
    }

    // Subscription

    public boolean isSubscribed() {
        return Boolean.parseBoolean(stateHolder.getString("subscribed", "false"));
    }

    public void setSubscribed(boolean subscribed) {
        stateHolder.putString("subscribed", Boolean.toString(subscribed), CommitMode.Apply);
    }

    public String getSubExpiry() {
        return stateHolder.getString("sub_expiry", null);
    }

    public void setSubExpiry(String expiry) {
        stateHolder.putString("sub_expiry", expiry, CommitMode.Apply);
    }

    /**
     * The name of the subscribed plan.
     */
    public String getSubName() {
        return stateHolder.getString("sub_end", null);
    }

    public void setSubName(String planName) {
        stateHolder.putString("sub_end", planName, CommitMode.Apply);
    }

    // Device

    public String getAndroidId() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    private PackageInfo getPackageInfo(int flags) {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getAppVersion() {
        return getPackageInfo(0).versionName;
    }

    public Map<String, String> getAppInfo() {
        PackageInfo info = getPackageInfo(0);
        Map<String, String> result = new HashMap<>();
        result.put("versionName", info.versionName);
        result.put("versionCode", Integer.toString(info.versionCode));
        return result;
    }

    public String getMacAddress() {
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        String mac = wifiManager == null ? null : wifiManager.getConnectionInfo().getMacAddress();
        return mac == null ? "" : mac;
    }

    /**
     * The app's signing certificate in hex, "" when there is none.
     */
    public String getSignature() {
        android.content.pm.Signature[] signatures = getPackageInfo(PackageManager.GET_SIGNATURES).signatures;
        return signatures == null || signatures.length == 0 ? "" : Hex.toHexString(signatures[0].toByteArray());
    }

    /**
     * The SIM's country (ISO 3166, upper case), or the locale's when there is no SIM.
     */
    public String getCountryCode() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String country = manager == null ? null : manager.getSimCountryIso();
        if (country == null || country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }
        return country.toUpperCase(Locale.ROOT);
    }

    public String getLocationCode() {
        return getCountryCode();
    }

    public String getLocation() {
        return getCountryCode();
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The ISO 4217 currency of the user's country; USD when the country has none.
     */
    public String getCurrencyCode() {
        try {
            return Currency.getInstance(new Locale("", getCountryCode())).getCurrencyCode();
        } catch (Exception e) {
            return "USD";
        }
    }

    public float getScale() {
        return getResources().getDisplayMetrics().density;
    }

    public boolean isPlayServicesAvailable() {
        try {
            getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // VPN profiles

    /**
     * Keeps the profiles from sign-in, installs their certificates and tells the listeners.
     */
    public void setServers(com.talradex.worldsecure.core.VpnProfile primary, List<com.talradex.worldsecure.core.VpnProfile> others) {
        profiles.clear();
        primaryProfile = primary.toConfig();
        profiles.add(primaryProfile);
        primary.installCertificate();
        for (com.talradex.worldsecure.core.VpnProfile profile : others) {
            profiles.add(profile.toConfig());
            profile.installCertificate();
        }
        for (FinishedCallback listener : new ArrayList<>(listeners)) {
            listener.onFinished();
        }
    }

    public List<VpnProfile> getProfiles() {
        return profiles;
    }

    /**
     * With auto-select, or when the chosen one is gone, the primary profile; null before sign-in.
     */
    public VpnProfile findSelectedProfile() {
        if (!isAutoSelect()) {
            String title = stateHolder.getString("selected_vpn", "");
            for (VpnProfile profile : profiles) {
                if (profile.getTitle().equals(title)) {
                    return profile;
                }
            }
        }
        return primaryProfile;
    }

    public void selectProfile(VpnProfile profile) {
        stateHolder.putString("selected_vpn", profile.getTitle(), CommitMode.Apply);
    }

    public boolean isAutoSelect() {
        return Boolean.parseBoolean(stateHolder.getString("auto_select", "true"));
    }

    public void setAutoSelect(boolean autoSelect) {
        stateHolder.putString("auto_select", Boolean.toString(autoSelect), CommitMode.Apply);
    }

    /**
     * Connects or disconnects the VPN as the mode slider (sliderpos) and the network ask: 0 never,
     * 1 on wifi that is not secure, 2 on any wifi, 3 always.
     */
    public void reconnect() {
        if (vpnState == null) {
            return;
        }
        boolean connect;
        switch (preferences.getInt("sliderpos", 0)) {
            case 1:
                connect = wifiConnected && !wifiSecure;
                break;
            case 2:
                connect = wifiConnected;
                break;
            case 3:
                connect = true;
                break;
            default:
                connect = false;
                break;
        }
        VpnProfile profile = findSelectedProfile();
        if (connect && profile != null) {
            vpnState.connect(profile);
        } else {
            vpnState.disconnect();
        }
    }

    public void addListener(FinishedCallback listener) {
        listeners.add(listener);
    }

    public void removeListener(FinishedCallback listener) {
        listeners.remove(listener);
    }

    public void registerCallback(String key, Callback callback) {
        callbacks.put(key, callback);
    }

    public void removeCallback(String key) {
        callbacks.remove(key);
    }

    /**
     * Called by the billing manager once the product plans have arrived.
     */
    public void notifyProductsLoaded() {
        for (Callback callback : new ArrayList<>(callbacks.values())) {
            callback.onProductsLoaded();
        }
    }

    /**
     * Sends a message to the server's log, when remote logging is on.
     */
    public void logToServer(String message, String level) {
        new LogMessageRequest(message, level, false, null);
    }

    // Analytics is a service that is not part of this app: events are logged.

    public void onSku(Sku sku) {
        logger.log("Analytics: purchase of " + sku.id + " at " + sku.price);
    }

    public void onBillingEvent(String category, String screen, String action, double value) {
        logger.log("Analytics: " + category + "/" + screen + "/" + action + " " + value);
    }

    /**
     * Writes to the device log; remote logging is a setting (remote_logging).
     */
    public static class Logger {
        private static final String TAG = "WorldSecureLog";
        private final SharedPreferences preferences;

        Logger(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public void log(String message) {
            Log.i(TAG, message);
        }

        public void logError(String message, Exception e) {
            Log.e(TAG, message, e);
        }

        /**
         * Accept header of the XML API.
         */
        public String getAcceptType() {
            return "application/xml";
        }

        public boolean isRemoteLoggingEnabled() {
            return preferences.getBoolean("remote_logging", false);
        }
    }
}
