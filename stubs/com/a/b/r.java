/*
 * Stand-in for the renamed Volley error: wraps com.android.volley.VolleyError. Field a is the
 * network response (null when none arrived), whose field a is the HTTP status.
 */
package com.a.b;

import com.android.volley.VolleyError;

public class r extends Exception {
    public final Response a;

    public r(VolleyError error) {
        super(error);
        a = error.networkResponse == null ? null : new Response(error.networkResponse.statusCode);
    }

    public static class Response {
        public final int a;

        Response(int statusCode) {
            a = statusCode;
        }
    }
}
