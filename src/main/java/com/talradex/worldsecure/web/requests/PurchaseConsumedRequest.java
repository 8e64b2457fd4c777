/*
 * Reports a consumed in-app purchase. The listener constructor builds a product JSON object from
 * the plan, receipt, signature, SKU and device ID, stores it with app_name in this request's body,
 * and sends it as a POST with a JSON content type. The response body is ignored. Status 400 or 402
 * maps to InsufficientCredit, and every other failure maps to Fail.
 */
package com.talradex.worldsecure.web.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talradex.worldsecure.state.WorldSecure;
import com.talradex.worldsecure.web.objects.ProductPlan;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseConsumedRequest extends ApiRequest {
    /**
     * Built from the base URL at construction time, not at send time.
     */
    private String url = WorldSecure.getInstance().getBaseUrl()+"/api/devices/purchase_consumed";

    /**
     * Takes the same arguments but stores none of them, so a request built only through here has
     * no body.
     */
    public PurchaseConsumedRequest(ProductPlan plan, String signature, String receipt, String sku, String androidId) {
    }

    public PurchaseConsumedRequest(ProductPlan plan, String signature, String receipt, String sku, String androidId, ResponseListener listener) {
        this(plan, signature, receipt, sku, androidId);
        try {
            JSONObject product = new JSONObject();
            // id and cost go out as strings, e.g. a cost of 4.99f becomes "4.99".
            product.put("id", Integer.toString(plan.getId()));
            product.put("cost", Float.toString(plan.getCost()));
            // Uses getLocation(), whereas the request params elsewhere use getLocationCode().
            product.put("location", WorldSecure.getInstance().getLocation());
            product.put("receipt", receipt);
            product.put("sku", sku);
            product.put("android_id", androidId);
            product.put("signature", signature);
            // Goes into this request's own body.
            putJsonField("product", product);
            // app_name sits at the top level of the JSON, next to product. Because getBody is
            // overridden, the base getParams and its app_name never reach this request.
            putJsonField("app_name", "worldsecure");
        }
        catch (JSONException ex) {
            // A failed put is printed, and the request still goes out with whatever fields were
            // set before it.
            ex.printStackTrace();
        }
        execute(listener);
    }

    @Override
    protected void execute(ResponseListener listener) {
        enqueue(new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                listener.onResult(ApiResult.Success, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Both 400 and 402 count as InsufficientCredit here, unlike the 402-only check in
                // the products requests. A response with no status falls to Fail.
                if (volleyError.networkResponse!=null && (volleyError.networkResponse.statusCode==400 || volleyError.networkResponse.statusCode==402)) {
                    listener.onResult(ApiResult.InsufficientCredit, null);
                }
                else {
                    listener.onResult(ApiResult.Fail, null);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                addHeader("Authorization", WorldSecure.getInstance().getAuthToken());
                addHeader("Content-Type", "application/json");
                return PurchaseConsumedRequest.this.getHeaders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // Sends this request's own JSON body.
                return getJsonString().getBytes();
            }
        });
    }
}
