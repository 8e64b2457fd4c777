/*
 * Reports a consumed credit for a device guid. The guid goes in as a form param, and a POST to the
 * credit_consumed endpoint carries it with the Authorization header. The response body is ignored;
 * only Success or Fail is reported.
 */
package com.talradex.worldsecure.web.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talradex.worldsecure.state.WorldSecure;

import java.util.Map;

public class CreditConsumedRequest extends ApiRequest {
    /**
     * Built from the base URL at construction time, so a later change to the base URL does not
     * reach a request already built.
     */
    private String url = WorldSecure.getInstance().getBaseUrl()+"/api/devices/credit_consumed";

    /**
     * Only stores the guid; nothing is sent until execute runs.
     */
    public CreditConsumedRequest(String guid) {
        addParam("guid", guid);
    }

    /**
     * Sends straight away. The listener must not be null, since both callbacks call it without a
     * check.
     */
    public CreditConsumedRequest(String guid, ResponseListener listener) {
        this(guid);
        execute(listener);
    }

    @Override
    protected void execute(ResponseListener listener) {
        enqueue(new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    listener.onResult(ApiResult.Success, null);
                }
                catch (Exception ex) {
                    // Reached if the listener itself throws on Success. The request did succeed,
                    // so the error is logged and the listener is not called again.
                    WorldSecure.getInstance().getLogger().logError(ex.getMessage(), ex);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Every failure, whatever its status code, maps to Fail.
                listener.onResult(ApiResult.Fail, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Re-put on each call, so the token read at send time is the one used.
                addHeader("Authorization", WorldSecure.getInstance().getAuthToken());

                return CreditConsumedRequest.this.getHeaders();
            }

            @Override
            public Map<String, String> getParams() {
                // The form body comes from the base params, so app_name is added here if it is
                // missing.
                return CreditConsumedRequest.this.getParams();
            }
        });
    }
}
