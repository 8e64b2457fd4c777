package com.talradex.worldsecure.state;

import com.talradex.worldsecure.Host;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * WorldSecure as Robolectric starts it for each test: the host is prepared first.
 */
public class TestWorldSecure extends WorldSecure implements TestLifecycleApplication {
    @Override
    public void onCreate() {
        Host.prepare(this);
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        getRequestQueue().stop();
    }
}
