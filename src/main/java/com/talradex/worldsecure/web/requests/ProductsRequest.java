/*
 * Fetches the product list for the current location and language. The constructor collects params
 * and sends at once; the POST carries them as form fields, with app_name added by the base
 * getParams. A successful body is parsed into a ProductsResponse before the listener sees it. A
 * 402 status maps to InsufficientCredit, while other failures and rejected bodies map to Fail.
 */
package com.talradex.worldsecure.web.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talradex.worldsecure.exception.WorldSecureException;
import com.talradex.worldsecure.state.WorldSecure;
import com.talradex.worldsecure.web.responses.ProductsResponse;

import java.util.Map;

public class ProductsRequest extends ApiRequest {
    /**
     * Path only; it is joined to the base URL when execute runs.
     */
    private final String url = "/api/devices/get_products";

    public ProductsRequest(ResponseListener listener) {
        addParam("location", WorldSecure.getInstance().getLocationCode());
        addParam("language", WorldSecure.getInstance().getLanguage());
        // tmsi carries the same auth token that also goes in the Authorization header.
        addParam("tmsi", WorldSecure.getInstance().getAuthToken());
        execute(listener);
    }

    @Override
    protected void execute(ResponseListener listener) {
        enqueue(new StringRequest(Request.Method.POST, WorldSecure.getInstance().getBaseUrl() + url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    // A body that ProductsResponse rejects with WorldSecureException is reported
                    // as Fail; other exceptions from parsing or from the listener are not caught
                    // here.
                    listener.onResult(ApiResult.Success, new ProductsResponse(s));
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
                    // to Fail instead of throwing.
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

                return ProductsRequest.this.getHeaders();
            }

            @Override
            public Map<String, String> getParams() {
                return ProductsRequest.this.getParams();
            }


        });
    }
}
