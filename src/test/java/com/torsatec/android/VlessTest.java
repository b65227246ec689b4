/*
 * Drives the VLESS tunnel end to end. selected() signs in and picks a VLESS server, tapCard makes
 * the app start VlessVpnService, and service() hands that intent to the service as the system
 * would. Results are read from RenreNo.runningConfig(), TunnelState and the routes
 * ShadowVpnBuilder records in static lists shared by every builder.
 */
package com.torsatec.android;

import static com.torsatec.android.AccountTest.EMAIL;
import static com.torsatec.android.AccountTest.PASSWORD;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import renreNo.RenreNo;

public class VlessTest extends Harness {
    /**
     * A null prepare result makes VpnService.prepare report consent as already given; stopping
     * XrayEngine keeps one test's engine from carrying into the next.
     */
    @Before public void grantVpn() { ShadowVpnService.setPrepareResult(null); XrayEngine.stop(); }

    MainActivity selected(String server) throws Exception {
        MainActivity activity = signIn(EMAIL, PASSWORD);
        click(activity, "Сервер:");
        click(activity, "VLESS");
        click(activity, server);
        return activity;
    }

    /** Runs the service with the intent the app started last, as the system would. */
    ServiceController<VlessVpnService> service(ServiceController<VlessVpnService> running) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        // The first delivery creates the service and starts it with start id 1. Later ones reach
        // the same running instance with id 2, so disconnect and reconnect act on that service,
        // not a new one.
        if (running == null) return Robolectric.buildService(VlessVpnService.class, intent).create().startCommand(0, 1);
        running.get().onStartCommand(intent, 0, 2);
        return running;
    }

    @Test public void connectRunsTheBuiltProfileAndDisconnectStopsIt() throws Exception {
        MainActivity activity = selected("Нидерланды");
        tapCard(activity);
        ServiceController<VlessVpnService> service = service(null);
        // Waits for a config in the engine and the CONNECTING phase; the test needs no CONNECTED
        // state.
        await(() -> RenreNo.runningConfig() != null && TunnelState.value.phase() == TunnelState.Phase.CONNECTING);
        assertEquals("vless", TunnelState.protocol);
        // With split tunnelling off, all IPv4 and IPv6 traffic is routed into the tunnel.
        assertEquals(List.of("0.0.0.0/0", "::/0"), ShadowVpnBuilder.routes);
        JSONObject config = new JSONObject(RenreNo.runningConfig());
        // The tun descriptor comes from the file that ShadowVpnBuilder.establish opens, so it is a
        // plain number.
        assertTrue(config.getJSONObject("env").getString("xray.tun.fd").matches("[0-9]+"));
        assertEquals("tun", config.getJSONArray("inbounds").getJSONObject(0).getString("protocol"));
        JSONObject egress = config.getJSONArray("outbounds").getJSONObject(0);
        assertEquals("proxy", egress.getString("tag"));
        assertEquals("127.0.0.1", egress.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getString("address"));
        // Notification id 2's first action must carry a pending DISCONNECT intent.
        Intent action = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2).actions[0].actionIntent).getSavedIntent();
        assertEquals(VlessVpnService.DISCONNECT, action.getAction());
        tapCard(activity);
        // The second tap sends the disconnect intent, delivered to the running service.
        service(service);
        await(() -> TunnelState.value.phase() == TunnelState.Phase.DISCONNECTED);
        assertNull(RenreNo.runningConfig());
    }

    @Test public void splitRoutesOnlyTheEntriesOrAllButThemAndReconnectsOnSave() throws Exception {
        MainActivity activity = selected("Нидерланды");
        click(activity, "Раздельное туннелирование");
        views(activity.getWindow().getDecorView()).forEach(view -> {
            if (view instanceof CheckBox box && view.getText().toString().equals("Включить")) box.setChecked(true);
            if (view instanceof EditText entries) entries.setText("10.0.0.0/8, 192.168.1.7");
        });
        click(activity, "Сохранить");
        click(activity, "Назад");
        tapCard(activity);
        ServiceController<VlessVpnService> service = service(null);
        await(() -> RenreNo.runningConfig() != null);
        assertEquals(List.of("10.0.0.0/8", "192.168.1.7/32", "::/0"), ShadowVpnBuilder.routes);
        click(activity, "Раздельное туннелирование");
        find(activity, "Все, кроме").performClick();
        // Cleared so that only the routes of the reconnect that Save triggers are checked.
        ShadowVpnBuilder.routes.clear();
        click(activity, "Сохранить");
        service(service);
        // Waiting for ::/0 shows the reconnect has built its routes before they are checked.
        await(() -> ShadowVpnBuilder.routes.contains("::/0"));
        assertTrue(ShadowVpnBuilder.routes.contains("11.0.0.0/8"));
        assertTrue(ShadowVpnBuilder.routes.contains("192.168.1.6/32"));
        assertFalse(ShadowVpnBuilder.routes.contains("10.0.0.0/8"));
        service.destroy();
        await(() -> TunnelState.value.phase() == TunnelState.Phase.DISCONNECTED);
    }

    /**
     * Poland's subscription has expired, so the tap must show the expiry message and start no
     * service.
     */
    @Test public void expiredSubscriptionShowsItsMessageAndStartsNothing() throws Exception {
        MainActivity activity = selected("Польша");
        tapCard(activity);
        assertEquals("Срок подписки VLESS истёк. Обновите список доступов", message(activity));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void engineRefusalEndsInErrorWithTheStartupText() throws Exception {
        // Copied through toString, so storing it leaves the backend's own data untouched.
        JSONObject profile = new JSONObject(backend.data.getJSONObject("vless_profile").toString());
        app.vault.setTunnel(profile.toString());
        // Starts the service with CONNECT directly, skipping the UI, using the backend's raw
        // profile as the stored tunnel.
        Robolectric.buildService(VlessVpnService.class, new Intent(VlessVpnService.CONNECT)).create().startCommand(0, 1);
        await(() -> TunnelState.value.phase() == TunnelState.Phase.ERROR);
        // The error text names the stage and exception class in brackets and ends with the
        // protocol.
        assertTrue(TunnelState.value.message(), TunnelState.value.message().startsWith("Не удалось запустить VLESS [CORE_START/IllegalStateException/"));
        assertTrue(TunnelState.value.message().endsWith("] · vless"));
    }
}
