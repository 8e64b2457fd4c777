/*
 * Sends a log message and its level to the server's log_message endpoint as form params in a POST,
 * authorised by the current token. Only the listener constructor sends, and only when forced or
 * when the logger has remote logging turned on.
 */
package com.talradex.worldsecure.web.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talradex.worldsecure.state.WorldSecure;

import java.util.Map;

public class LogMessageRequest extends ApiRequest {

    /**
     * force is not read here. This constructor only fills params and never sends.
     */
    public LogMessageRequest(String message, String level, boolean force) {
        addParam("message", message);
        addParam("level", level);
    }

    public LogMessageRequest(String message, String level, boolean force, ResponseListener listener) {
        this(message, level, force);
        // When neither condition holds, nothing is enqueued and the listener is never called.
        if (force || WorldSecure.getInstance().getLogger().isRemoteLoggingEnabled()) {
            execute(listener);
        }

    }

    @Override
    protected void execute(ResponseListener listener) {
        enqueue(new StringRequest(Request.Method.POST, WorldSecure.getInstance().getBaseUrl()+"/api/log_message", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // The listener may be null, so both callbacks check before calling it.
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
                // Re-put on every call, so the current token is sent even if it changed after
                // construction.
                addHeader("Authorization", WorldSecure.getInstance().getAuthToken());


                return LogMessageRequest.this.getHeaders();
            }

            @Override
            public Map<String, String> getParams() {
                return LogMessageRequest.this.getParams();
            }
        });
    }
}
