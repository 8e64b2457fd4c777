/*
 * Shows the account screen as an expandable list of groups: subscription details, support, product
 * plans and subscription plans, each keyed by a header whose digit prefix sets its sorted place.
 * On attach it takes the host activity's Checkout, loads the in-app inventory and opens a purchase
 * flow. When the inventory loads, billing-manager plans are matched to SKUs by code and the plan
 * groups are built. groupHeaders and groupChildren are shared with the adapter, and refreshAdapter
 * sorts and publishes them. Credit totals are redrawn when the app reports a change.
 */
package com.talradex.worldsecure.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talradex.worldsecure.R;
import com.talradex.worldsecure.resources.IconResources;
import com.talradex.worldsecure.activities.CheckoutActivity;
import com.talradex.worldsecure.adapter.AccountExpandableAdapter;
import com.talradex.worldsecure.callbacks.ReadyCallback;
import com.talradex.worldsecure.core.BillingManager;
import com.talradex.worldsecure.util.DialogHelper;
import com.talradex.worldsecure.state.WorldSecure;
import com.talradex.worldsecure.web.objects.ProductPlan;

import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.Sku;

/**
 * Each implemented interface sends one kind of event here: onLoaded for the inventory, onSuccess
 * and onError for purchases, and onProductsLoaded, onReady and onChanged for the app's own
 * notifications.
 */
public class AccountFragment extends Fragment implements BillingManager.Listener, ReadyCallback, WorldSecure.Callback, Inventory.Listener, RequestListener<Purchase> {



    /**
     * Taken from the host CheckoutActivity in onProductsLoaded; stays null while that activity has
     * no Checkout.
     */
    private ActivityCheckout checkout;
    private Inventory inventory;

    public Handler handler = null;
    /**
     * Set after the first setup try, whether it succeeds or throws IllegalArgumentException, so
     * setup is not retried after a failure.
     */
    boolean billingAttempted = false;
    /**
     * Both views are looked up in onCreateView, and refreshTotals writes to them, so it needs the
     * view to exist.
     */
    private TextView totalCreditView;
    private TextView totalMinutesView;
    private View rootView;
    /**
     * Headers get a digit prefix in onCreate and buildPlanGroups. noneHeader stays empty, and
     * createChildView returns null for it.
     */
    private String accountsHeader = "";
    private String subscribeHeader = "";
    private String productsHeader = "";
    private String pendingHeader = "";
    private String noneHeader = "";
    private String placeholderHeader = "";
    private String supportHeader = "";
    private String extraHeader = "";

    /**
     * Set by startPurchase before the flow starts, so recordPurchase can decide later whether to
     * verify.
     */
    private PurchaseType purchaseType = PurchaseType.NONE;
    private ProductPlan selectedPlan = null;
    private ProgressDialog progressDialog;
    /**
     * Shared by reference with the adapter: the fragment adds headers and puts child lists here,
     * then refreshAdapter re-sorts the list in place.
     */
    List<String> groupHeaders = new ArrayList<>();
    HashMap<String, List<View>> groupChildren = new HashMap<>();
    AccountExpandableAdapter adapter = null;
    private boolean pollingActive = false;

    Map<String, Sku> skusByCode = new HashMap<>();
    Map<Integer, ProductPlan> plansById = new HashMap<>();
    /**
     * Holds one single-pair map per matched plan, in the same order as the product group's
     * placeholder views, so a child position picks its plan and SKU.
     */
    List<Map<ProductPlan, Sku>> planEntries = new ArrayList<>();
    /**
     * Holds plans with no SKU code and type "subscription", sorted by ProductPlan's natural order;
     * the subscribe group's child positions index this list.
     */
    List<ProductPlan> subscriptionPlans = new ArrayList<>();

    private enum PurchaseType {
        NONE,
        RENEWAL,
        CREDIT,
        PLAN
    }

    /**
     * Builds the product-group row at childPosition from planEntries. The returned view is shown
     * in place of the placeholder stored in groupChildren.
     */
    private View createProductPlanView(LayoutInflater inflater, ViewGroup viewGroup, int childPosition) {
        Map<ProductPlan, Sku> pairs = planEntries.get(childPosition);
        View view = null;
        if (pairs != null) {
            // Each entry map holds exactly one pair, so its first pair is the plan and its SKU.
            Map.Entry<ProductPlan, Sku> pair = pairs.entrySet().iterator().next();
            final ProductPlan pl = pair.getKey();
            final Sku sku = pair.getValue();
            view = inflater.inflate(R.layout.product_plan, viewGroup, false);
            // The formatter uses the app currency's usual number of decimals, for example two for
            // euros and none for yen.
            final Currency currency = Currency.getInstance(WorldSecure.getInstance().getCurrencyCode());
            final NumberFormat nf = NumberFormat.getCurrencyInstance();
            nf.setMaximumFractionDigits(currency.getDefaultFractionDigits());
            nf.setCurrency(currency);
            // A plan with a SKU code shows the store's price text; otherwise its own price is
            // formatted in the app currency.
            String price = pl.getSkuCode() != null ? sku.price : nf.format(pl.getPrice());
            TextView nameView = view.findViewById(R.id.name);
            TextView priceView = view.findViewById(R.id.price);
            nameView.setText(pl.getName());
            priceView.setText(price);
            // Rows with a SKU go through the in-app purchase; rows without one go straight to plan
            // payment.
            if (sku != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startPurchase(PurchaseType.CREDIT, pl, sku);
                    }
                });
            } else {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startPlanPayment(pl);
                    }
                });
            }
            ImageView icon = view.findViewById(R.id.icon);
            Field field;
            // The icon is looked up by field name on IconResources through reflection, so plan id
            // 12 reads field icon_12 as a resource id. Any failure, such as a missing field, falls
            // back to the default credit icon.
            String iconName = "icon_" + pl.getId();
            try {
                field = IconResources.class.getDeclaredField(iconName);
                icon.setImageResource(field.getInt(field));
            } catch (Exception e) {
                Log.e("WorldSecureLog", String.format("Icon missing for product plan '%s'", iconName));
                icon.setImageResource(R.drawable.world_credit_icon);
            }
        }
        return view;
    }

    /**
     * Runs an in-app purchase of sku for plan pl once the billing manager reports ready, with a
     * progress dialog shown until Checkout is ready; otherwise it shows a toast.
     */
    private void startPurchase(PurchaseType type, final ProductPlan pl, final Sku sku) {
        try {
            // Errors from the analytics event are swallowed, so they never block the purchase.
            WorldSecure.getInstance().onBillingEvent("", "My Account", "recharg_selected", pl.getPrice());
        } catch (Exception ex) {
        }


        if (WorldSecure.getInstance().getBillingManager().checkReady(getActivity())) {
            // Type and plan are stored first, because the result arrives later through onSuccess
            // and recordPurchase reads them.
            this.purchaseType = type;
            this.selectedPlan = pl;
            SpannableString title = new SpannableString(getResources().getString(R.string.billing_not_ready_title));
            // Colours the whole title black, with the span running the full length of the title
            // string.
            title.setSpan(new ForegroundColorSpan(Color.BLACK), 0, getResources().getString(R.string.billing_not_ready_title).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            final ProgressDialog dialog = ProgressDialog.show(getActivity(),title, getString(R.string.please_wait),false);
            dialog.show();
            checkout.whenReady(new Checkout.ListenerAdapter() {
                @Override
                public void onReady(BillingRequests requests) {
                    try {
                        // Dismissal errors are ignored, so the purchase request is still sent.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } catch (Exception e) {

                    }
                    // The outcome arrives through onSuccess or onError, via the purchase flow that
                    // onProductsLoaded registers with this fragment.
                    requests.purchase(sku, null, checkout.getPurchaseFlow());
                }
            });

        } else {
            Toast.makeText(getActivity(), getString(R.string.billing_not_ready_title) + " " + getString(R.string.billing_not_ready_message), Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Skips in-app billing: stores the plan and passes it to the billing manager for verification
     * directly.
     */
    private void startPlanPayment(final ProductPlan pl) {
        WorldSecure.getInstance().onBillingEvent("", "My Account", "recharg_selected", pl.getPrice());
        this.selectedPlan = pl;
        WorldSecure.getInstance().getBillingManager().submitVerification(selectedPlan, getContext());
    }

    /**
     * Matches each plan that has a non-empty SKU code to a loaded SKU, puts subscription plans
     * without a code in their own list, and stores one placeholder view per row to set each
     * group's size.
     */
    private void buildPlanGroups(List<ProductPlan> productPlans, List<Sku> skus) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        List<View> planViews = new ArrayList<>();
        List<View> subViews = new ArrayList<>();
        for (ProductPlan productPlan : productPlans) {
            boolean skuMatched = false;
            Sku matchingSku = null;
            if (productPlan.getSkuCode() != null && !productPlan.getSkuCode().isEmpty()) {
                // The last SKU with a matching id wins
                for (Sku sku : skus) {
                    if (productPlan.getSkuCode().equals(sku.id)) {
                        matchingSku = sku;
                        skuMatched = true;
                    }
                }
            } else {
                // Plans without a SKU code must have a non-null type, since equals is called on
                // it.
                if (productPlan.getType().equals("subscription")) {
                    subscriptionPlans.add(productPlan);
                }
            }
            // A plan whose code matches no loaded SKU appears in no group.
            if (skuMatched) {
                skusByCode.put(productPlan.getSkuCode(), matchingSku);
                plansById.put(productPlan.getId(), productPlan);
                Map<ProductPlan, Sku> planEntry = new HashMap<>();
                planEntry.put(productPlan, matchingSku);
                planEntries.add(planEntry);

                // Serves only for counting; the visible row is built by createProductPlanView.
                View view = inflater.inflate(R.layout.product_plan, null, false);
                planViews.add(view);
            }
        }

        // Sorting happens before the placeholders are made, which keeps the subscribe group's
        // child positions aligned with this list.
        Collections.sort(subscriptionPlans);

        for (ProductPlan productPlan : subscriptionPlans) {
            View view = inflater.inflate(R.layout.subscription_plan, null, false);
            subViews.add(view);
        }

        // Prefixes 1 and 2 place subscriptions after the accounts group (0) and products before
        // support (6).
        productsHeader = "2 " + getResources().getString(R.string.account_products_heading);
        subscribeHeader = "1 " + getResources().getString(R.string.subscribe_heading);

        // Each header is added only once, while its child list is replaced on every call.
        if (!groupHeaders.contains(productsHeader)) {
            groupHeaders.add(productsHeader);
        }
        groupChildren.put(productsHeader, planViews);

        if (!groupHeaders.contains(subscribeHeader)) {
            groupHeaders.add(subscribeHeader);
        }
        groupChildren.put(subscribeHeader, subViews);

        refreshAdapter();
    }


    /**
     * Builds the subscribe-group row at childPosition from the sorted subscriptionPlans; tapping
     * it submits the plan for verification.
     */
    private View createSubscriptionView(LayoutInflater inflater, ViewGroup viewGroup, int childPosition) {

        final ProductPlan pl = subscriptionPlans.get(childPosition);
        View view = null;
        if (pl != null) {
            view = inflater.inflate(R.layout.subscription_plan, viewGroup, false);
            final Currency currency = Currency.getInstance(WorldSecure.getInstance().getCurrencyCode());
            final NumberFormat nf = NumberFormat.getCurrencyInstance();
            nf.setMaximumFractionDigits(currency.getDefaultFractionDigits());
            nf.setCurrency(currency);
            String price =nf.format(pl.getPrice());
            TextView nameView = view.findViewById(R.id.name);
            TextView priceView = view.findViewById(R.id.price);
            nameView.setText(pl.getName());
            priceView.setText(price);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPlanPayment(pl);
                }
            });
            ImageView icon = view.findViewById(R.id.icon);
            // Subscription rows always use the default credit icon.
            icon.setImageResource(R.drawable.world_credit_icon);

        }
        return view;
    }

    /**
     * Renewals are not verified here; any other type sends the purchase with the stored plan to
     * the billing manager.
     */
    private void recordPurchase(Purchase purchase) {
        if (this.purchaseType != PurchaseType.RENEWAL) {
            WorldSecure.getInstance().getBillingManager().verifyPurchase(purchase, this.selectedPlan, getContext());
        }
    }

    /**
     * Builds the support row. Tapping it opens an email chooser whose body template is filled with
     * app version, device model, active token, carrier, country and currency.
     */
    private View createSupportView(LayoutInflater inflater, ViewGroup viewGroup, int childPosition) {
        View view = inflater.inflate(R.layout.fragment_support, viewGroup, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.support_personal_email_subject));
                String version = "";
                String versionName = "";
                Map<String, String> info = WorldSecure.getInstance().getAppInfo();
                // Both version fields stay empty unless both keys are present.
                if (info.containsKey("versionCode") && info.containsKey("versionName")) {
                    versionName = info.get("versionName");
                    version = info.get("versionCode");
                }
                String carrierName = "";
                // An error in the carrier lookup leaves the name empty instead of stopping the
                // email.
                try {
                    TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    carrierName = manager.getNetworkOperatorName();
                } catch (Exception e) {
                }
                // The argument order must match the placeholders in the
                // support_personal_email_body string.
                String body = String.format(getResources().getString(R.string.support_personal_email_body), versionName, version, Build.MODEL,
                        WorldSecure.getInstance().getActiveToken(), carrierName, WorldSecure.getInstance().getCountryCode(), WorldSecure.getInstance().getCurrencyCode());
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);

                startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
            }
        });
        return view;
    }

    private void setupViews() {

    }

    /**
     * Sorts headers case-insensitively, so the digit prefixes set the group order ("0 …", "1 …",
     * "2 …", "6 …"). It then either creates the adapter once per view or notifies the existing
     * one.
     */
    private void refreshAdapter() {
        Collections.sort(groupHeaders, new Comparator() {
            public int compare(Object o1, Object o2) {
                String header1 = (String) o1;
                String header2 = (String) o2;
                return (header1.compareToIgnoreCase(header2));
            }
        });
        // Before onCreateView there is no list to bind, so only the sort happens; onCreateView
        // calls this again.
        if (this.rootView != null) {
            if (adapter == null) {
                // The adapter gets the same list and map objects, so a later notifyDataSetChanged
                // sees additions made here.
                adapter = new AccountExpandableAdapter(getActivity(), groupHeaders,
                        groupChildren, this);
                ((ExpandableListView) this.rootView.findViewById(R.id.el_account_management)).setAdapter(adapter);
                ((ExpandableListView) this.rootView.findViewById(R.id.el_account_management)).setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                        // Positions index the sorted headers, so the event follows the header at
                        // the position. Returning false keeps the normal expand and collapse
                        // behaviour.
                        if (groupHeaders.get(groupPosition).equals(productsHeader)) {
                            WorldSecure.getInstance().onBillingEvent("", "My Account", "recharg_click", 0.0);
                        } else if (groupHeaders.get(groupPosition).equals(accountsHeader)) {
                            WorldSecure.getInstance().onBillingEvent("", "Select Account", "acc_selected", 0.0);
                        }
                        return false;
                    }
                });
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Billing setup starts on attach. The host activity must be a CheckoutActivity, or the
        // cast in onProductsLoaded throws.
        onProductsLoaded();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Numeric prefixes set the order of the groups
        accountsHeader = "0 " + getResources().getString(R.string.accounts_list_header);
        supportHeader = "6 " + getResources().getString(R.string.support_heading);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(
                R.layout.account_management, container, false);
        // A new view, such as after a detach, gets a new adapter over the same groups in
        // refreshAdapter.
        adapter = null;

        this.totalCreditView = this.rootView.findViewById(R.id.products_total_credit);
        this.totalMinutesView = this.rootView.findViewById(R.id.products_total_minutes);
        WorldSecure.getInstance().getCreditManager().addListener(this);
        // Auto refresh is switched on each time the view is created.
        WorldSecure.getInstance().getCreditManager().setAutoRefresh(true);

        this.progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);


        // Support has one placeholder view, so its group always shows one row, built by
        // createSupportView.
        View supportFragment = inflater.inflate(R.layout.fragment_support, null, false);
        if (!groupHeaders.contains(supportHeader)) {
            groupHeaders.add(supportHeader);
        }
        List<View> supportViews = new ArrayList<>();
        supportViews.add(supportFragment);
        groupChildren.put(supportHeader, supportViews);

        // The accounts header is listed only for subscribed users, but its child list is stored
        // either way.
        if(!groupHeaders.contains(accountsHeader) && WorldSecure.getInstance().isSubscribed()) {
            groupHeaders.add(accountsHeader);
        }
        View subsFragment = inflater.inflate(R.layout.fragment_subs, null, false);
        List<View> subsViews = new ArrayList<>();
        subsViews.add(subsFragment);
        groupChildren.put(accountsHeader, subsViews);
        if (WorldSecure.getInstance().getSubName() != null) {
            TextView cap = subsFragment.findViewById(R.id.sub_name);
            cap.setText(WorldSecure.getInstance().getSubName());
        }
        if (WorldSecure.getInstance().getSubExpiry() != null) {
            TextView expir = subsFragment.findViewById(R.id.expirey);
            // Shows only the first ten characters of the expiry value, so that string must be at
            // least ten characters long.
            expir.setText("Expires: " + WorldSecure.getInstance().getSubExpiry().substring(0, 10));
        }
        // Binds the list now that rootView is set.
        refreshAdapter();
        setupViews();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with addListener in onCreateView, so a gone view is no longer refreshed.
        WorldSecure.getInstance().getCreditManager().removeListener(this);
    }

    @Override
    public void onDestroy() {
        if (checkout != null) {
            // The purchase flow created in onProductsLoaded is torn down with the fragment.
            checkout.destroyPurchaseFlow();
        }
        super.onDestroy();
    }

    @Override
    public void onError(int response, Exception e) {
        // Every purchase error shows the same alert, whatever its response code.
        DialogHelper.showAlert(getActivity(), getString(R.string.purchase_error_title), getString(R.string.purchase_error_google_play_message), null);
    }

    @Override
    public void onLoaded(Inventory.Products products) {
        List<Sku> skus = new ArrayList<>();
        // Only the in-app product type is read. If it is unsupported the SKU list stays empty, and
        // every plan with a SKU code is left out.
        Inventory.Product product = products.get("inapp");
        if (product.supported) {
            for (Sku sku : product.getSkus()) {
                skus.add(sku);
            }
        }
        // Plans come from the billing manager's products list, and the inventory supplies only the
        // SKUs to match.
        buildPlanGroups(WorldSecure.getInstance().getBillingManager().products, skus);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undone in onResume, so billing and app callbacks reach this fragment only while it is
        // resumed.
        WorldSecure.getInstance().getBillingManager().removeListener(this);
        WorldSecure.getInstance().removeCallback(this.getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        WorldSecure.getInstance().getBillingManager().addListener(this);
        resumeBilling();
        // Registered under the class's simple name, the same key onPause removes.
        WorldSecure.getInstance().registerCallback(this.getClass().getSimpleName(), this);

        WorldSecure.getInstance().getBillingManager().dismissProgress();

    }

    private void resumeBilling() {
    }

    /**
     * Called by the adapter for every child row. It returns null for the accounts group, the empty
     * noneHeader and unknown titles, so the adapter falls back to its stored view.
     */
    public View createChildView(String headerTitle, ViewGroup parent, int childPosition) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (headerTitle.equals(accountsHeader)) {
            return null;
        }
        if (headerTitle.equals(noneHeader)) {
            return null;
        } else if (headerTitle.equals(supportHeader)) {
            return createSupportView(inflater, parent, childPosition);
        } else if(headerTitle.equals(productsHeader)) {
            return createProductPlanView(inflater, parent, childPosition);
        } else if(headerTitle.equals(subscribeHeader)) {
            return createSubscriptionView(inflater, parent, childPosition);
        }
        return null;

    }

    @Override
    public void onChanged() {
        refreshTotals();
    }

    /**
     * Logs the confirmation event, then verifies the purchase unless the type is a renewal.
     */
    public void onPurchaseConfirmed(Purchase purchase) {
        WorldSecure.getInstance().onBillingEvent("", "My Account", "recharg_confirmed", 0.0);
        recordPurchase(purchase);
    }

    @Override
    public void onProductsLoaded() {
        // Needs a host CheckoutActivity. While it has no Checkout, setup is skipped and can still
        // run on a later call.
        if (((CheckoutActivity) getActivity()).getCheckout() != null) {
            if (checkout == null && !billingAttempted) {
                try {

                    this.checkout = ((CheckoutActivity) getActivity()).getCheckout();
                    this.inventory = checkout.loadInventory();
                    // The fragment is the inventory listener, so onLoaded builds the plan groups
                    // when loading finishes.
                    inventory.whenLoaded(this);
                    // Purchase results from this flow come back through onSuccess and onError.
                    checkout.createPurchaseFlow(this);
                    billingAttempted = true;
                } catch(IllegalArgumentException e) {
                    billingAttempted = true;

                }
            }
        }
    }

    @Override
    public void onReady() {
        refreshTotals();

    }

    /**
     * Clears the polling flag and drops every pending message and callback on handler, if one is
     * set.
     */
    public void stopPolling() {
        this.pollingActive = false;
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
    }


    /**
     * Clears the minutes text and shows the credit as formatted by the credit manager.
     */
    public void refreshTotals() {
        this.totalMinutesView.setText("");
        this.totalCreditView.setText(WorldSecure.getInstance().getCreditManager().formatCredit());

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSuccess(Purchase result) {
        // A successful purchase is handled as confirmed.
        onPurchaseConfirmed(result);
    }
}
