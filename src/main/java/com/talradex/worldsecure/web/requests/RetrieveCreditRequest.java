package com.talradex.worldsecure.web.requests;

import com.a.b.a.i;
import com.a.b.m;
import com.a.b.r;
import com.talradex.worldsecure.exception.WorldSecureException;
import com.talradex.worldsecure.state.WorldSecure;
import com.talradex.worldsecure.web.responses.ReferralCreditsResponse;

import java.util.Map;

public class RetrieveCreditRequest extends ApiRequest {
    /**
     * Adds no params, so buildQuery gives "" and the URL has no query string.
     */
    public RetrieveCreditRequest(ResponseListener listener) {
        execute(listener);
    }

    @Override
    protected void execute(ResponseListener listener) {
        // The query is appended when execute runs. listener may be null in both callbacks.
        enqueue(new i(0 /* GET */, WorldSecure.getInstance().getBaseUrl()+"/api/devices/retrieve_credit.xml"+buildQuery(), new m.b<String>() {
            @Override
            public void a(String s) {

                if (listener!=null) {
                    try {
                        // A response ReferralCreditsResponse cannot parse is reported as Fail.
                        listener.onResult(ApiResult.Success, new ReferralCreditsResponse(s));
                    }
                    catch (WorldSecureException ex) {
                        listener.onResult(ApiResult.Fail, null);
                    }
                }
            }
        }, new m.a() {
            @Override
            public void a(r volleyError) {

                if (listener!=null) {
                    listener.onResult(ApiResult.Fail, null);
                }
            }
        }) {
            @Override
            public Map<String, String> h() {
                addHeader("Authorization", WorldSecure.getInstance().getAuthToken());


                return getHeaders();
            }
        });
    }
}
