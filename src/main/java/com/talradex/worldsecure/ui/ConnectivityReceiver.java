/*
 * Tracks whether the device is on wifi and whether that wifi is secure, stores the result in the
 * WorldSecure singleton, and then asks it to reconnect. Each connectivity broadcast reaches
 * onReceive, which keeps the broadcast's context in a field that isWifiSecure reads later, so
 * isWifiSecure must run only after that assignment. Security is judged from the key management
 * flags of saved networks whose SSID equals the current connection's SSID. lastToastState records
 * the last notice shown, so the same toast is not repeated while this receiver instance lives.
 */
package com.talradex.worldsecure.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import com.talradex.worldsecure.state.WorldSecure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConnectivityReceiver extends  BroadcastReceiver {
    Context context;
    /**
     * 0 means no toast yet; 1 is mobile data, 2 is secure wifi and 3 is insecure wifi.
     */
    int lastToastState = 0;



    /**
     * Returns true for secure wifi and false otherwise, and toasts only when the verdict differs
     * from the last notice. It returns false without a toast when the wifi service is unavailable.
     */
    private  boolean isWifiSecure() {
        boolean returnVal = false;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);

        if (wifiManager == null) {
            return returnVal;
        }

        // Compared as returned with WifiConfiguration.SSID, so both must use the same quoting.
        String networkSSID = wifiManager.getConnectionInfo().getSSID();

        List<String> keymgmt_strings = new ArrayList<String>();

        List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();
        WifiConfiguration wc;

        if (configList != null  && configList.size() > 0) {
            for (Iterator<WifiConfiguration> i = configList.iterator(); i.hasNext(); ) {
                wc = i.next();
                if (wc != null) {
                    // BitSet.size() counts allocated bits, usually 64, which can exceed the number
                    // of known names; the k < length test keeps the array index in range.
                    for (int k = 0; k < wc.allowedKeyManagement.size(); k++) {
                        if (wc.SSID != null
                                && wc.SSID.equals(networkSSID)
                                && wc.allowedKeyManagement.get(k) == true
                                && k < KeyMgmt.strings.length) {
                            keymgmt_strings.add(KeyMgmt.strings[k]);    // The names
                        }
                    }
                }
            }
        }


        // contains matches whole names, so a network whose only name is "WPA_PSK" fails these
        // three tests and reaches the last branch.
        if (keymgmt_strings.contains("PSK")
                || keymgmt_strings.contains("EAP")
                || keymgmt_strings.contains("WPA")) {


            if (lastToastState != 2) {
                Toast.makeText(context, "Connected to secure wifi",
                        Toast.LENGTH_SHORT).show();
                lastToastState = 2;
            }
            returnVal = true;
        } else if (keymgmt_strings.contains("NONE") || keymgmt_strings.isEmpty())   {


            // returnVal stays false here.
            if (lastToastState != 3) {
                Toast.makeText(context, "Connected to insecure wifi",
                        Toast.LENGTH_SHORT).show();
                lastToastState = 3;
            }


        }
        else  {


            // A saved network with another name, such as WPA_PSK or SAE, is treated as secure.
            // With no matching saved network there is no name, and the wifi counts as insecure
            // above.
            if (lastToastState != 2) {
                Toast.makeText(context, "Connected to secure wifi",
                        Toast.LENGTH_SHORT).show();
                lastToastState = 2;
            }
            returnVal = true;
        }


        return returnVal;

    }

    @Override
    public void onReceive( Context context, Intent intent ) {
        // Must be set before isWifiSecure runs, because that method reads this field.
        this.context = context;

        // Get the type of network we just connected to
        ConnectivityManager conMan =
                (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );

        if (conMan != null) {

            NetworkInfo netInfo = conMan.getActiveNetworkInfo();

            // A missing active network, or one that is not connected wifi, falls through to the
            // mobile data branch, which tells of mobile data only when that network is connected.
            if ( netInfo != null
                    && netInfo.getState() == NetworkInfo.State.CONNECTED
                    && netInfo.getType() == ConnectivityManager.TYPE_WIFI ) {

                WorldSecure.getInstance().wifiConnected = true;
                // Runs only for connected wifi; the secure check also toasts on a state change.
                WorldSecure.getInstance().wifiSecure = isWifiSecure();
            } else {
                // wifiSecure is left at its previous value when wifi is not connected.
                WorldSecure.getInstance().wifiConnected = false;


                if (netInfo != null && netInfo.isConnected() && lastToastState != 1) {
                    Toast.makeText(context, "Connected to mobile data",
                            Toast.LENGTH_SHORT).show();
                    lastToastState = 1;
                }


            }

            // Runs on every broadcast where the connectivity service is available, including when
            // wifi was lost.
            WorldSecure.getInstance().reconnect();

        }



    }
}
