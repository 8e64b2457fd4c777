/*
 * Records a new purchase. The seven-argument constructor builds a product JSON object, including
 * country and a gpa value, and stores it with app_name in this request's body. The listener
 * constructor then POSTs that body to the purchase endpoint with a JSON content type. Every
 * success is Success and every failure is Fail, with no status check, and the listener may be
 * null.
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

public class PurchaseRequest extends ApiRequest {

    /**
     * Builds the body only; the listener constructor sends. Fields go into this request's own body.
     */
    public PurchaseRequest(ProductPlan plan, String signature, String receipt, String sku, String gpa, String androidId, String country) {
        try {
            JSONObject product = new JSONObject();
            // id and cost are sent as strings, e.g. a cost of 4.99f becomes "4.99".
            product.put("id", Integer.toString(plan.getId()));
            product.put("cost", Float.toString(plan.getCost()));
            product.put("location", WorldSecure.getInstance().getLocation());
            product.put("receipt", receipt);
            product.put("sku", sku);
            product.put("android_id", androidId);
            product.put("signature", signature);
            product.put("country", country);
            // A null or empty gpa is sent as the marker "GPA_MISSING", so the field is always
            // present in the product object.
            if (gpa == null || gpa.isEmpty()) {
                gpa = "GPA_MISSING";
            }
            product.put("gpa", gpa);
            putJsonField("product", product);
            putJsonField("app_name", "worldsecure");
        }
        catch (JSONException ex) {
            // A failed put is printed, and the request is still sent with whatever fields were set
            // before it.
            ex.printStackTrace();
        }
    }

    public PurchaseRequest(ProductPlan plan, String signature, String receipt, String sku, String gpa, String androidId, String country, ResponseListener listener) {
        this(plan, signature, receipt, sku, gpa, androidId, country);
        execute(listener);
    }

    @Override
    protected void execute(ResponseListener listener) {
        // The endpoint URL is built from the base URL when execute runs.
        enqueue(new StringRequest(Request.Method.POST, WorldSecure.getInstance().getBaseUrl()+"/api/devices/purchase", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (listener!=null) {
                    listener.onResult(ApiResult.Success, null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (listener!=null) {
                    listener.onResult(ApiResult.Fail, null);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Authorization and Content-Type are re-put on each call, replacing any earlier
                // values under the same keys.
                addHeader("Authorization", WorldSecure.getInstance().getAuthToken());
                addHeader("Content-Type", "application/json");

                return PurchaseRequest.this.getHeaders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return getJsonString().getBytes();
            }
        });
    }
}
