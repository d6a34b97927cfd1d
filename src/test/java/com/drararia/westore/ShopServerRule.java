package com.drararia.westore;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.util.concurrent.Callable;

import shopserver.ShopServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the shop server's replacement on a free loopback port and points the app at it.
 */
public class ShopServerRule extends ExternalResource {
    public ShopServer server;

    @Override
    protected void before() {
        server = ShopServer.start(0);
        System.setProperty(ApiClient.SERVER_PROPERTY, server.getBaseUrl());
    }

    @Override
    protected void after() {
        // Each test's application installs the crash handler again, keeping the one before as the
        // handler to pass on to: without this reset it would pass crashes on to itself.
        Thread.setDefaultUncaughtExceptionHandler(null);
        System.clearProperty(ApiClient.SERVER_PROPERTY);
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds (the replies of running ApiTasks arrive there).
     */
    public static void awaitUi(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
