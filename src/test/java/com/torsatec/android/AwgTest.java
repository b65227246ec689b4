/*
 * Connects over AmneziaWG the way a user does: picks a server, taps the home card, then hands the
 * intent the tap started to an AwgVpnService that Robolectric builds. The result is read from
 * TunnelState and from the addresses, DNS servers and routes that ShadowVpnBuilder records.
 * grantVpn runs before each test so that VPN consent counts as already given. await polls
 * TunnelState and idles the main looper until the expected phase appears.
 */
package com.torsatec.android;

import static com.torsatec.android.AccountTest.EMAIL;
import static com.torsatec.android.AccountTest.PASSWORD;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

public class AwgTest extends Harness {
    /**
     * VpnService.prepare returning null means consent already exists, so the tap starts the
     * service instead of asking for permission.
     */
    @Before public void grantVpn() { ShadowVpnService.setPrepareResult(null); }

    @Test public void connectSetsTheTunnelAndShowsTheEnginesTrafficThenDisconnects() throws Exception {
        MainActivity activity = signIn(EMAIL, PASSWORD);
        click(activity, "Сервер:");
        click(activity, "Германия 1");
        tapCard(activity);
        // Takes the intent the tap queued. The test builds the service from it itself, with start
        // id 1.
        Intent connect = shadowOf(app).getNextStartedService();
        assertEquals(AwgVpnService.CONNECT, connect.getAction());
        ServiceController<AwgVpnService> service = Robolectric.buildService(AwgVpnService.class, connect).create().startCommand(0, 1);
        await(() -> TunnelState.value.phase() == TunnelState.Phase.CONNECTED);
        assertEquals("awg", TunnelState.protocol);
        assertEquals(List.of("10.8.0.2/32"), ShadowVpnBuilder.addresses);
        assertEquals(List.of("1.1.1.1", "8.8.8.8"), ShadowVpnBuilder.dns);
        // The IPv6 route appears in fully expanded form, the same form Routing.normalize writes.
        assertEquals(List.of("10.8.0.0/24", "172.16.0.0/12", "fd00:0:0:0:0:0:0:0/64"), ShadowVpnBuilder.routes);
        // The counters come from the engine's statistics, not from the Java side.
        assertEquals(92, TunnelState.value.rx());
        assertEquals(64, TunnelState.value.tx());
        // Advances the main looper one second so delayed main-thread updates have run before the
        // card's title is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("ПОДКЛЮЧЕНО", activity.getWindow().getDecorView().<android.widget.TextView>findViewWithTag("connection-title").getText().toString());
        assertTrue(texts(activity).contains("127.0.0.1"));
        tapCard(activity);
        // The second tap queues a disconnect intent, which goes to the same service instance with
        // start id 2 so that it stops the running tunnel.
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        await(() -> TunnelState.value.phase() == TunnelState.Phase.DISCONNECTED);
    }

    /**
     * The stored configuration has an Interface but no Peer, and a CONNECT intent alone makes the
     * service use it; the engine's refusal must end in ERROR with the user-facing message.
     */
    @Test public void settingsTheEngineRefusesEndInError() throws Exception {
        app.vault.put("configuration", "[Interface]\nPrivateKey = AAAA\nAddress = 10.8.0.2/32\n");
        Robolectric.buildService(AwgVpnService.class, new Intent(AwgVpnService.CONNECT)).create().startCommand(0, 1);
        await(() -> TunnelState.value.phase() == TunnelState.Phase.ERROR);
        assertEquals("AmneziaWG не принял настройки", TunnelState.value.message());
    }
}
