/*
 * Checks a verification token for a phone number. The mobile number, token and notification token
 * go into params unencoded, and a GET to verify_token.xml carries them in the query string with
 * the IMSI Authorization header. The body is parsed into a VerifyTokenResponse. Building the
 * request sits inside a try, so an exception there sends Fail to the listener and logs the error.
 */
package com.talradex.worldsecure.web.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talradex.worldsecure.exception.WorldSecureException;
import com.talradex.worldsecure.state.WorldSecure;
import com.talradex.worldsecure.web.responses.VerifyTokenResponse;

import java.util.Map;

public class VerifyTokenRequest extends ApiRequest {

    public VerifyTokenRequest(String number, String token, String notificationToken) {
        // Unlike SignUpRequest, the number is added without URL encoding.
        addParam("mobile", number);
        addParam("token", token);
        addParam("notification_token", notificationToken);
    }

    public VerifyTokenRequest(String number, String token,String notificationToken, ResponseListener listener) {
        this(number, token, notificationToken);
        execute(listener);
    }

    @Override
    protected void execute(ResponseListener listener) {
        StringRequest request = null;

        try {
            request = new StringRequest(Request.Method.GET, WorldSecure.getInstance().getBaseUrl() + "/api/devices/verify_token.xml" + buildQuery(), new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    if (listener != null) {
                        try {
                            // A body that VerifyTokenResponse rejects with WorldSecureException is
                            // reported as Fail.
                            listener.onResult(ApiResult.Success, new VerifyTokenResponse(s));
                        } catch (WorldSecureException ex) {
                            listener.onResult(ApiResult.Fail, null);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (listener != null) {
                        listener.onResult(ApiResult.Fail, null);
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    System.out.println("Using imsi header");
                    // The IMSI token is read on each call and replaces any earlier Authorization
                    // value.
                    addHeader("Authorization", WorldSecure.getInstance().getImsiAuthToken());
                    return VerifyTokenRequest.this.getHeaders();
                }
            };
        }
        catch (Exception ex) {
            // The listener hears Fail right away, before the error is logged.
            if (listener!=null) {
                listener.onResult(ApiResult.Fail, null);
            }
            WorldSecure.getInstance().getLogger().logError(ex.getMessage(), ex);
        }

        enqueue(request);
    }
}
