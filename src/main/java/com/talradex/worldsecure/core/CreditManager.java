/*
 * Holds the user's credit as fetched from the server and notifies ReadyCallback listeners when it
 * changes. refreshCredit sends at most one request per ten seconds unless forced; the response
 * sets the credit, or 0 on any non-success, and listeners are notified. The constructor first
 * converts old float preferences into integer units under new keys, then reads those unit counters
 * and loads a token map from a private file. formatCredit renders the credit in the currency from
 * the app's setting or, failing that, the default locale.
 */
package com.talradex.worldsecure.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.talradex.worldsecure.R;
import com.talradex.worldsecure.callbacks.ReadyCallback;
import com.talradex.worldsecure.util.MapSerializer;
import com.talradex.worldsecure.state.WorldSecure;
import com.talradex.worldsecure.web.requests.ApiRequest;
import com.talradex.worldsecure.web.requests.PurchasedProductsRequest;
import com.talradex.worldsecure.web.responses.PurchaseResponse;
import com.talradex.worldsecure.web.responses.ResponseParser;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CreditManager
{
    /**
     * Stays 0 until a server response sets it.
     */
    private float credit = 0f;
    private boolean initialized = true;
    /**
     * Guards only the loading of the token map in the constructor.
     */
    private final Object lock = new Object();
    private SharedPreferences prefs;
    private ArrayList<ReadyCallback> listeners = new ArrayList<>();
    /**
     * Time the last request was sent; null means no request yet, so the first refresh always goes
     * out.
     */
    Calendar lastRefresh = null;

    private File tokenFile;

    SQLiteDatabase database = null;

    private Map<String, Object> tokens;

    private int creditUnits;
    private int bonusUnits;

    public CreditManager(Context context, SharedPreferences prefs) {
        this.prefs = prefs;

        // Create the token storage as a HashMap
        tokens = new HashMap<String, Object>();

        // Must run before the _v2 keys are read so converted values are picked up.
        migratePreferences();

        // Restore the credit units from storage
        creditUnits = this.prefs.getInt("wallpaper_idx1_v2", 0);
        bonusUnits = this.prefs.getInt("wallpaper_idx2_v2", 0);

        // load individual token file
        File dir = context.getDir("data", Context.MODE_PRIVATE);
        tokenFile = new File(dir, "wallpaper-tokens");

        synchronized (lock) {
            // A null result becomes an empty map, so tokens is never null after construction.
            Map<String, Object> loaded = MapSerializer.loadMap(tokenFile);
            if (loaded == null) {
                tokens = new HashMap<String, Object>();
            }
            else {
                tokens = loaded;
            }
        }

    }

    // Converts the old float credit values into integer units, if any are stored
    private void migratePreferences() {
        // -1 is the default for an absent key, so a negative value means nothing old is stored.
        double floatCredit = prefs.getFloat("wallpaper_idx1", -1);
        double floatBonus = prefs.getFloat("wallpaper_idx2", -1);
        // Conversion runs if either old value exists; the absent one then converts to 0.
        if(floatCredit < 0 && floatBonus < 0)
            return;

        WorldSecure.getInstance().getLogger().log("CreditUpgradePerforming float -> int credit conversion.");
        WorldSecure.getInstance().getLogger().log("CreditUpgradeExisting float credit: "+floatCredit);
        WorldSecure.getInstance().getLogger().log("CreditUpgradeExisting float bonus: "+floatBonus);

        // Each unit is one sixtieth of the old value, truncated toward zero: 2.5 becomes 150, and
        // an absent -1 gives -60, clamped to 0.
        int creditUnitsConverted = (int)Math.max(floatCredit*60, 0);
        int bonusUnitsConverted = (int)Math.max(floatBonus*60, 0);

        WorldSecure.getInstance().getLogger().log("CreditUpgradeConverted int credit: "+creditUnitsConverted);
        WorldSecure.getInstance().getLogger().log("CreditUpgradeConverted int bonus: "+bonusUnitsConverted);

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("wallpaper_idx1");
        editor.remove("wallpaper_idx2");
        editor.putInt("wallpaper_idx1_v2", creditUnitsConverted);
        editor.putInt("wallpaper_idx2_v2", bonusUnitsConverted);
        // Removing the old keys in the same commit makes the conversion happen only once.
        editor.commit();
    }

    /**
     * Calls onReady on every registered listener, in the order they were added.
     */
    private void notifyListeners() {
        // Listeners must not add or remove listeners from onReady, since the ArrayList iterator
        // would throw ConcurrentModificationException.
        for (ReadyCallback listener : listeners)
            listener.onReady();
    }

    private enum CreditLevel {VERY_LOW, LOW, SOME}

    /**
     * Returns the credit available to the user, formatted in the user's currency.
     *
     * @return final formatted string
     */
    @SuppressLint("StringFormatInvalid")
    public String formatCredit() {
        java.util.Currency cur = null;
        // A stored ISO code takes precedence; Currency.getInstance throws IllegalArgumentException
        // for an unknown code or a locale without a supported country.
        if (!WorldSecure.getInstance().getCurrencyCode().isEmpty()) {
            cur = java.util.Currency.getInstance(WorldSecure.getInstance().getCurrencyCode());
        } else {
            cur = java.util.Currency.getInstance(Locale.getDefault());
        }
        // Symbol placement and grouping follow the default locale, while the fraction digits
        // follow the currency, e.g. 2 for USD and 0 for JPY.
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        numberFormat.setMaximumFractionDigits(cur.getDefaultFractionDigits());
        numberFormat.setCurrency(cur);
        return String.format(WorldSecure.getInstance().getString(R.string.world_credit_string), numberFormat.format(credit));
    }

    public void setCredit(float credit) {
        this.credit = credit;
        // Listeners are notified even when the value is unchanged.
        notifyListeners();
    }

    public void addListener(ReadyCallback listener)
    {
        listeners.add(listener);
    }

    public void refreshCredit(boolean force)
    {
        Calendar now = Calendar.getInstance();
        // A refresh goes out only if the last one started over 10 s ago: a call 5 s after the last
        // request is skipped, one 11 s after is sent.
        now.add(Calendar.SECOND, -10);

        if ((lastRefresh == null) || (lastRefresh.before(now)) || (force))
        {
            // Stamped when the request is sent, not when it answers, so a failed request also
            // blocks refreshes for 10 s.
            lastRefresh = Calendar.getInstance();

            new PurchasedProductsRequest(new ApiRequest.ResponseListener() {
                @Override
                public void onResult(ApiRequest.ApiResult result, ResponseParser response)
                {
                    switch (result)
                    {
                        case Success:
                            PurchaseResponse purchaseResponse = (PurchaseResponse)response;
                            float newCredit = purchaseResponse.getCredit();
                            setCredit(newCredit);
                        break;
                        default:
                            // Any non-success result clears the credit to 0 rather than keeping
                            // the previous value.
                            setCredit(0f);
                        break;

                    }
                    // setCredit has already notified, so listeners get onReady twice for each
                    // response.
                    notifyListeners();
                }
            });
        }
    }

    /**
     * Throttled variant, subject to the 10 s limit.
     */
    public void refresh() { refreshCredit(false); }

    /**
     * On: the credit is refreshed now, regardless of the throttle, so a screen that opens shows
     * the server's credit.
     */
    public void setAutoRefresh(boolean autoRefresh) {
        if (autoRefresh)
            refreshCredit(true);
    }

    public void removeListener(ReadyCallback listener)
    {
        // Removal uses equals; removing a listener that was never added changes nothing.
        listeners.remove(listener);
    }

}
