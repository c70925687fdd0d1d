package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rentanix.adlib.dlg.AdlibDialogManager;
import com.rentanix.adlib.exad.ExadManager;
import com.rentanix.adlib.platform.AdPlatform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import stubs.AdServerStub;

/**
 * Base of the tests that run the library against the stand-in ad server: starts it, points the
 * library at it and clears the library's singletons between tests.
 */
public abstract class StubServerTest {

    public AdServerStub server;
    public Activity activity;

    @Before
    public void startServer() throws Exception {
        // Clearing every singleton before getInstance gives each test a fresh platform, so
        // nothing, including the last test's server URL, carries over.
        AdPlatform.instance = null;
        AdlibConfig.instance = null;
        AdlibDialogManager.instance = null;
        ExadManager.instance = null;
        UuidManager.instance = null;
        AdvertisingIdProvider.instance = null;
        server = new AdServerStub();
        // The server binds port 0, so each test has its own port and the URL must be set anew.
        AdPlatform.getInstance().setCustomUrl(server.configUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
        // ImageLoader is not among the singletons reset above; it is destroyed only when a test
        // initialised it, so the next test starts uninitialised.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    /** A manager started and resumed as an app does, once its settings are ready. */
    public AdlibManager startManager(String key) {
        AdlibManager manager = new AdlibManager(key);
        manager.onCreate(activity);
        manager.onResume(activity);
        waitFor(() -> manager.settingsReady);
        return manager;
    }

    /** The activity that the last startActivity asked for, which must be AdlibDialogActivity. */
    public Intent nextDialog() {
        // getNextStartedActivity removes the intent from the queue, so each call takes the next
        // one; with none started, getComponent fails on null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdlibDialogActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // Replies come on the server's thread, so the loop both idles the main looper in 5 ms
        // steps and sleeps in real time, for up to 10000 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, for what must not happen. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A handler on the main looper that keeps copies of what it gets. */
    public static class Recorder extends Handler {
        public final List<Message> messages = new ArrayList<Message>();

        public Recorder() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // The looper recycles msg after handleMessage returns, so a copy is kept.
            messages.add(Message.obtain(msg));
        }

        public boolean got(int what) {
            return find(what) != null;
        }

        public Message find(int what) {
            for (Message m : messages) {
                if (m.what == what) return m;
            }
            return null;
        }
    }
}
