/*
 * Base activity that ties the billing library's per-activity Checkout to the activity lifecycle.
 * onCreate creates and starts it when Play Services are available and the app holds a Checkout,
 * and hands the same instance to the billing manager. getCheckout creates it lazily when onCreate
 * did not, needing only the app-wide Checkout. Activity results are passed to it, and onDestroy
 * stops and clears it. It also supplies the presenter handler used by PresenterActivity and a
 * helper that adds fragments to a container.
 */
package com.talradex.worldsecure.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.talradex.worldsecure.util.QueuedHandler;
import com.talradex.worldsecure.state.WorldSecure;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;

public class CheckoutActivity extends PresenterActivity {

    private ActivityCheckout checkout;
    private boolean checkoutStarted = false;

    protected static class CheckoutHandler extends QueuedHandler {

        @Override
        protected final void processMessage(Message msg) {
            // The null check covers the time the handler has no activity attached, such as after
            // its state fragment is destroyed.
            CheckoutActivity checkoutActivity = (CheckoutActivity) activity;
            if (checkoutActivity != null) {
                switch (msg.what) {
                }
            }
        }
    }

    /**
     * Unlike onCreate this does not check Play Services; it returns null when the app holds no
     * Checkout.
     */
    public ActivityCheckout getCheckout()  {
        if(checkout == null) {
            if(WorldSecure.getInstance().getCheckout() != null) {
                checkout = Checkout.forActivity(this, WorldSecure.getInstance().getCheckout());
                checkout.start();
            }
        }

        return checkout;
    }

    /**
     * remain sets whether the fragment is retained across configuration changes; commit schedules
     * the transaction rather than running it at once.
     */
    protected final void addFragment(Fragment fragment, int containerViewId, boolean remain) {
        fragment.setRetainInstance(remain);
        getSupportFragmentManager().beginTransaction()
                .add(containerViewId, fragment)
                .commit();
    }

    @Override
    protected QueuedHandler createPresenter() {
        return new CheckoutHandler();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only forwarded when a checkout exists, so purchase flows started through it receive
        // their results.
        if(checkout != null) checkout.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get the checkout object, unless its not needed
        if(WorldSecure.getInstance().isPlayServicesAvailable() && WorldSecure.getInstance().getCheckout() != null) {
            // Created only when Play Services are available and the app has a Checkout. The
            // billing manager is given the same instance.
            checkout = Checkout.forActivity(this, WorldSecure.getInstance().getCheckout());
            checkout.start();
            WorldSecure.getInstance().getBillingManager().setCheckout(checkout);
        }

    }

    @Override
    protected void onDestroy() {
        //stop the checkout
        if(checkout != null) {
            checkout.stop();
            // Clearing the field means a later getCheckout would build and start a fresh instance.
            checkout = null;
        }

        super.onDestroy();
    }

}
