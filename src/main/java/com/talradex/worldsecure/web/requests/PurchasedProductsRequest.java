package com.talradex.worldsecure.web.requests;

import com.a.b.a.i;
import com.a.b.m;
import com.a.b.r;
import com.talradex.worldsecure.exception.WorldSecureException;
import com.talradex.worldsecure.state.WorldSecure;
import com.talradex.worldsecure.web.responses.PurchaseResponse;

import java.util.HashMap;
import java.util.Map;

public class PurchasedProductsRequest extends ApiRequest {
    /**
     * Path only. The base URL is prepended at send time.
     */
    private final String url = "/api/devices/get_purchased_products";

    public PurchasedProductsRequest(ResponseListener listener) {
        // No params are added. The only form value is the location built in m() below.
        execute(listener);
    }

    @Override
    protected void execute(ResponseListener listener) {
        System.out.println("Purchased products request");
        // listener must be non-null; neither callback checks it.
        enqueue(new i(1 /* POST */, WorldSecure.getInstance().getBaseUrl() + url, new m.b<String>() {
            @Override
            public void a(String s) {
                try {
                    listener.onResult(ApiResult.Success, new PurchaseResponse(s));
                }
                catch (WorldSecureException ex) {
                    listener.onResult(ApiResult.Fail, null);
                }
            }
        }, new m.a() {
            @Override
            public void a(r volleyError) {
                try {
                    // Only 402 maps to InsufficientCredit. Anything else, including a null error,
                    // gives Fail.
                    if (volleyError!=null && volleyError.a!=null && volleyError.a.a==402) {
                        listener.onResult(ApiResult.InsufficientCredit, null);
                    }
                    else {
                        listener.onResult(ApiResult.Fail, null);
                    }
                }
                catch (Exception ex) {
                    listener.onResult(ApiResult.Fail, null);
                }

            }
        }) {

            @Override
            public Map<String, String> h() {
                addHeader("Authorization", WorldSecure.getInstance().getAuthToken());
                // Set explicitly each time, so it replaces any different Accept an earlier caller
                // put in headers.
                addHeader("Accept", WorldSecure.getInstance().getLogger().getAcceptType());
                return getHeaders();
            }

            @Override
            protected Map<String, String> m() {
                // Builds its own map instead of calling getParams, so app_name is not sent with
                // this request.
                Map<String, String> list = new HashMap<String, String>();
                list.put("location", WorldSecure.getInstance().getLocationCode());
                return list;
            }

        });
    }
}
