/*
 * Fetches the products the device has already bought. The constructor sends straight away; a POST
 * to get_purchased_products carries only the location code as a form field, and a successful body
 * is parsed into a PurchaseResponse. A 402 status maps to InsufficientCredit, while other failures
 * and rejected bodies map to Fail.
 */
package com.talradex.worldsecure.web.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talradex.worldsecure.exception.WorldSecureException;
import com.talradex.worldsecure.state.WorldSecure;
import com.talradex.worldsecure.web.responses.PurchaseResponse;

import java.util.HashMap;
import java.util.Map;

public class PurchasedProductsRequest extends ApiRequest {
    /**
     * Path only; it is joined to the base URL when execute runs.
     */
    private final String url = "/api/devices/get_purchased_products";

    public PurchasedProductsRequest(ResponseListener listener) {
        // No params are added. The only form value is the location built in getParams() below.
        execute(listener);
    }

    @Override
    protected void execute(ResponseListener listener) {
        System.out.println("Purchased products request");
        enqueue(new StringRequest(Request.Method.POST, WorldSecure.getInstance().getBaseUrl() + url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    listener.onResult(ApiResult.Success, new PurchaseResponse(s));
                }
                catch (WorldSecureException ex) {
                    listener.onResult(ApiResult.Fail, null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                try {
                    // Each null check lets a missing error or a missing HTTP response fall through
                    // to Fail.
                    if (volleyError!=null && volleyError.networkResponse!=null && volleyError.networkResponse.statusCode==402) {
                        listener.onResult(ApiResult.InsufficientCredit, null);
                    }
                    else {
                        listener.onResult(ApiResult.Fail, null);
                    }
                }
                catch (Exception ex) {
                    // If the listener throws while handling InsufficientCredit or Fail, it is
                    // called a second time, with Fail.
                    listener.onResult(ApiResult.Fail, null);
                }

            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                addHeader("Authorization", WorldSecure.getInstance().getAuthToken());
                // Because Accept is set explicitly here, the base getHeaders finds it equal to the
                // logger's type and puts the same value again.
                addHeader("Accept", WorldSecure.getInstance().getLogger().getAcceptType());
                return PurchasedProductsRequest.this.getHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> list = new HashMap<String, String>();
                list.put("location", WorldSecure.getInstance().getLocationCode());
                return list;
            }

        });
    }
}
