/*
 * Base class for the Robolectric tests: it starts one backend per JVM, points the app at it
 * through system properties, and resets the static tunnel state before each test. Tests drive the
 * UI by visible text. find picks the first TextView whose text starts with a prefix, click taps
 * it, and drain waits for app.io and the main looper so the screen shows the outcome. await polls
 * a condition for up to 15 seconds, and signIn fills the sign-in fields by their hints.
 */
package com.torsatec.android;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.Backend;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Runs the app as its host does, against the backend stand-in, which starts before the app so
 * ApiClient's endpoint setting points at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    /**
     * Static and guarded in startBackend, so every test class in the same JVM shares one backend
     * and its mutable data.
     */
    static Backend backend;
    PaloyanApp app;

    @BeforeClass public static void startBackend() throws Exception {
        if (backend != null) return;
        backend = Backend.start(new File("stubs/backend/data.json"));
        // The app reads its base URL and pin from these properties, so both must be set before the
        // app is first created.
        System.setProperty("torsatec.api", backend.base);
        System.setProperty("torsatec.api.pin", backend.pin);
    }

    /**
     * TunnelState and the ShadowVpnBuilder lists are static and outlive a test, so each test
     * starts them disconnected, with zero counters and empty lists; the vault is not reset here.
     */
    @Before public void resetState() {
        app = (PaloyanApp) RuntimeEnvironment.getApplication();
        TunnelState.value = new TunnelState.Snapshot(TunnelState.Phase.DISCONNECTED, "Соединение не защищено", 0, 0, 0, 0, false, false);
        TunnelState.protocol = "awg";
        ShadowVpnBuilder.addresses.clear();
        ShadowVpnBuilder.routes.clear();
        ShadowVpnBuilder.dns.clear();
    }

    /** Gives the active network internet, which LatencyProbe looks for. */
    void internet() {
        // Both capabilities are set: INTERNET marks a usable network and NOT_VPN marks it as not
        // being the tunnel itself.
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    MainActivity launch() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** Waits for app.io's queue and runs what it handed to the main thread, a few rounds deep. */
    void drain() throws Exception {
        // Four rounds because work posted to the main thread can queue more io work, which posts
        // back again; results nested deeper than four hops would not be shown yet.
        for (int round = 0; round < 4; round++) {
            // Submitting an empty task and waiting on it holds until earlier queued work is out of
            // the way; after 30 s get throws TimeoutException and the test fails.
            app.io.submit(() -> { }).get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Walks depth-first with each parent before its children, so the list follows layout order and
     * find's first match is the topmost view in that order.
     */
    static List<TextView> views(View root) {
        List<TextView> found = new ArrayList<>();
        if (root instanceof TextView text) found.add(text);
        if (root instanceof ViewGroup group) for (int index = 0; index < group.getChildCount(); index++) found.addAll(views(group.getChildAt(index)));
        return found;
    }

    static TextView find(MainActivity activity, String prefix) {
        for (TextView view : views(activity.getWindow().getDecorView())) if (view.getText().toString().startsWith(prefix)) return view;
        // The failure lists every text on screen, which shows what was there instead.
        throw new AssertionError("no view \"" + prefix + "\" on " + texts(activity));
    }

    static List<String> texts(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        // Views with empty text are skipped, so blank labels and empty fields do not appear.
        for (TextView view : views(activity.getWindow().getDecorView())) if (view.getText().length() > 0) texts.add(view.getText().toString());
        return texts;
    }

    /**
     * The screen's status line carries the tag "message"; tests read errors and results from it.
     */
    static String message(MainActivity activity) {
        return ((TextView) activity.getWindow().getDecorView().findViewWithTag("message")).getText().toString();
    }

    void click(MainActivity activity, String prefix) throws Exception {
        find(activity, prefix).performClick();
        drain();
    }

    static void await(java.util.function.BooleanSupplier condition) throws Exception {
        // The condition is checked before each 20 ms sleep, so a condition already true returns at
        // once; on timeout the error shows the current TunnelState snapshot.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; state " + TunnelState.value);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the home card, as the user connects or disconnects. */
    void tapCard(MainActivity activity) throws Exception {
        ((View) activity.getWindow().getDecorView().findViewWithTag("connection-title").getParent().getParent()).performClick();
        drain();
    }

    /** Signs in through the sign-in screen's own fields and button. */
    MainActivity signIn(String email, String password) throws Exception {
        // The fields are matched by hint, with a null hint treated as empty, because they have no
        // text of their own; click drains afterwards, so the returned activity already shows the
        // outcome.
        MainActivity activity = launch();
        List<TextView> views = views(activity.getWindow().getDecorView());
        for (TextView view : views) {
            if ("E-mail".contentEquals(view.getHint() == null ? "" : view.getHint())) view.setText(email);
            if ("Пароль".contentEquals(view.getHint() == null ? "" : view.getHint())) view.setText(password);
        }
        click(activity, "Войти");
        return activity;
    }
}
