/*
 * Stand-in for the renamed Volley request class that the app's requests extend. It hands the work
 * on to Volley: each k carries a com.android.volley.Request that asks it for headers (h), form
 * parameters (m), body type (o) and body (p). It does not extend Volley's Request itself, because
 * the app's subclasses call their own getHeaders() and getParams(), which Volley's would shadow.
 */
package com.a.b;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.Collections;
import java.util.Map;

public abstract class k<T> {
    final VolleyRequest request;

    public k(int method, String url, m.a errorListener) {
        request = new VolleyRequest(method, url, errorListener);
    }

    /** Sets the retry policy. */
    public k<T> a(d policy) {
        request.setRetryPolicy(policy);
        return this;
    }

    /** Headers sent with the request. */
    public Map<String, String> h() {
        return Collections.emptyMap();
    }

    /** Form parameters of a POST body; null for none. */
    protected Map<String, String> m() {
        return null;
    }

    /** Content type of the body. */
    public String o() {
        return request.formContentType();
    }

    /** Body bytes; by default the form parameters of m(). */
    public byte[] p() {
        return request.formBody();
    }

    protected abstract Response<T> parseResponse(NetworkResponse response);

    protected abstract void deliver(T response);

    class VolleyRequest extends Request<T> {
        VolleyRequest(int method, String url, final m.a errorListener) {
            super(method, url, error -> errorListener.a(new r(error)));
        }

        String formContentType() {
            return super.getBodyContentType();
        }

        byte[] formBody() {
            try {
                return super.getBody();
            } catch (AuthFailureError e) {
                return null;
            }
        }

        @Override
        public Map<String, String> getHeaders() {
            return h();
        }

        @Override
        protected Map<String, String> getParams() {
            return m();
        }

        @Override
        public String getBodyContentType() {
            return o();
        }

        @Override
        public byte[] getBody() {
            return p();
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            return parseResponse(response);
        }

        @Override
        protected void deliverResponse(T response) {
            deliver(response);
        }
    }
}
