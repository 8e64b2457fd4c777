package com.talradex.worldsecure.web.requests;

import com.a.b.a.i;
import com.a.b.m;
import com.a.b.r;
import com.talradex.worldsecure.state.WorldSecure;
import com.talradex.worldsecure.web.objects.ProductPlan;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseConsumedRequest extends ApiRequest {
    private String url = WorldSecure.getInstance().getBaseUrl()+"/api/devices/purchase_consumed";

    /**
     * Adds no params or body. Only the listener constructor below fills the body and sends.
     */
    public PurchaseConsumedRequest(ProductPlan plan, String signature, String receipt, String sku, String imsi) {
    }

    public PurchaseConsumedRequest(ProductPlan plan, String signature, String receipt, String sku, String imsi, ResponseListener listener) {
        this(plan, signature, receipt, sku, imsi);
        try {
            JSONObject product = new JSONObject();
            // id and cost go out as strings, e.g. a cost of 4.99f becomes "4.99". The imsi
            // argument is sent under the key android_id.
            product.put("id", Integer.toString(plan.getId()));
            product.put("cost", Float.toString(plan.getCost()));
            product.put("location", WorldSecure.getInstance().getLocation());
            product.put("receipt", receipt);
            product.put("sku", sku);
            product.put("android_id", imsi);
            product.put("signature", signature);
            // Goes into this request's own body.
            putJsonField("product", product);
            putJsonField("app_name", "worldsecure");
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        // Runs even after a JSONException, so the body may then lack product.
        execute(listener);
    }

    @Override
    protected void execute(ResponseListener listener) {
        enqueue(new i(1 /* POST */, url, new m.b<String>() {
            @Override
            public void a(String s) {
                listener.onResult(ApiResult.Success, null);
            }
        }, new m.a() {
            @Override
            public void a(r volleyError) {
                // Both 400 and 402 map to InsufficientCredit here, while ProductsRequest maps only
                // 402.
                if (volleyError.a!=null && (volleyError.a.a==400 || volleyError.a.a==402)) {
                    listener.onResult(ApiResult.InsufficientCredit, null);
                }
                else {
                    listener.onResult(ApiResult.Fail, null);
                }
            }
        }) {
            @Override
            public Map<String, String> h() {
                addHeader("Authorization", WorldSecure.getInstance().getAuthToken());
                addHeader("Content-Type", "application/json");
                return getHeaders();
            }

            @Override
            public String o() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] p() {
                // Sends this request's own JSON body.
                return getJsonString().getBytes();
            }
        });
    }
}
