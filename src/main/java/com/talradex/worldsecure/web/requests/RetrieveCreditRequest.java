/*
 * Fetches the device's referral credits. The constructor sends at once, and a GET to
 * retrieve_credit.xml carries only the Authorization header. A successful body is parsed into a
 * ReferralCreditsResponse. No params are ever added, so buildQuery yields "" and the URL is the
 * bare path.
 */
package com.talradex.worldsecure.web.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talradex.worldsecure.exception.WorldSecureException;
import com.talradex.worldsecure.state.WorldSecure;
import com.talradex.worldsecure.web.responses.ReferralCreditsResponse;

import java.util.Map;

public class RetrieveCreditRequest extends ApiRequest {
    public RetrieveCreditRequest(ResponseListener listener) {
        // The request is sent as part of construction; there is no way to build this request
        // without sending it.
        execute(listener);
    }

    @Override
    protected void execute(ResponseListener listener) {
        enqueue(new StringRequest(Request.Method.GET, WorldSecure.getInstance().getBaseUrl()+"/api/devices/retrieve_credit.xml"+buildQuery(), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {

                if (listener!=null) {
                    try {
                        // A body that ReferralCreditsResponse rejects is reported as Fail; a null
                        // listener skips parsing entirely.
                        listener.onResult(ApiResult.Success, new ReferralCreditsResponse(s));
                    }
                    catch (WorldSecureException ex) {
                        listener.onResult(ApiResult.Fail, null);
                    }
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
                // Re-put on every call, so the token current at send time is used.
                addHeader("Authorization", WorldSecure.getInstance().getAuthToken());


                return RetrieveCreditRequest.this.getHeaders();
            }
        });
    }
}
