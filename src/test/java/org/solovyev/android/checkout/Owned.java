/*
 * Turns plain values into the Checkout objects that a test hands to Inventory.Listener.onLoaded.
 * sku and purchase each build a JSON record and parse it with Checkout's own fromJson. product
 * wraps those results in one Inventory.Product, and products collects such products into
 * Inventory.Products.
 */
package org.solovyev.android.checkout;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * Builds what Checkout hands Inventory.Listener.onLoaded, with owned purchases that Play would have
 * signed (the Play stand-in cannot sign, so Checkout drops its purchases before onLoaded).
 */
public final class Owned {
    public static Sku sku(String type, String id, long micros) throws Exception {
        // The price text is micros divided by a million, so 990000 gives "$0.99".
        return Sku.fromJson(new JSONObject().put("productId", id).put("price", "$" + micros / 1e6)
                .put("price_amount_micros", micros).put("price_currency_code", "USD").put("title", id).toString(), type);
    }

    public static Purchase purchase(String sku, String token) throws Exception {
        // The empty second argument is the signature; orderId is "order-" plus the token, so token
        // "t1" gives "order-t1".
        return Purchase.fromJson(new JSONObject().put("productId", sku).put("orderId", "order-" + token)
                .put("purchaseTime", 1L).put("purchaseToken", token).toString(), "");
    }

    public static Inventory.Product product(String type, Sku[] skus, Purchase... purchases) {
        Inventory.Product product = new Inventory.Product(type, true);
        product.setSkus(Arrays.asList(skus));
        product.setPurchases(Arrays.asList(purchases));
        return product;
    }

    public static Inventory.Products products(Inventory.Product... products) {
        Inventory.Products result = new Inventory.Products();
        for (Inventory.Product product : products) {
            result.add(product);
        }
        return result;
    }
}
