/*
 * Starts sign-up for a phone number. The constructor puts the IMSI, the number under three keys,
 * and device details into params. execute sends them in the query string of a GET to sign_up.xml,
 * authorised with the IMSI token rather than the session token. The body is parsed into a
 * SignUpResponse; rejected bodies and failures give Fail.
 */
package com.talradex.worldsecure.web.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talradex.worldsecure.exception.WorldSecureException;
import com.talradex.worldsecure.state.WorldSecure;
import com.talradex.worldsecure.web.responses.SignUpResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class SignUpRequest extends ApiRequest {

    public SignUpRequest(String imsi, String number) {
        try {
            // The IMSI is put as given, without URL encoding.
            addParam("imsi", imsi);
            // The number is encoded here because buildQuery adds no encoding; for example, "+1 23"
            // becomes "%2B1+23". The same encoded value is reused for digestID and userID.
            addParam("mobile", URLEncoder.encode(number, "UTF-8"));
            addParam("digestID", URLEncoder.encode(number, "UTF-8"));
            addParam("userID", URLEncoder.encode(number, "UTF-8"));
            addParam("version", WorldSecure.getInstance().getAppVersion());
            addParam("mac", WorldSecure.getInstance().getMacAddress());
            addParam("notification_token", WorldSecure.getInstance().getNotificationToken());
            addParam("device_type", "android");
        }
        catch (UnsupportedEncodingException ex) {
            // UTF-8 is always supported
        }
    }

    public SignUpRequest(String imsi, String number, ResponseListener listener) {
        this(imsi, number);
        execute(listener);
    }


    @Override
    protected void execute(ResponseListener listener) {
        // app_name is absent from this query, since getParams has not run when buildQuery reads
        // params.
        enqueue(new StringRequest(Request.Method.GET, WorldSecure.getInstance().getBaseUrl()+"/api/devices/sign_up.xml"+buildQuery(), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (listener != null) {
                    try {
                        listener.onResult(ApiResult.Success, new SignUpResponse(s));
                    }
                    catch (WorldSecureException ex) {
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
                // Uses the IMSI auth token instead of the session token used by most other
                // requests.
                addHeader("Authorization", WorldSecure.getInstance().getImsiAuthToken());


                return SignUpRequest.this.getHeaders();
            }
        });
    }
}
