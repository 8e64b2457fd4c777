/*
 * Stand-in for the renamed Volley retry policy: Volley's DefaultRetryPolicy
 * (timeout in ms, retries, backoff multiplier).
 */
package com.a.b;

import com.android.volley.DefaultRetryPolicy;

public class d extends DefaultRetryPolicy {
    public d(int timeoutMs, int retries, float backoff) {
        super(timeoutMs, retries, backoff);
    }
}
