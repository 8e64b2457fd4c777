/*
 * Hosts an account fragment inside a checkout-capable activity, passes activity results on to it
 * and stops its polling when the activity stops. On a fresh start onCreate adds a new fragment. On
 * recreation the field starts null, so it looks the fragment up in the container, adds a new one
 * if none is found, and finishes the activity if the lookup throws. onResume also finishes the
 * activity whenever no fragment reference could be obtained.
 */
package com.talradex.worldsecure.activities;

import android.content.Intent;
import android.os.Bundle;

import com.talradex.worldsecure.R;
import com.talradex.worldsecure.fragment.AccountFragment;
import com.talradex.worldsecure.state.WorldSecure;

public class AccountActivity extends CheckoutActivity {
    private AccountFragment accountFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass runs first, so the checkout object sees the result before the fragment
        // does.
        super.onActivityResult(requestCode, resultCode, data);
        if (accountFragment != null)
            accountFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity);
        // A null bundle means a first creation; after recreation the fragment manager restores
        // fragments itself, and adding here would stack a second one.
        if (savedInstanceState == null) {
            accountFragment = new AccountFragment();
            addFragment(accountFragment, R.id.container, false);
        }
        //if the fragment is missing, recover it; on failure finish the activity
        if (accountFragment == null) {
            try {
                // The cast throws if a different fragment type occupies the container; that case
                // falls to the catch and closes the activity.
                accountFragment = (AccountFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                if (accountFragment == null) {
                    accountFragment = new AccountFragment();
                    addFragment(accountFragment, R.id.container, false);
                }
            } catch (Exception ex) {
                finish();
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (accountFragment == null)
            finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Polling is stopped only while the fragment is still attached; any exception is
            // logged so onStop always completes.
            if (accountFragment != null && !accountFragment.isDetached()) {
                accountFragment.stopPolling();
            }
        } catch (Exception ex) {
            WorldSecure.getInstance().getLogger().logError(ex.getMessage(), ex);
        }
    }

}
