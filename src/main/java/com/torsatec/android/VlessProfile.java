/*
 * Checks whether a stored profile uses the vless protocol, turns a source JSON configuration into
 * the one the tunnel runs, and checks a subscription's expiry. build requires exactly one vless
 * outbound with a tag, moves it to the front, adds direct, DNS and optional IPv6-blocking
 * outbounds when missing, puts its own routing rules ahead of the source rules, and replaces any
 * inbounds with a single tun inbound tied to the given file descriptor. validateSource runs the
 * same build and discards its output, so a profile is accepted only if it would also build for a
 * real tunnel.
 */
package com.torsatec.android;

import java.time.Instant;
import java.time.OffsetDateTime;

import org.json.JSONArray;
import org.json.JSONObject;

final class VlessProfile {
    /**
     * Null-safe and case-insensitive; a profile without a protocol key is not vless.
     */
    static boolean isVless(JSONObject profile) {
        return profile != null && "vless".equalsIgnoreCase(profile.optString("protocol"));
    }

    /**
     * Only the exceptions of build matter here; the descriptor number ends up in the discarded env
     * block only.
     */
    static void validateSource(String profileJson) throws Exception {
        build(profileJson, 7, false);
    }

    static String build(String profileJson, int tunFd, boolean blockIpv6) throws Exception {
        // Rejects null, blank or over-long input (more than 2,097,152 characters) before parsing.
        if (profileJson == null || profileJson.isBlank() || profileJson.length() > 2_097_152)
            throw new IllegalArgumentException("Неверный профиль VLESS");
        JSONObject root = new JSONObject(profileJson);
        JSONArray sourceOutbounds = root.getJSONArray("outbounds");
        JSONObject sourceEgress = null, directOutbound = null, dnsOutbound = null;
        int egressCount = 0;
        // Keeps the last vless outbound but counts all of them, and the first freedom and first
        // dns outbounds.
        for (int index = 0; index < sourceOutbounds.length(); index++) {
            JSONObject outbound = sourceOutbounds.getJSONObject(index);
            String protocol = outbound.optString("protocol");
            if ("vless".equals(protocol)) {
                sourceEgress = outbound;
                egressCount++;
            } else if ("freedom".equals(protocol) && directOutbound == null) {
                directOutbound = outbound;
            } else if ("dns".equals(protocol) && dnsOutbound == null) {
                dnsOutbound = outbound;
            }
        }
        // Zero or several vless outbounds, or one without a tag, are rejected, since the rules
        // below must name a single egress tag.
        if (egressCount != 1 || sourceEgress == null || sourceEgress.optString("tag").isBlank())
            throw new IllegalArgumentException("В профиле нет выбранного сервера VLESS");
        String egressTag = sourceEgress.getString("tag");
        JSONArray outbounds = new JSONArray().put(sourceEgress);
        for (int index = 0; index < sourceOutbounds.length(); index++) {
            // Identity comparison works because getJSONObject returns the stored object; all other
            // outbounds keep their order after the egress.
            if (sourceOutbounds.getJSONObject(index) != sourceEgress)
                outbounds.put(sourceOutbounds.getJSONObject(index));
        }
        if (directOutbound == null)
            outbounds.put(new JSONObject().put("tag", "paloyan-direct")
                    .put("protocol", "freedom").put("settings", new JSONObject()));
        if (dnsOutbound == null) {
            // Reassigned so the port-53 rule below can use the tag of whichever DNS outbound is in
            // the list.
            dnsOutbound = new JSONObject().put("tag", "paloyan-dns")
                    .put("protocol", "dns").put("settings", new JSONObject());
            outbounds.put(dnsOutbound);
        }
        if (blockIpv6) outbounds.put(new JSONObject().put("tag", "paloyan-ipv6-block")
                .put("protocol", "blackhole").put("settings", new JSONObject()));

        // These rules come before the source rules: queries from the built-in resolver go out
        // through the egress, port-53 traffic from the tun goes to the DNS outbound, and with
        // blockIpv6 all IPv6 destinations go to the blackhole.
        JSONArray rules = new JSONArray();
        rules.put(new JSONObject().put("type", "field")
                .put("inboundTag", new JSONArray().put("paloyan-dns-query"))
                .put("outboundTag", egressTag));
        rules.put(new JSONObject().put("type", "field")
                .put("inboundTag", new JSONArray().put("paloyan-tun"))
                .put("port", "53").put("network", "tcp,udp")
                .put("outboundTag", dnsOutbound.getString("tag")));
        if (blockIpv6) rules.put(new JSONObject().put("type", "field")
                .put("inboundTag", new JSONArray().put("paloyan-tun"))
                .put("ip", new JSONArray().put("::/0"))
                .put("outboundTag", "paloyan-ipv6-block"));
        // Other routing settings from the source are kept; only its rules list is replaced by the
        // combined one.
        JSONObject routing = root.optJSONObject("routing");
        if (routing == null) routing = new JSONObject();
        JSONArray sourceRules = routing.optJSONArray("rules");
        if (sourceRules != null)
            for (int index = 0; index < sourceRules.length(); index++) rules.put(sourceRules.get(index));
        routing.put("rules", rules);

        JSONObject tun = new JSONObject().put("tag", "paloyan-tun")
                .put("protocol", "tun").put("settings", new JSONObject()
                        .put("name", "paloyan-tun").put("mtu", 1400));
        // Sniffing with routeOnly uses the detected HTTP, TLS or QUIC host for routing decisions
        // only.
        tun.put("sniffing", new JSONObject().put("enabled", true)
                .put("destOverride", new JSONArray().put("http").put("tls").put("quic"))
                .put("routeOnly", true));
        // The descriptor is written as a string under env so the core can open the tun from it.
        root.put("env", new JSONObject().put("xray.tun.fd", String.valueOf(tunFd)));
        root.put("log", new JSONObject().put("loglevel", "none"));
        root.put("outbounds", outbounds);
        root.put("routing", routing);
        // This tag matches the first routing rule, so the resolver's own DoH queries leave through
        // the egress; only IPv4 answers are requested.
        root.put("dns", new JSONObject().put("tag", "paloyan-dns-query")
                .put("queryStrategy", "UseIPv4").put("enableParallelQuery", true)
                .put("servers", new JSONArray()
                        .put(new JSONObject().put("address", "https://1.1.1.1/dns-query")
                                .put("timeoutMs", 2500))
                        .put(new JSONObject().put("address", "https://8.8.8.8/dns-query")
                                .put("timeoutMs", 2500))));
        root.put("inbounds", new JSONArray().put(tun));
        return root.toString();
    }

    /**
     * Throws IllegalStateException when expires_at is missing, blank, unparseable as an offset
     * date-time, or not later than now; an expiry equal to now counts as expired.
     */
    static void requireActive(JSONObject response) {
        try {
            String date = response.optString("expires_at");
            if (date.isBlank() || !OffsetDateTime.parse(date).toInstant().isAfter(Instant.now()))
                throw new Exception();
        } catch (Exception error) {
            throw new IllegalStateException("Срок подписки VLESS истёк. Обновите список доступов");
        }
    }
}
