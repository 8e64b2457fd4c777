package com.talradex.worldsecure.web.requests;

import com.a.b.a.i;
import com.a.b.m;
import com.a.b.r;
import com.talradex.worldsecure.state.WorldSecure;

import java.util.Map;

public class CreditConsumedRequest extends ApiRequest {
    /**
     * Field initializers run before the constructor body, so the URL is fixed from getBaseUrl()
     * before execute is called.
     */
    private String url = WorldSecure.getInstance().getBaseUrl()+"/api/devices/credit_consumed";

    public CreditConsumedRequest(String guid) {
        addParam("guid", guid);
    }

    public CreditConsumedRequest(String guid, ResponseListener listener) {
        this(guid);
        execute(listener);
    }

    @Override
    protected void execute(ResponseListener listener) {
        enqueue(new i(1 /* POST */, url, new m.b<String>() {
            @Override
            public void a(String s) {
                try {
                    listener.onResult(ApiResult.Success, null);
                }
                catch (Exception ex) {
                    // Reached if the listener itself throws on Success. The request did succeed,
                    // so the error is logged and the listener is not called again.
                    WorldSecure.getInstance().getLogger().logError(ex.getMessage(), ex);
                }
            }
        }, new m.a() {
            @Override
            public void a(r volleyError) {
                listener.onResult(ApiResult.Fail, null);
            }
        }) {
            @Override
            public Map<String, String> h() {
                // Re-read on every call, so the header carries the current auth token.
                addHeader("Authorization", WorldSecure.getInstance().getAuthToken());

                return getHeaders();
            }

            @Override
            public Map<String, String> m() {
                return getParams();
            }
        });
    }
}
