package com.talradex.worldsecure.web.requests;

import com.a.b.a.i;
import com.a.b.m;
import com.a.b.r;
import com.talradex.worldsecure.state.WorldSecure;

import java.util.Map;

public class LogMessageRequest extends ApiRequest {

    /**
     * Only sets params. force is not read here, and this constructor never sends.
     */
    public LogMessageRequest(String message, String level, boolean force) {
        addParam("message", message);
        addParam("level", level);
    }

    public LogMessageRequest(String message, String level, boolean force, ResponseListener listener) {
        this(message, level, force);
        // force sends even when remote logging is turned off in the logger.
        if (force || WorldSecure.getInstance().getLogger().isRemoteLoggingEnabled()) {
            execute(listener);
        }

    }

    @Override
    protected void execute(ResponseListener listener) {
        // listener may be null; both callbacks check for it.
        enqueue(new i(1 /* POST */, WorldSecure.getInstance().getBaseUrl()+"/api/log_message", new m.b<String>() {
            @Override
            public void a(String s) {
                if (listener!=null) {
                    listener.onResult(ApiResult.Success, null);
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

            @Override
            public Map<String, String> m() {
                return getParams();
            }
        });
    }
}
