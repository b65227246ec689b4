/*
 * Checks the app's pure rules by exact output: parsing of split-tunnel entries and their
 * complement routes in Routing, AllowedIPs normalization, network choice, VLESS startup error text
 * and profile building, the TunnelState file and statistics, SecureStore's two stores, and
 * XrayEngine's run and stop. cidrs() resolves with a lookup that throws for every host, so any
 * host name in its input turns into the lookup refusal. refused() expects a RuntimeException with
 * exactly the given message.
 */
package com.torsatec.android;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.crypto.AEADBadTagException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RulesTest extends Harness {
    /**
     * The lookup throws UnknownHostException for any name, so only literal addresses get through.
     */
    static List<Routing.Cidr> cidrs(String entries) { return Routing.resolve(entries, host -> { throw new UnknownHostException(host); }); }

    static void refused(String expected, Runnable action) {
        // fail() throws an AssertionError, which is not a RuntimeException, so it escapes this
        // catch and fails the test when no refusal comes.
        try { action.run(); fail(); } catch (RuntimeException refusal) { assertEquals(expected, refusal.getMessage()); }
    }

    @Test public void splitEntriesAreReadResolvedAndRefusedByName() throws Exception {
        InetAddress v4 = InetAddress.getByName("198.51.100.7"), v6 = InetAddress.getByName("2001:db8::1");
        assertEquals("[10.0.0.0/8, 192.168.1.7/32, 198.51.100.7/32]",
                Routing.resolve("10.1.2.3/8, 192.168.1.7\nexample.test  10.0.0.0/8", host -> new InetAddress[] {v6, v4}).toString());
        refused("Неверная запись: 10.0.0.256", () -> cidrs("10.0.0.256"));
        refused("Неверная запись: 10.0.0.0/33", () -> cidrs("10.0.0.0/33"));
        refused("Неверная запись: bad_host", () -> cidrs("bad_host"));
        refused("Не удалось найти адрес example.test", () -> cidrs("example.test"));
        // A name with only IPv6 answers is refused, since only IPv4 routes are built.
        refused("Нет IPv4-адреса для example.test", () -> Routing.resolve("example.test", host -> new InetAddress[] {v6}));
    }

    @Test public void routesAreTheEntriesOrTheirSmallestComplement() {
        // With false, the entries come back as they are; with true, the complement is returned.
        assertEquals(cidrs("10.0.0.0/8 1.2.3.4"), Routing.routes(cidrs("10.0.0.0/8 1.2.3.4"), false));
        assertEquals("[0.0.0.0/5, 8.0.0.0/7, 11.0.0.0/8, 12.0.0.0/6, 16.0.0.0/4, 32.0.0.0/3, 64.0.0.0/2, 128.0.0.0/1]",
                Routing.routes(cidrs("10.1.0.0/16 10.0.0.0/8"), true).toString());
        assertEquals("[0.0.0.0/0]", Routing.routes(cidrs(""), true).toString());
        List<Routing.Cidr> edges = Routing.routes(cidrs("255.255.255.255 0.0.0.0"), true);
        assertEquals(62, edges.size());
        assertEquals("0.0.0.1/32", edges.get(0).toString());
        assertEquals("128.0.0.0/2", edges.get(31).toString());
        assertEquals("255.255.255.254/32", edges.get(61).toString());
    }

    @Test public void normalizeRewritesOnlyAllowedIpsInCanonicalForm() {
        assertEquals("[Interface]\nAddress = 10.0.0.2/24\n\n[Peer]\nAllowedIPs = 10.8.0.0/24, 0.0.0.0/0, fd00:0:0:0:0:0:0:0/64, 10.9.9.9/32\nEndpoint = vpn.test:51820\n",
                Routing.normalize("[Interface]\r\nAddress = 10.0.0.2/24\r\n\r\n[Peer]\r\nAllowedIPs=10.8.0.1/24,0.0.0.0/0, fd00::1/64,10.9.9.9\r\nEndpoint = vpn.test:51820\r\n"));
        // A prefix over 32 and a host name in place of an address both refuse the whole config.
        refused("Неверная сеть в AllowedIPs: 10.0.0.0/40", () -> Routing.normalize("AllowedIPs = 10.0.0.0/40"));
        refused("Неверная сеть в AllowedIPs: vpn.test/32", () -> Routing.normalize("AllowedIPs = vpn.test/32"));
    }

    /**
     * The fields are given in the order name, validated, Wi-Fi, active, suspended.
     */
    static NetworkSelection.Candidate<String> network(String name, boolean validated, boolean wifi, boolean active, boolean suspended) {
        return new NetworkSelection.Candidate<>(name, validated, wifi, active, suspended);
    }

    @Test public void networkChoiceWeighsActiveThenValidatedThenWifi() {
        // Cases in order: active beats validated Wi-Fi, validated beats unvalidated Wi-Fi, a
        // suspended network loses to an idle one, and equal candidates go to the first in the list
        // unless the second argument names one of them. An empty list gives null.
        assertEquals("cell", NetworkSelection.choose(List.of(network("wifi", true, true, false, false), network("cell", false, false, true, false)), null));
        assertEquals("cell", NetworkSelection.choose(List.of(network("wifi", false, true, false, false), network("cell", true, false, false, false)), null));
        assertEquals("cell", NetworkSelection.choose(List.of(network("wifi", true, true, false, true), network("cell", false, false, false, false)), null));
        assertEquals("a", NetworkSelection.choose(List.of(network("a", true, true, false, false), network("b", true, true, false, false)), null));
        assertEquals("b", NetworkSelection.choose(List.of(network("a", true, true, false, false), network("b", true, true, false, false)), "b"));
        assertNull(NetworkSelection.choose(List.<NetworkSelection.Candidate<String>>of(), "b"));
    }

    @Test public void startupErrorNamesStageTypeTagAndHints() {
        Exception failure = new IllegalStateException("Xray: TUN device failed", new IOException("Permission denied"));
        String text = VlessStartupError.describe(VlessStartupError.Stage.CORE_START, failure);
        // The text has the shape "[STAGE/ExceptionType/8 hex digits] · hints", where the hints are
        // lowercased words taken from the failure's cause chain.
        assertTrue(text, text.matches("Не удалось запустить VLESS \\[CORE_START/IllegalStateException/[0-9a-f]{8}\\] · tun, permission denied"));
        // A new failure with the same type and messages gives the same text, so the eight hex
        // digits come from the failure's content and not from the instance.
        assertEquals(text, VlessStartupError.describe(VlessStartupError.Stage.CORE_START, new IllegalStateException("Xray: TUN device failed", new IOException("Permission denied"))));
        assertTrue(VlessStartupError.describe(VlessStartupError.Stage.PREPARE, new AEADBadTagException()).contains("/AEADBadTagException/"));
        // UnsatisfiedLinkError is reported under its superclass LinkageError, while
        // AEADBadTagException keeps its own name.
        assertTrue(VlessStartupError.describe(VlessStartupError.Stage.CORE_INIT, new UnsatisfiedLinkError()).matches(".*/LinkageError/[0-9a-f]{8}\\]"));
    }

    static String profile(String... outbounds) {
        // Wraps the given outbounds in a profile whose routing has one rule to "direct", so it can
        // be checked where that rule ends up.
        return "{\"outbounds\":[" + String.join(",", outbounds) + "],\"routing\":{\"rules\":[{\"type\":\"field\",\"outboundTag\":\"direct\"}]}}";
    }

    @Test public void vlessProfileTakesOneTaggedEgressAndPutsItsRulesFirst() throws Exception {
        String egress = "{\"tag\":\"proxy\",\"protocol\":\"vless\"}";
        // The egress tagged proxy moves to the front, "direct" follows, and paloyan-dns and
        // paloyan-ipv6-block are added, with their rules placed before the profile's own rule. The
        // descriptor 42 is written to env as the string "42".
        JSONObject built = new JSONObject(VlessProfile.build(profile("{\"tag\":\"direct\",\"protocol\":\"freedom\"}", egress), 42, true));
        JSONArray outbounds = built.getJSONArray("outbounds");
        List<String> tags = List.of(outbounds.getJSONObject(0).getString("tag"), outbounds.getJSONObject(1).getString("tag"),
                outbounds.getJSONObject(2).getString("tag"), outbounds.getJSONObject(3).getString("tag"));
        assertEquals(List.of("proxy", "direct", "paloyan-dns", "paloyan-ipv6-block"), tags);
        assertEquals(4, outbounds.length());
        JSONArray rules = built.getJSONObject("routing").getJSONArray("rules");
        assertEquals("proxy", rules.getJSONObject(0).getString("outboundTag"));
        assertEquals("paloyan-dns", rules.getJSONObject(1).getString("outboundTag"));
        assertEquals("paloyan-ipv6-block", rules.getJSONObject(2).getString("outboundTag"));
        assertEquals("direct", rules.getJSONObject(3).getString("outboundTag"));
        assertEquals("42", built.getJSONObject("env").getString("xray.tun.fd"));
        // Without a "direct" outbound in the profile, the second outbound is the added
        // paloyan-direct.
        assertEquals("paloyan-direct", new JSONObject(VlessProfile.build(profile(egress), 1, false)).getJSONArray("outbounds").getJSONObject(1).getString("tag"));
        // Two egresses, none, or a blank tag all fail with the same message, because exactly one
        // tagged egress must be found.
        for (String bad : new String[] {profile(egress, egress), profile(), profile("{\"tag\":\" \",\"protocol\":\"vless\"}")}) {
            try { VlessProfile.build(bad, 1, false); fail(bad); } catch (IllegalArgumentException refused) {
                assertEquals("В профиле нет выбранного сервера VLESS", refused.getMessage());
            }
        }
    }

    @Test public void tunnelStateTravelsThroughItsFile() throws Exception {
        // publish writes the snapshot and protocol to tunnel-state.json in the no-backup
        // directory; the Snapshot's third counter is read back as tx, hence 20 below.
        TunnelState.publish(app, new TunnelState.Snapshot(TunnelState.Phase.CONNECTED, "Соединение защищено", 5, 10, 20, 30, false, false), "vless");
        File file = new File(app.getNoBackupFilesDir(), "tunnel-state.json");
        JSONObject written = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Files.write(file.toPath(), written.put("phase", "ERROR").put("message", "Сбой").put("protocol", "awg").toString().getBytes(StandardCharsets.UTF_8));
        // The modification time is moved two seconds forward so that refresh sees the edited file
        // as newer.
        file.setLastModified(file.lastModified() + 2000);
        TunnelState.refresh(app);
        assertEquals(TunnelState.Phase.ERROR, TunnelState.value.phase());
        assertEquals("Сбой", TunnelState.value.message());
        assertEquals(20, TunnelState.value.tx());
        assertEquals("awg", TunnelState.protocol);
        // An unknown phase name is not applied, so the ERROR read before stays in place.
        Files.write(file.toPath(), written.put("phase", "LOST").toString().getBytes(StandardCharsets.UTF_8));
        file.setLastModified(file.lastModified() + 2000);
        TunnelState.refresh(app);
        assertEquals(TunnelState.Phase.ERROR, TunnelState.value.phase());
        assertArrayEquals(new long[] {300, 40, 1700000},
                TunnelState.statistics("public_key=a\nrx_bytes=100\ntx_bytes=10\nlast_handshake_time_sec=1700\npublic_key=b\nrx_bytes=200\ntx_bytes=30\nlast_handshake_time_sec=900\nrx_bytes=x\n"));
    }

    @Test public void vaultKeepsValuesAndTheTunnelApart() {
        SecureStore vault = new SecureStore(app);
        vault.put("refresh_token", "r");
        vault.setTunnel("{}");
        String device = vault.deviceId();
        // A second store over the same preferences sees the same device id and values, so both are
        // persisted rather than held in memory.
        assertEquals(device, new SecureStore(app).deviceId());
        assertEquals("r", new SecureStore(app).get("refresh_token"));
        vault.clear();
        assertEquals("", vault.get("refresh_token"));
        assertEquals("{}", new SecureStore(app).getTunnel());
        // clear() also drops device_id, so the next call makes a new id, while the tunnel profile
        // survives until removeTunnel().
        assertNotEquals(device, vault.deviceId());
        vault.removeTunnel();
        assertEquals("", vault.getTunnel());
    }

    @Test public void xrayEngineRunsStopsAndReportsRefusals() throws Exception {
        XrayEngine.run("{\"inbounds\":[{\"protocol\":\"tun\"}],\"outbounds\":[{\"protocol\":\"freedom\"}]}");
        assertTrue(XrayEngine.running());
        XrayEngine.stop();
        assertFalse(XrayEngine.running());
        // A config without inbounds is refused with the engine's own message and leaves the engine
        // stopped.
        try { XrayEngine.run("{\"inbounds\":[]}"); fail(); } catch (IllegalStateException refused) {
            assertEquals("Xray: config has no inbounds", refused.getMessage());
        }
        assertFalse(XrayEngine.running());
        assertEquals("stand-in", XrayEngine.version());
    }
}
