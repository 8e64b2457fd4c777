package com.talradex.worldsecure.util;

import android.content.Context;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * Looks up country data for the SIM.
 */
public class ResourceLookup {

    /**
     * Returns the calling code for a SIM country, e.g. "gb" gives "44"; null when unknown.
     */
    public static String resolve(Context context, String simCountryIso) {
        if (simCountryIso == null || simCountryIso.isEmpty()) {
            return null;
        }
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(simCountryIso.toUpperCase(Locale.ROOT));
        return code == 0 ? null : Integer.toString(code);
    }
}
