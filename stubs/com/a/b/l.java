/*
 * Stand-in for the renamed Volley request queue: Volley's RequestQueue over HttpURLConnection,
 * without a response cache; a(k) adds a request.
 */
package com.a.b;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

public class l extends RequestQueue {
    public l() {
        super(new NoCache(), new BasicNetwork(new HurlStack()));
        start();
    }

    public void a(k<?> request) {
        add(request.request);
    }
}
