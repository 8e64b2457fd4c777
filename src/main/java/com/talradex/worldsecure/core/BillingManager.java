/*
 * Connects the Checkout billing library with the app's backend. Building it requests product plans
 * from the server. setCheckout then loads the store inventory, consumes any owned in-app purchases
 * and collects the rent-number tier SKUs, sorted by price. A new purchase passes through
 * verifyPurchase (server check), then consumePurchase (store consume), then recordConsumption
 * (server record and credit refresh). Registered Listener objects get onChanged after a
 * consumption, after credits are fetched and after each inventory load. inAppProducts and
 * subscriptionProducts are set only in onLoaded, so getPurchase and the success path of
 * consumePurchase need the inventory to have loaded first.
 */
package com.talradex.worldsecure.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.talradex.worldsecure.R;
import com.talradex.worldsecure.common.Constants;
import com.talradex.worldsecure.state.WorldSecure;
import com.talradex.worldsecure.web.objects.Credit;
import com.talradex.worldsecure.web.objects.ProductPlan;
import com.talradex.worldsecure.web.requests.ApiRequest;
import com.talradex.worldsecure.web.requests.CreditConsumedRequest;
import com.talradex.worldsecure.web.requests.ProductsRequest;
import com.talradex.worldsecure.web.requests.PurchaseConsumedRequest;
import com.talradex.worldsecure.web.requests.PurchaseRequest;
import com.talradex.worldsecure.web.requests.RetrieveCreditRequest;
import com.talradex.worldsecure.web.responses.ProductsResponse;
import com.talradex.worldsecure.web.responses.ReferralCreditsResponse;
import com.talradex.worldsecure.web.responses.ResponseParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.Sku;

public class BillingManager implements Inventory.Listener {
    /**
     * Set only by setCheckout. While it is null, isReady returns false and loadInventory does
     * nothing.
     */
    private Checkout checkout;
    private Inventory inventory;
    /**
     * Assigned from the "inapp" entry in onLoaded and null before that. getPurchase and
     * consumePurchase read it without a null check.
     */
    private Inventory.Product inAppProducts;
    /**
     * Assigned from the "subs" entry in onLoaded. It can stay null, which is why onLoaded checks
     * it before use.
     */
    private Inventory.Product subscriptionProducts;

    private boolean checkoutStarted = false;
    private boolean inventoryLoaded = false;

    private Calendar calendar = null;
    /**
     * Starts as an empty list in loadProducts and is replaced by the server's list only when
     * ProductsRequest succeeds. On failure it stays empty.
     */
    public ArrayList<ProductPlan> products;

    /**
     * Holds only the dialog from the latest showProgress call, so dismissProgress can close only
     * that one.
     */
    private ProgressDialog progressDialog;

    /**
     * Maps the purchase token to the SKU id for each owned purchase found in onLoaded. Entries are
     * added here but never removed.
     */
    Map<String, String> tokenSkuMap = new HashMap<String, String>();
    /**
     * Tier SKUs in ascending price order, rebuilt by each sortSkus call. It is null until the
     * first call.
     */
    private List<Sku> skus;

    /**
     * Kept in registration order. add does not check for duplicates, so a listener added twice
     * gets onChanged twice.
     */
    private ArrayList<Listener> listeners = new ArrayList<Listener>();

    //Rent-number tier sku IDs to compare against
    private final List<String> tierSkuIds =
            Arrays.asList("rentnumber_t1", "rentnumber_t2", "rentnumber_t3",
                    "rentnumber_t4", "rentnumber_t5", "rentnumber_t6",
                    "rentnumber_t7", "rentnumber_t8");

    /**
     * Keyed by SKU id, so a tier reported again by a later inventory load replaces its old Sku
     * instead of being added a second time.
     */
    private HashMap<String, Sku> tierSkus = new HashMap<String, Sku>();

    /**
     * Product plans are requested as soon as the manager exists, without waiting for Checkout.
     */
    public BillingManager() {
        loadProducts();
    }

    private void applyConsumption( Purchase purchase ) {
        WorldSecure.getInstance().getLogger().log("Applying consumption for SKU: " + purchase.sku );
        // Notifying here lets listeners react as soon as the store confirms the consume, before
        // the server has recorded it.
        notifyListeners();
    }

    private void ignorePurchase( Purchase purchase ) {
    }

    /**
     * With a plan, reports the consumed purchase (signature, token, SKU and Android id) to the
     * server. On success it shows a toast and refreshes credits; on any other result it shows the
     * purchase-failed dialog. A null plan, which onLoaded passes for purchases found at inventory
     * load, skips the server call and shows the failure dialog directly.
     */
    private void recordConsumption( final Purchase purchase, ProductPlan plan ) {
        if( plan != null ) {
            new PurchaseConsumedRequest( plan, purchase.signature, purchase.token, purchase.sku, WorldSecure.getInstance().getAndroidId(), new ApiRequest.ResponseListener() {
                @Override
                public void onResult(ApiRequest.ApiResult result, ResponseParser response ) {
                    switch ( result ) {
                        case Success:
                            WorldSecure.getInstance().getLogger().log("Purchase consumed.");
                            if( WorldSecure.getInstance() != null ) {
                                Toast.makeText(WorldSecure.getInstance(), WorldSecure.getInstance().getString(R.string.purchase_success), Toast.LENGTH_LONG).show();
                            }
                            // Refreshing credits after the server accepts the record makes the
                            // purchased balance visible to the credit manager.
                            WorldSecure.getInstance().getCreditManager().refresh();
                            break;

                        default:
                            WorldSecure.getInstance().getLogger().log("Purchase verification error.");
                            if( WorldSecure.getInstance() != null ) {
                                new AlertDialog.Builder( WorldSecure.getInstance(), android.R.style.Theme_Material_Light_Dialog_Alert )
                                        .setTitle(WorldSecure.getInstance().getString(R.string.billing_purchase_fail_title))
                                        .setMessage(WorldSecure.getInstance().getString(R.string.billing_purchase_fail_message))
                                        .setCancelable(false)
                                        .setPositiveButton(WorldSecure.getInstance().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int i) {

                                            }
                                        })
                                        .show();
                            }
                            break;
                    }
                }
            });
        } else {
            new AlertDialog.Builder(new ContextThemeWrapper(WorldSecure.getInstance(), R.style.WPDefaultDialog))
                    .setTitle(WorldSecure.getInstance().getString(R.string.billing_purchase_fail_title))
                    .setMessage(WorldSecure.getInstance().getString(R.string.billing_purchase_fail_message))
                    .setCancelable(false)
                    .setPositiveButton(WorldSecure.getInstance().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {

                        }
                    })
                    .show();
        }
    }

    /**
     * Used only for subscription purchases found in onLoaded. These go through ignorePurchase and
     * onPurchaseDone and are never consumed.
     */
    private void finishPurchase( Purchase purchase ) {
        ignorePurchase(purchase);
        onPurchaseDone();
    }

    /**
     * Shown when the store's consume call fails. Nothing is shown if the app instance is null.
     */
    private void showPurchaseFailedDialog() {
        if( WorldSecure.getInstance() != null ) {
            new AlertDialog.Builder( WorldSecure.getInstance(), android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle(WorldSecure.getInstance().getString(R.string.billing_purchase_fail_title))
                    .setMessage(WorldSecure.getInstance().getString(R.string.billing_purchase_fail_message))
                    .setCancelable(false)
                    .setPositiveButton(WorldSecure.getInstance().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Rebuilds skus from the tierSkus values and sorts them by ascending price amount. For
     * example, tiers at 990000 and 1990000 sort in that order. Tiers with equal amounts compare as
     * 0, so they keep the unspecified order of HashMap values().
     */
    private void sortSkus() {
        skus = new ArrayList( tierSkus.values() );
        Collections.sort(skus, new Comparator<Sku>() {
            @Override
            public int compare(Sku s1, Sku s2) {
                // Comparing with > and < means no long difference has to be narrowed into the int
                // return value.
                if( s1.detailedPrice.amount > s2.detailedPrice.amount ) {
                    return 1;
                } else if ( s1.detailedPrice.amount < s2.detailedPrice.amount ) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Returns the purchase for this SKU only if it is in PURCHASED state, and null otherwise.
     * onLoaded must already have set inAppProducts.
     */
    public Purchase getPurchase( Sku sku ) {
        return inAppProducts.getPurchaseInState(sku, Purchase.State.PURCHASED);
    }

    public void addListener( Listener listener ) {
        listeners.add( listener );
    }

    /**
     * Sends a PurchaseRequest that has only the plan, Android id and country code; signature,
     * token, SKU and order id are null. Success shows a confirmation dialog on the given context.
     * Any other result shows the failure dialog if context is non-null. Both paths refresh
     * credits.
     */
    public void submitVerification( final ProductPlan product, final Context context ) {
        showProgress( "Please Wait.", context );
        if( product != null ) {

            new PurchaseRequest(product, null, null, null, null, WorldSecure.getInstance().getAndroidId(), WorldSecure.getInstance().getCountryCode(), new ApiRequest.ResponseListener() {
                @Override
                public void onResult(ApiRequest.ApiResult result, ResponseParser response ) {
                    switch ( result ) {
                        case Success:
                            WorldSecure.getInstance().getLogger().log("Purchase verified.");

                            new AlertDialog.Builder( context, android.R.style.Theme_Material_Light_Dialog_Alert)
                                    .setTitle(WorldSecure.getInstance().getString(R.string.purchase_successful_title))
                                    .setMessage(WorldSecure.getInstance().getString(R.string.purchase_successful))
                                    .setCancelable(false)
                                    .setPositiveButton(WorldSecure.getInstance().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {

                                        }
                                    })
                                    .show();
                            WorldSecure.getInstance().getCreditManager().refresh();
                            break;
                        default:
                            WorldSecure.getInstance().getLogger().log("Purchase verification error.");
                            if( context != null ) {
                                new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert)
                                        .setTitle(WorldSecure.getInstance().getString(R.string.billing_purchase_fail_title))
                                        .setMessage(WorldSecure.getInstance().getString(R.string.billing_purchase_fail_message))
                                        .setCancelable(false)
                                        .setPositiveButton(WorldSecure.getInstance().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int i) {

                                            }
                                        })
                                        .show();
                            }
                            WorldSecure.getInstance().getCreditManager().refresh();
                            break;
                    }
                    // Placed after the switch so the progress dialog opened at the start of
                    // submitVerification closes on both success and failure.
                    dismissProgress();
                }
            } );
        }
    }

    /**
     * Reports this credit's id to the server as consumed. The response does not change any local
     * state.
     */
    public void sendCredit( Credit credit ) {
        new CreditConsumedRequest(credit.getId(), new ApiRequest.ResponseListener() {
            @Override
            public void onResult(ApiRequest.ApiResult result, ResponseParser response ) {
            }
        });
    }

    /**
     * Overwrites the previous dialog reference. The dialog is non-cancelable, so the user cannot
     * dismiss it while the request is running.
     */
    public void showProgress( String s, Context ctx ) {
        progressDialog = new ProgressDialog( ctx );
        progressDialog.setCancelable( false );
        progressDialog.setMessage(s);
        progressDialog.show();
    }

    /**
     * Storing the Checkout makes isReady possible and starts an inventory load straight away,
     * which also refreshes referral credits.
     */
    public void setCheckout( Checkout checkout ) {
        this.checkout = checkout;
        loadInventory();
    }

    /**
     * Waits for Checkout to be ready, then asks the store to consume the purchase token. On
     * success it notifies listeners, passes the matching in-app Sku to WorldSecure.onSku and
     * records the consumption with the server. On error it logs the response code and shows the
     * failure dialog, and nothing is recorded.
     */
    public void consumePurchase( final Purchase purchase, final ProductPlan plan ) {
        WorldSecure.getInstance().getLogger().log("Consuming purchase with sku: " + purchase.sku );
        checkout.whenReady(new Checkout.ListenerAdapter() {
            @Override
            public void onReady(BillingRequests requests) {
                requests.consume(purchase.token, new RequestListener<Object>() {
                    @Override
                    public void onError(int response, Exception e) {
                        WorldSecure.getInstance().getLogger().log("Consume failed: Response Code: " + response + " Error: " + e );
                        showPurchaseFailedDialog();
                    }

                    @Override
                    public void onSuccess(Object result) {
                        WorldSecure.getInstance().getLogger().log("Consumed purchase.");
                        applyConsumption(purchase);
                        WorldSecure.getInstance().getLogger().log("Logging Purchase: purchase.sku: " + purchase.sku );
                        // A linear scan of the loaded in-app SKUs. If no id matches purchase.sku,
                        // onSku is skipped but recordConsumption still runs.
                        for (Sku sku : inAppProducts.getSkus()) {
                            WorldSecure.getInstance().getLogger().log("Checking Purchase : " + sku.id );
                            if( sku.id.equals(purchase.sku )) {
                                // amount is in micro-units, so dividing by 1000000 gives the
                                // price: 1990000 logs as 1.99.
                                WorldSecure.getInstance().getLogger().log("Found Purchase Price: " + sku.detailedPrice.amount / 1000000f );
                                WorldSecure.getInstance().onSku( sku );
                                break;
                            }
                        }
                        recordConsumption( purchase, plan );
                    }
                });
            }
        });
    }

    /**
     * Sends the full purchase (signature, token, SKU and order id) with the plan for server
     * verification. The purchase is consumed only after the server reports success. A rejected
     * purchase therefore stays in PURCHASED state and will be found again by a later onLoaded. A
     * null purchase does nothing.
     */
    public void verifyPurchase( final Purchase purchase, final ProductPlan product, final Context context ) {
        if( purchase != null ) {
            WorldSecure.getInstance().getLogger().log("Purchased Token: " + purchase.token + ", " + purchase.sku );

            new PurchaseRequest(product, purchase.signature, purchase.token, purchase.sku, purchase.orderId, WorldSecure.getInstance().getAndroidId(), WorldSecure.getInstance().getCountryCode(), new ApiRequest.ResponseListener() {
                @Override
                public void onResult(ApiRequest.ApiResult result, ResponseParser response ) {
                    switch ( result ) {
                        case Success:
                            WorldSecure.getInstance().getLogger().log("Purchase verified.");
                            consumePurchase( purchase, product );

                            System.out.println(WorldSecure.getInstance().getString(R.string.play_order_id) + purchase.orderId);
                            break;
                        default:
                            WorldSecure.getInstance().getLogger().log("Purchase verification error.");
                            if( context != null ) {
                                new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert)
                                        .setTitle(WorldSecure.getInstance().getString(R.string.billing_purchase_fail_title))
                                        .setMessage(WorldSecure.getInstance().getString(R.string.billing_purchase_fail_message))
                                        .setCancelable(false)
                                        .setPositiveButton(WorldSecure.getInstance().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int i) {

                                            }
                                        })
                                        .show();
                            }
                            break;
                    }
                }
            } );
        }
    }

    public boolean isReady() {
        // Needs a Checkout and a positive scale. A scale of 0.0 or below counts as not ready.
        // Because the test is written as not less-or-equal, a NaN scale passes.
        return( checkout != null && !(WorldSecure.getInstance().getScale() <= 0.0F) );
    }

    /**
     * When isReady fails, shows a not-ready dialog on ctx and returns false, so a caller can
     * simply stop on false.
     */
    public boolean checkReady( Context ctx ) {
        if( isReady() ) {
            return true;
        } else {
            new AlertDialog.Builder( ctx )
                    .setTitle(ctx.getString(R.string.billing_not_ready_title))
                    .setMessage(ctx.getString(R.string.billing_not_ready_message))
                    .setCancelable(false)
                    .setPositiveButton(ctx.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {

                        }
                    })
                    .show();
        }
        return false;
    }

    /**
     * The subscription version of getPurchase. It dereferences subscriptionProducts, which
     * onLoaded may leave null.
     */
    public Purchase getSubscriptionPurchase( Sku sku ) {
        return subscriptionProducts.getPurchaseInState(sku, Purchase.State.PURCHASED);
    }

    /**
     * Starts an asynchronous inventory load with this manager as its listener, then refreshes
     * credits. sortSkus here may run before onLoaded has filled tierSkus, so it sorts whatever
     * tiers an earlier load left. onLoaded sorts again.
     */
    public void loadInventory() {
        if( checkout != null ) {
            inventory = checkout.loadInventory();
            inventory.whenLoaded(this);
            refreshCredits();
            sortSkus();
        }
    }

    /**
     * Returns true if the listener was registered. A listener added twice loses only its first
     * entry.
     */
    public boolean removeListener( Listener listener ) {
        return listeners.remove( listener );
    }

    public void dismissProgress() {
        // Any exception from dismissing is swallowed, so callers need no guard even if the
        // dialog's window has gone.
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fetches referral credits and reports each one as consumed in its own request, then notifies
     * listeners once. On failure it only logs. The cast assumes a successful RetrieveCreditRequest
     * always gives a ReferralCreditsResponse.
     */
    public void refreshCredits() {
        new RetrieveCreditRequest(new ApiRequest.ResponseListener() {
            @Override
            public void onResult(ApiRequest.ApiResult result, ResponseParser response ) {
                switch (result) {
                    case Success:
                        for (Credit credit : ((ReferralCreditsResponse)response).getCredits()) {
                            sendCredit(credit);
                        }
                        notifyListeners();
                        break;
                    default:
                        WorldSecure.getInstance().getLogger().log("Error getting credit.");
                        break;
                }
            }
        });
    }

    public void onPurchaseDone() {

    }

    public void notifyListeners() {
        // This uses the ArrayList iterator, so a listener that adds or removes listeners inside
        // onChanged would get a ConcurrentModificationException.
        for( Listener listener : listeners  ) {
            listener.onChanged();
        }
    }

    public void loadProducts() {
        // products is cleared before the request so that readers never see a list from an earlier
        // load while the new one is in flight.
        products = new ArrayList<ProductPlan>();
        new ProductsRequest(new ApiRequest.ResponseListener() {
            @Override
            public void onResult(ApiRequest.ApiResult result, ResponseParser response ) {
                switch ( result ) {
                    case Success:
                        // The server's list replaces the field as a whole, and WorldSecure is told
                        // only after the assignment, so it reads the new list.
                        products = ((ProductsResponse)response).getProducts();
                        WorldSecure.getInstance().getLogger().log("HLR products returned: " + products.size() );
                        WorldSecure.getInstance().notifyProductsLoaded();
                        break;

                    default:
                        WorldSecure.getInstance().getLogger().log("HLR ERROR getProducts failed" );
                        break;
                }
            }
        } );
    }

    // Called once the Checkout inventory has been loaded
    @Override
    public void onLoaded(Inventory.Products result) {

        // "inapp" and "subs" are the product-type keys. For each owned in-app SKU, the purchase is
        // consumed with no plan, its token is mapped and sent through logToServer. Any tier ids
        // seen are collected along the way. Owned subscriptions are only finished, not consumed.
        inAppProducts = result.get("inapp");
        subscriptionProducts = result.get("subs");

        // If in-app billing is unsupported, no purchases are consumed and no tier SKUs are
        // collected, so the sort below works only on tiers left by earlier loads.
        if ( inAppProducts.supported ) {
            for (Sku sku : inAppProducts.getSkus()) {
                // check that there is an active purchase for the SKU
                Purchase purchase = getPurchase(sku);
                if( purchase != null ) {
                    // Consumption is asynchronous, so the token is mapped and logged below before
                    // the store has confirmed the consume.
                    consumePurchase(purchase, null);
                    tokenSkuMap.put(purchase.token, purchase.sku );
                    WorldSecure.getInstance().getLogger().log("Purchased Token: " + purchase.token + ", " + purchase.sku );

                    WorldSecure.getInstance().getLogger().log("Sending token to server: " + purchase.token + " Sku: " + purchase.sku );
                    // The token and SKU are also sent through logToServer at info level.
                    WorldSecure.getInstance().logToServer(String.format("IAPToken. Token: %s, Sku: %s", purchase.token, purchase.sku), Constants.LogLevel.info.name());
                }
                // This runs for every in-app SKU, owned or not. Membership is an exact match
                // against tierSkuIds.
                if( tierSkuIds.contains( sku.id ) ) {
                    tierSkus.put( sku.id, sku);
                }
            }
        }

        if( subscriptionProducts != null && subscriptionProducts.supported ) {
            for (Sku sku : subscriptionProducts.getSkus()) {
                // check that there is an active purchase for the SKU
                Purchase purchase = getSubscriptionPurchase(sku);
                if( purchase != null ) {
                    finishPurchase( purchase );
                    tokenSkuMap.put(purchase.token, purchase.sku );
                    WorldSecure.getInstance().getLogger().log("Purchased Token: " + purchase.token + ", " + purchase.sku );
                }
            }
        }
        sortSkus(); //Sort tier SKUs and notify that they are ready.
        // Listeners are notified on every load, even when neither product type is supported.
        notifyListeners();
    }

    /**
     * onChanged carries no data, so a listener must read any new state back from the manager
     * itself.
     */
    public interface Listener {
        public void onChanged();
    }

}
