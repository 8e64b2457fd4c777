/*
 * Registers the device. The no-argument constructor gathers device, app, location and token fields
 * as params and logs the notification token. execute then sends the params in the query string of
 * a GET to the v2 devices.xml endpoint. A successful body is parsed into a SignInResponse;
 * rejected bodies and transport failures give Fail, and a null listener is skipped.
 */
package com.talradex.worldsecure.web.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talradex.worldsecure.state.WorldSecure;
import com.talradex.worldsecure.exception.WorldSecureException;
import com.talradex.worldsecure.web.responses.SignInResponse;

import java.util.Map;

public class RegisterDeviceRequest extends ApiRequest {
    private String url = null;

    public RegisterDeviceRequest() {
        addParam("hlr", WorldSecure.getInstance().getHlr());
        addParam("version", WorldSecure.getInstance().getAppVersion());
        addParam("mac", WorldSecure.getInstance().getMacAddress());
        addParam("notification_token", WorldSecure.getInstance().getNotificationToken());
        addParam("device_type", "android");
        addParam("app_name", "worldsecure");
        // Latitude and longitude come from stored preferences and are sent as "" when none is
        // stored.
        addParam("latitude", WorldSecure.getInstance().getPreferences().getString("lltu", ""));
        addParam("longitude", WorldSecure.getInstance().getPreferences().getString("lotu", ""));
        addParam("tmsi", WorldSecure.getInstance().getTmsi());
        addParam("signature", WorldSecure.getInstance().getSignature());
        // The currency param is filled with the location code.
        addParam("currency", WorldSecure.getInstance().getLocationCode());

        // getParams also adds app_name when absent, but it was put two lines up, so the query
        // carries it only once.
        WorldSecure.getInstance().getLogger().log("World message GCM Token:"+getParams().get("notification_token"));
    }

    public RegisterDeviceRequest(String url, ResponseListener listener) {
        this();
        execute(listener);
    }

    @Override
    protected void execute(ResponseListener listener) {
        // Logs the full URL, query included.
        WorldSecure.getInstance().getLogger().log(WorldSecure.getInstance().getBaseUrl()+ "/api/v2/devices.xml" +buildQuery());

        // Params are not encoded before buildQuery, so each value goes into the URL exactly as
        // read.
        enqueue(new StringRequest(Request.Method.GET, WorldSecure.getInstance().getBaseUrl()+ "/api/v2/devices.xml" +buildQuery(), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {

                if (listener!=null) {
                    try {
                        // A body that SignInResponse rejects with WorldSecureException is reported
                        // as Fail instead of Success.
                        listener.onResult(ApiResult.Success, new SignInResponse(s));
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
                addHeader("Authorization", WorldSecure.getInstance().getAuthToken());
                addHeader("Accept", WorldSecure.getInstance().getLogger().getAcceptType());


                return RegisterDeviceRequest.this.getHeaders();
            }
        });
    }
}
