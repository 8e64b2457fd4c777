/*
 * Stand-in for Google Play's billing service, which is not part of this app: a Service whose binder
 * implements the in-app billing interface that Checkout calls. It lists the products of
 * play-skus.xml beside it with their prices, answers unpaid to a purchase unless a test's own call
 * to setPaid has set otherwise, and holds no purchases unless a test's call to addPurchase adds one.
 */
package com.talradex.worldsecure.standin;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class PlayBillingService extends Service {
    private static final int OK = 0;
    /** Play's ERROR answer: the payment was not made. */
    private static final int UNPAID = 6;
    private static final int ITEM_NOT_OWNED = 8;

    private static boolean paid = false;
    /** Owned purchases by token: the purchase's JSON data. */
    private static final Map<String, JSONObject> purchases = new LinkedHashMap<>();

    public static synchronized void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static synchronized void addPurchase(String sku, String type, String token) {
        try {
            purchases.put(token, new JSONObject()
                    .put("orderId", "order-" + token)
                    .put("packageName", "com.talradex.worldsecure")
                    .put("productId", sku)
                    .put("type", type)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", "")
                    .put("purchaseToken", token));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Back to a new device: unpaid, with no purchases.
     */
    public static synchronized void reset() {
        paid = false;
        purchases.clear();
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Answers OK for every API version and product type, unlike Play, which answers an
            // unsupported version or type with an error code.
            return OK;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            ArrayList<String> wanted = skusBundle.getStringArrayList("ITEM_ID_LIST");
            NodeList skus = skuData().getElementsByTagName("sku");
            try {
                for (int i = 0; i < skus.getLength(); i++) {
                    Element sku = (Element) skus.item(i);
                    if (text(sku, "type").equals(type) && wanted != null && wanted.contains(text(sku, "id"))) {
                        details.add(new JSONObject()
                                .put("productId", text(sku, "id"))
                                .put("type", type)
                                .put("price", text(sku, "price"))
                                .put("price_amount_micros", Long.parseLong(text(sku, "micros")))
                                .put("price_currency_code", text(sku, "currency"))
                                .put("title", text(sku, "title"))
                                .put("description", text(sku, "title")).toString());
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            Bundle answer = answer(OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            synchronized (PlayBillingService.class) {
                if (!paid) {
                    return answer(UNPAID);
                }
                // Records the purchase as soon as the buy intent is asked for and stores an empty
                // developer payload, unlike Play, which adds a purchase only after the user
                // completes its purchase flow and echoes the payload passed here.
                addPurchase(sku, type, "token-" + System.nanoTime());
            }
            Bundle answer = answer(OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(PlayBillingService.this, 0,
                    new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // All owned purchases of the type come back in one answer and the continuation token
            // is ignored, whereas Play may split a long list across calls.
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (PlayBillingService.class) {
                for (JSONObject purchase : purchases.values()) {
                    if (purchase.optString("type").equals(type)) {
                        skus.add(purchase.optString("productId"));
                        data.add(purchase.toString());
                        // Only Google Play can sign a purchase.
                        signatures.add("");
                    }
                }
            }
            Bundle answer = answer(OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (PlayBillingService.class) {
                return purchases.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static Bundle answer(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }

    private static Document skuData() {
        try (InputStream in = PlayBillingService.class.getResourceAsStream("play-skus.xml")) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(Element element, String name) {
        return element.getElementsByTagName(name).item(0).getTextContent().trim();
    }
}
