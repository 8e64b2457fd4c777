/*
 * Tests the account screen and the billing and credit code behind it. Purchases go two ways. Plans
 * are paid through the server with PurchaseRequest. Credit is bought through Google Play: the
 * checkout's onSuccess is called directly with purchases recorded in PlayBillingService. Helpers
 * wait on the billing manager's product list before opening AccountActivity. They read the
 * expandable list through its adapter and tap rows by group header. Credit refreshes are throttled
 * for 10 s by CreditManager.lastRefresh. later() moves that time back, so a test can refresh again
 * without being blocked.
 */
package com.talradex.worldsecure.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.talradex.worldsecure.Host;
import com.talradex.worldsecure.R;
import com.talradex.worldsecure.activities.AccountActivity;
import com.talradex.worldsecure.fragment.AccountFragment;
import com.talradex.worldsecure.standin.PlayBillingService;
import com.talradex.worldsecure.state.WorldSecure;
import com.talradex.worldsecure.web.objects.ProductPlan;
import com.talradex.worldsecure.web.requests.ApiRequest;
import com.talradex.worldsecure.web.requests.CreditConsumedRequest;
import com.talradex.worldsecure.web.requests.PurchaseRequest;
import com.talradex.worldsecure.web.requests.PurchasedProductsRequest;
import com.talradex.worldsecure.web.requests.RetrieveCreditRequest;
import com.talradex.worldsecure.web.responses.ReferralCreditsResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.solovyev.android.checkout.Owned;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The account screen, buying credit through Google Play, paying plans through the server, the
 * inventory load and the credit. Billing is made ready with a Play key that verifies
 * nothing; confirmed purchases are handed to the app's own listeners ("behind the check").
 */
@RunWith(RobolectricTestRunner.class)
public class AccountBillingTest {
    static final String NUMBER = "+447700900123";

    static WorldSecure app() {
        return WorldSecure.getInstance();
    }

    static void signInWithBilling() {
        Host.signIn(NUMBER);
    }

    static ProductPlan plan(int id) {
        // Plans come from the billing manager's product list, which fills asynchronously. An id
        // with no plan fails the test with that id.
        Host.await(() -> !app().getBillingManager().products.isEmpty());
        for (ProductPlan plan : app().getBillingManager().products) {
            if (plan.getId() == id) return plan;
        }
        throw new AssertionError(id);
    }

    static void call(Consumer<ApiRequest.ResponseListener> request) {
        boolean[] done = {false};
        // The request is built with a listener that marks it answered. The call then waits until
        // the server has replied, whatever the result.
        request.accept((result, response) -> done[0] = true);
        Host.await(() -> done[0]);
    }

    static AccountActivity open() {
        // Waiting for the plans first means the account list is built with its Subscribe group.
        plan(1);
        return Robolectric.buildActivity(AccountActivity.class).setup().get();
    }

    static String credit(AccountActivity activity) {
        return ((TextView) activity.findViewById(R.id.products_total_credit)).getText().toString();
    }

    static String title() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "" when no alert dialog has been shown, so waits on a title can poll before any
        // dialog exists.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getTitle());
    }

    /** Makes the last credit refresh older than the 10 s throttle, as a user's pause would. */
    static void later() {
        app().getCreditManager().lastRefresh.add(Calendar.SECOND, -11);
    }

    /**
     * Unlike StartTest.texts, every TextView is collected, including hidden or empty ones, because
     * the adapter's views are never laid out.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Every group of the account list with its rows' texts, as the adapter gives them. */
    static List<List<String>> groups(AccountActivity activity) {
        ExpandableListView list = activity.findViewById(R.id.el_account_management);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<List<String>> groups = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Views are made fresh from the adapter with no convertView. Children are read for
            // every group whether or not it is expanded.
            List<String> group = texts(adapter.getGroupView(g, true, null, list));
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                group.addAll(texts(adapter.getChildView(g, c, false, null, list)));
            }
            groups.add(group);
        }
        return groups;
    }

    static void tap(AccountActivity activity, String header, int row) {
        ExpandableListView list = activity.findViewById(R.id.el_account_management);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // The wait for at least three groups lets a tap happen before the list has finished
        // loading.
        Host.await(() -> adapter.getGroupCount() >= 3);
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (texts(adapter.getGroupView(g, true, null, list)).contains(header)) {
                // The tap goes to a child view made by the adapter, so it works only if the
                // adapter sets the click handling on each view it returns.
                adapter.getChildView(g, row, false, null, list).performClick();
                return;
            }
        }
        throw new AssertionError(header);
    }

    @Test
    public void accountScreenShowsCreditSubscriptionPlansAndSupport() {
        signInWithBilling();
        Host.server.setPaid(NUMBER, true);
        // Plans 3 and 1 are paid through the server. PurchasedProductsRequest then fetches what
        // the account owns.
        call(l -> new PurchaseRequest(plan(3), null, null, null, null, "", "GB", l));
        call(l -> new PurchaseRequest(plan(1), null, null, null, null, "", "GB", l));
        call(PurchasedProductsRequest::new);
        TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country "jp" sets the currency. It appears upper-cased as "JP", with "JPY", in
        // the support email, and plan prices show in yen.
        shadowOf(phone).setSimCountryIso("jp");
        shadowOf(phone).setNetworkOperatorName("Carrier One");

        AccountActivity activity = open();
        // The credit and the four groups load at different times, so both are waited on together.
        Host.await(() -> credit(activity).equals("Credit: ¥5") && groups(activity).size() == 4);
        assertEquals(Arrays.asList(
                Arrays.asList(" My subscription", "VPN yearly", "Expires: " + LocalDate.now().plusDays(365)),
                Arrays.asList(" Subscribe", "VPN monthly", "¥4", "VPN yearly", "¥30"),
                Arrays.asList(" Buy credit", "Credit 5", "$4.99", "Credit 12", "$9.99"),
                Arrays.asList(" Support", "Contact support")), groups(activity));

        tap(activity, " Support", 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The support row starts a chooser. The email itself travels inside it as the EXTRA_INTENT
        // extra.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Map<String, String> info = app().getAppInfo();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(String.format(app().getString(R.string.support_personal_email_body), info.get("versionName"),
                info.get("versionCode"), Build.MODEL, NUMBER, "Carrier One", "JP", "JPY"), email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theAccountScreenRefreshesTheCreditWithoutCheckoutAndWithinTheThrottle() {
        // An empty Play key leaves billing without checkout. The credit must still be shown when
        // the screen opens right after a refresh, inside the 10 s throttle.
        app().getPreferences().edit().putString("billing_public_key", "").commit();
        signInWithBilling();
        int[] answers = {0};
        app().getCreditManager().addListener(() -> answers[0]++);
        app().getCreditManager().refreshCredit(false);
        Host.await(() -> answers[0] > 0);
        AccountActivity activity = open();
        Host.await(() -> credit(activity).equals("Credit: $0.00"));
    }

    @Test
    public void theAccountScreenKeepsItsListForANewViewAndThroughRotationAndLetsGoOfOldViews() {
        signInWithBilling();
        plan(1);
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountActivity activity = controller.get();
        Host.await(() -> groups(activity).size() == 3);
        List<List<String>> shown = groups(activity);
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment account = fragments.findFragmentById(R.id.container);
        // Detaching and attaching the fragment rebuilds its view without rebuilding the fragment,
        // so the list must come back the same.
        fragments.beginTransaction().detach(account).commitNow();
        fragments.beginTransaction().attach(account).commitNow();
        assertEquals(shown, groups(activity));

        TextView oldCredit = activity.findViewById(R.id.products_total_credit);
        String before = oldCredit.getText().toString();
        // recreate() models a rotation: a new activity, which must restore an AccountFragment into
        // the container.
        AccountActivity turned = controller.recreate().get();
        assertFalse(turned.isFinishing());
        assertTrue(turned.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AccountFragment);
        app().getCreditManager().setCredit(3f);
        // After setCredit, the old activity's credit view keeps its earlier text while the new one
        // shows $3.00. Credit updates therefore reach only the current view.
        assertEquals(before, oldCredit.getText().toString());
        assertEquals("Credit: $3.00", credit(turned));
    }

    @Test
    public void eachRequestSendsOnlyItsOwnParametersAndBody() {
        signInWithBilling();
        assertEquals("?guid=g-1", new CreditConsumedRequest("g-1").buildQuery());
        PurchaseRequest first = new PurchaseRequest(plan(3), null, null, null, null, "", "GB");
        // Building a second request must not change the body of the first, which still carries id
        // 3.
        new PurchaseRequest(plan(1), null, null, null, null, "", "GB");
        assertTrue(first.getJsonString().contains("\"id\":\"3\""));
    }

    @Test
    public void creditCannotBeBoughtBeforeBillingIsReady() {
        signInWithBilling();
        // Without the Google Play services package, billing cannot get ready. Tapping Buy credit
        // then shows a dialog and a toast instead of a purchase.
        shadowOf(app().getPackageManager()).removePackage("com.google.android.gms");
        AccountActivity activity = open();
        tap(activity, " Buy credit", 0);
        assertEquals("Billing not ready", title());
        assertEquals(app().getString(R.string.billing_not_ready_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Billing not ready " + app().getString(R.string.billing_not_ready_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void creditBoughtThroughPlayIsVerifiedConsumedAndRefreshed() throws Exception {
        signInWithBilling();
        AccountActivity activity = open();
        tap(activity, " Buy credit", 0);
        // In the test, the Play purchase flow started by the tap ends in a "Purchase error"
        // dialog. The purchase is therefore handed to onSuccess by hand below.
        Host.await(() -> title().equals("Purchase error"));

        AccountFragment fragment = (AccountFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        PlayBillingService.addPurchase("credit_small", "inapp", "tok");
        Purchase purchase = Owned.purchase("credit_small", "tok");
        fragment.onSuccess(purchase);
        // The Play purchase exists, but the server is not yet paid, so the purchase is refused
        // with "Purchase failed".
        Host.await(() -> title().equals("Purchase failed"));

        Host.server.setPaid(NUMBER, true);
        // The failed attempt refreshed the credit. later() moves that refresh outside the
        // throttle, so the credit is read again after this purchase.
        later();
        fragment.onSuccess(purchase);
        // Once the server accepts the purchase, the credit rises to $5.00 and the completion toast
        // is shown.
        Host.await(() -> credit(activity).equals("Credit: $5.00"));
        assertEquals("Your purchase is complete.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void planIsPaidThroughTheServer() {
        signInWithBilling();
        AccountActivity activity = open();
        tap(activity, " Subscribe", 0);
        Host.await(() -> title().equals("Purchase failed"));
        assertEquals(false, app().isSubscribed());

        Host.server.setPaid(NUMBER, true);
        later();
        tap(activity, " Subscribe", 0);
        // Row 0 of Subscribe is VPN monthly, which becomes the subscription name once the server
        // is paid.
        Host.await(() -> app().isSubscribed());
        assertEquals("Thank you", title());
        assertEquals("VPN monthly", app().getSubName());
    }

    static int referrals() {
        // The count starts at -1, so the wait can tell "no answer yet" from an empty list of
        // credits.
        int[] count = {-1};
        new RetrieveCreditRequest((result, response) -> count[0] = ((ReferralCreditsResponse) response).getCredits().size());
        Host.await(() -> count[0] >= 0);
        return count[0];
    }

    @Test
    public void inventoryLoadConsumesInAppPurchasesSortsTiersAndReportsReferralCredits() throws Exception {
        signInWithBilling();
        assertEquals(1, referrals());
        BillingManager catalog = app().getBillingManager();
        int[] changes = {0};
        catalog.addListener(() -> changes[0]++);
        open();
        // Opening the screen loads the catalog, which notifies at least twice. After the load the
        // server reports no referral credits, where there was one before.
        Host.await(() -> changes[0] >= 2 && referrals() == 0);

        PlayBillingService.addPurchase("credit_small", "inapp", "t1");
        // Both lists are given out of order. The in-app list mixes credit_small among the three
        // rentnumber tiers, and the subscription list carries its own purchase.
        catalog.onLoaded(Owned.products(
                Owned.product("inapp", new Sku[]{Owned.sku("inapp", "rentnumber_t3", 2990000), Owned.sku("inapp", "credit_small", 4990000),
                        Owned.sku("inapp", "rentnumber_t1", 990000), Owned.sku("inapp", "rentnumber_t2", 1990000)}, Owned.purchase("credit_small", "t1")),
                Owned.product("subs", new Sku[]{Owned.sku("subs", "vpn_monthly", 3990000)}, Owned.purchase("vpn_monthly", "s1"))));
        // The in-app purchase is consumed. The subscription's token is only logged and never
        // consumed.
        Host.await(() -> logged("Applying consumption for SKU: credit_small"));
        assertTrue(logged("Purchased Token: s1, vpn_monthly"));
        assertEquals(false, logged("Consuming purchase with sku: vpn_monthly"));
        // tokenSkuMap keeps every purchase token with its SKU, consumed or not.
        assertEquals(Map.of("t1", "credit_small", "s1", "vpn_monthly"), catalog.tokenSkuMap);
        java.lang.reflect.Field skus = BillingManager.class.getDeclaredField("skus");
        skus.setAccessible(true);
        List<String> ids = new ArrayList<>();
        for (Sku sku : (List<Sku>) skus.get(catalog)) ids.add(sku.id);
        // The private skus list keeps only the rentnumber tiers, in t1, t2, t3 order. credit_small
        // is left out.
        assertEquals(Arrays.asList("rentnumber_t1", "rentnumber_t2", "rentnumber_t3"), ids);
    }

    static boolean logged(String message) {
        // Matches whole messages under the WorldSecureLog tag only.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WorldSecureLog")) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }

    @Test
    public void creditRefreshIsThrottledForTenSecondsUnlessForced() {
        CreditManager credit = app().getCreditManager();
        int[] answers = {0};
        credit.addListener(() -> answers[0]++);
        credit.refreshCredit(false);
        // Each refresh that goes through notifies the listener twice, so the first refresh ends at
        // 2.
        Host.await(() -> answers[0] == 2);
        credit.refreshCredit(false);
        // The unforced call is inside the 10 s throttle and adds nothing. The forced call goes
        // through, taking the count to 4.
        credit.refreshCredit(true);
        Host.await(() -> answers[0] >= 4);
        long settled = System.currentTimeMillis() + 300;
        // The 300 ms pause gives a throttled refresh time to answer if it had been sent, so the
        // later assert of 4 holds.
        Host.await(() -> System.currentTimeMillis() > settled);
        assertEquals(4, answers[0]);
        later();
        credit.refreshCredit(false);
        // With the last refresh moved back 11 s, an unforced call goes through again: 4 plus 2
        // gives 6.
        Host.await(() -> answers[0] == 6);
    }

    @Test
    public void creditIsFormattedInTheAppsCurrencyAndZeroAfterAFailedRequest() {
        CreditManager credit = app().getCreditManager();
        credit.setCredit(1234.56f);
        // The credit is formatted in dollar currency with grouping: 1234.56 becomes "$1,234.56".
        assertEquals("Credit: $1,234.56", credit.formatCredit());
        // No account is signed in here. After the forced refresh the credit falls to zero, shown
        // as $0.00.
        credit.refreshCredit(true);
        Host.await(() -> credit.formatCredit().equals("Credit: $0.00"));
    }

    @Test
    public void oldFloatCreditIsMigratedOnceAndTheTokenMapReadBack() throws Exception {
        SharedPreferences prefs = app().getPreferences();
        // Old float credit values are saved under the old keys. The old token map is written as a
        // serialized HashMap to "wallpaper-tokens" in the private "data" directory.
        prefs.edit().putFloat("wallpaper_idx1", 1.5f).putFloat("wallpaper_idx2", 0.25f).commit();
        java.io.File file = new java.io.File(app().getDir("data", Context.MODE_PRIVATE), "wallpaper-tokens");
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new java.io.FileOutputStream(file))) {
            out.writeObject(new java.util.HashMap<>(Map.of("tok", "credit_small")));
        }
        assertEquals(Map.of("tok", "credit_small"), tokens(new CreditManager(app(), prefs)));
        // Each float is moved to an int key with a "_v2" suffix, scaled by 60: 1.5 becomes 90 and
        // 0.25 becomes 15.
        assertEquals(Arrays.asList(90, 15), Arrays.asList(prefs.getInt("wallpaper_idx1_v2", 0), prefs.getInt("wallpaper_idx2_v2", 0)));
        prefs.edit().putInt("wallpaper_idx1_v2", 7).commit();
        java.nio.file.Files.write(file.toPath(), new byte[]{1, 2, 3});
        // Unreadable token bytes give an empty map rather than an exception. The changed value of
        // 7 is kept, so the float migration does not run twice.
        assertEquals(Map.of(), tokens(new CreditManager(app(), prefs)));
        assertEquals(7, prefs.getInt("wallpaper_idx1_v2", 0));
        file.delete();
        // A missing token file also gives an empty map.
        assertEquals(Map.of(), tokens(new CreditManager(app(), prefs)));
    }

    static Object tokens(CreditManager credit) throws Exception {
        // tokens is private, so it is read by reflection after each constructor call.
        java.lang.reflect.Field tokens = CreditManager.class.getDeclaredField("tokens");
        tokens.setAccessible(true);
        return tokens.get(credit);
    }
}
