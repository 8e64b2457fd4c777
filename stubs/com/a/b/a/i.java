/*
 * Stand-in for the renamed Volley string request: hands the work on to Volley's response parsing,
 * delivering the body as a String to m.b and any error to m.a.
 */
package com.a.b.a;

import com.a.b.k;
import com.a.b.m;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

public class i extends k<String> {
    private final m.b<String> listener;

    public i(int method, String url, m.b<String> listener, m.a errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<String> parseResponse(NetworkResponse response) {
        String body;
        try {
            body = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            body = new String(response.data);
        }
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliver(String response) {
        listener.a(response);
    }
}
