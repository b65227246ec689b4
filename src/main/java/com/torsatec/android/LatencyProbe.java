/*
 * Measures round-trip latency in milliseconds from the device's non-VPN network to a server's IPv4
 * address, either by timing TCP connects or by sending one ICMP echo. plan turns the server JSON
 * into a target, physical picks the network through NetworkSelection.choose, and measure joins
 * concurrent callers on one in-flight FutureTask per key and caches results for 30 seconds.
 * perform and icmp do the socket work and report failure as -1. The class monitor guards cache,
 * pending and generation; invalidate bumps generation so probes already running when it is called
 * are neither cached nor returned.
 */
package com.torsatec.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

final class LatencyProbe {
    /**
     * Keyed by network string plus "|" plus Plan.key; Entry.time is elapsedRealtime, and an entry
     * counts as fresh for 30000 ms.
     */
    private static final Map<String, Entry> cache = new HashMap<>();
    /**
     * Holds probes still running: the caller that created a task runs it, and any other caller
     * with the same key blocks on its get.
     */
    private static final Map<String, FutureTask<Long>> pending = new HashMap<>();
    private static int generation;

    /**
     * Called under the class lock, so a measure call that captured the old generation will see the
     * change and return -1.
     */
    synchronized static void invalidate() {
        generation++;
        cache.clear();
        pending.clear();
    }

    private record Entry(long value, long time) {}

    static String ipv4(String host) {
        if (host == null || !host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return "";
        String[] parts = host.split("\\.");
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            int octet;
            try {
                octet = Integer.parseInt(part);
            } catch (NumberFormatException error) {
                return "";
            }
            if (octet > 255) return "";
            if (result.length() > 0) result.append('.');
            result.append(octet);
        }
        return result.toString();
    }

    record Plan(String ip, int port, boolean tcp) {
        String key() { return (tcp ? "tcp:" : "icmp:") + ip + ":" + port; }
    }

    /**
     * Returns null when the IP is invalid or a TCP plan has no usable port. Non-vless servers get
     * ICMP unless latency_probe.protocol is "tcp"; a TCP port comes from server_port for vless,
     * and otherwise only when protocol is "amneziawg" and the probe host normalizes to the same
     * IP.
     */
    static Plan plan(JSONObject server) {
        String ip = ipv4(ServerPresentation.value(server, "server_ip"));
        if (ip.isEmpty()) return null;
        JSONObject probe = server.optJSONObject("latency_probe");
        boolean vless = VlessProfile.isVless(server);
        if (!vless && (probe == null || !"tcp".equals(ServerPresentation.value(probe, "protocol")))) {
            return new Plan(ip, 0, false);
        }
        // Nested ternary: vless ? server_port : (amneziawg-and-matching-host ? probe port : null).
        Object rawPort = vless ? server.opt("server_port")
                : "amneziawg".equals(ServerPresentation.value(server, "protocol"))
                && probe != null
                && ip.equals(ipv4(ServerPresentation.value(probe, "host")))
                ? probe.opt("port") : null;
        if (!(rawPort instanceof String) && !(rawPort instanceof Number)) return null;
        String text = String.valueOf(rawPort);
        // Digits only, so a Number such as 443.0 (text "443.0") or -1 is rejected here.
        if (!text.matches("[0-9]+")) return null;
        try {
            // A digit string too long for int throws and yields null instead of a plan.
            int port = Integer.parseInt(text);
            return port >= 1 && port <= 65535 ? new Plan(ip, port, true) : null;
        } catch (NumberFormatException error) {
            return null;
        }
    }

    /**
     * Negative samples are failures and are dropped before sorting. Example: {60, -1, 40} gives
     * {40, 60}, and the even count averages (40 + 60) / 2 = 50; with no valid samples the result
     * is -1.
     */
    static long median(long... samples) {
        long[] valid = Arrays.stream(samples).filter(sample -> sample >= 0)
                .sorted().toArray();
        if (valid.length == 0) return -1;
        int middle = valid.length / 2;
        return valid.length % 2 == 1 ? valid[middle] : (valid[middle - 1] + valid[middle]) / 2;
    }

    /**
     * Only networks with INTERNET and NOT_VPN qualify; returns null when there is no
     * ConnectivityManager or no candidate.
     */
    static Network physical(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager == null) return null;
        Network active = manager.getActiveNetwork();
        List<NetworkSelection.Candidate<Network>> candidates = new ArrayList<>();
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities == null
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                continue;
            }
            candidates.add(new NetworkSelection.Candidate<>(network,
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                    network.equals(active),
                    !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)));
        }
        // The fallback is null, so ties between candidates keep the first one listed.
        return NetworkSelection.choose(candidates, null);
    }

    static long measure(Context context, JSONObject server, boolean refresh) {
        Plan plan = plan(server);
        Network network = physical(context);
        // The network is resolved before the check, so it is looked up even when the plan is null.
        if (plan == null || network == null) return -1;
        String key = network + "|" + plan.key();
        int cacheGeneration;
        FutureTask<Long> task;
        boolean owner;
        // Concurrent callers for the same key share one in-flight probe.
        synchronized (LatencyProbe.class) {
            cacheGeneration = generation;
            Entry cached = cache.get(key);
            // refresh skips this cache hit but still joins a probe another caller has already
            // started.
            if (!refresh && cached != null && SystemClock.elapsedRealtime() - cached.time < 30000) {
                return cached.value;
            }
            task = pending.get(key);
            owner = task == null;
            if (owner) {
                task = new FutureTask<>(() -> perform(network, plan));
                pending.put(key, task);
            }
        }
        // The owner runs the probe on its own thread outside the lock, so other callers can still
        // reach the map and wait on get.
        if (owner) task.run();
        long value = -1;
        boolean cancelled = false;
        try {
            value = task.get();
        } catch (InterruptedException ignored) {
            cancelled = true;
            // Restores the interrupt flag that get cleared, so the caller still sees it.
            Thread.currentThread().interrupt();
        } catch (ExecutionException ignored) {
            value = -1;
        }
        synchronized (LatencyProbe.class) {
            // The identity check leaves alone a newer task stored under the same key after
            // invalidate cleared the map.
            if (owner && pending.get(key) == task) pending.remove(key);
            // Drops the result if this thread was interrupted, invalidate ran meanwhile, or the
            // physical network changed while probing.
            if (cancelled || cacheGeneration != generation
                    || !network.equals(physical(context))) return -1;
            // Failures (-1) are cached too, so an unreachable server is not probed again for 30 s
            // unless refresh is set.
            if (owner) cache.put(key, new Entry(value, SystemClock.elapsedRealtime()));
        }
        return value;
    }

    /**
     * TCP mode makes three connects with a 1500 ms timeout and 100 ms pauses, so a full failure
     * takes about 4.7 s, and returns their median.
     */
    static long perform(Network network, Plan plan) {
        if (!plan.tcp()) return icmp(network, plan.ip());
        long[] samples = new long[3];
        Arrays.fill(samples, -1);
        for (int index = 0; index < samples.length; index++) {
            if (Thread.currentThread().isInterrupted()) return -1;
            try (Socket socket = network.getSocketFactory().createSocket()) {
                long started = SystemClock.elapsedRealtime();
                socket.connect(new InetSocketAddress(plan.ip(), plan.port()), 1500);
                // Clamped to at least 1 so a sub-millisecond connect still counts as success
                // instead of 0.
                samples[index] = Math.max(1,
                        SystemClock.elapsedRealtime() - started);
            } catch (Exception error) {
                samples[index] = -1;
            }
            if (index < samples.length - 1) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                    return -1;
                }
            }
        }
        return median(samples);
    }

    private static long icmp(Network network, String ip) {
        FileDescriptor socket = null;
        try {
            socket = Os.socket(OsConstants.AF_INET,
                    OsConstants.SOCK_DGRAM, OsConstants.IPPROTO_ICMP);
            // Binding sends the probe over the chosen physical network, not through a VPN.
            network.bindSocket(socket);
            Os.connect(socket, InetAddress.getByName(ip), 0);
            // Echo request: type 8, identifier in bytes 6-7, timestamp payload in bytes 8-15. The
            // kernel sets the identifier to the socket's local port, so the reply echoes that.
            int identifier = ((InetSocketAddress) Os.getsockname(socket)).getPort();
            byte[] request = new byte[16];
            request[0] = 8;
            request[6] = (byte) (identifier >>> 8);
            request[7] = (byte) identifier;
            // The little-endian timestamp makes the payload distinct, so a reply to another
            // request fails the byte comparison below.
            long timestamp = SystemClock.elapsedRealtimeNanos();
            for (int index = 0; index < 8; index++) {
                request[8 + index] = (byte) (timestamp >>> (8 * index));
            }
            long started = SystemClock.elapsedRealtime();
            Os.write(socket, request, 0, request.length);
            StructPollfd poll = new StructPollfd();
            poll.fd = socket;
            poll.events = (short) OsConstants.POLLIN;
            StructPollfd[] polls = {poll};
            // Waits at most 850 ms for one reply; timeout, error or any readiness other than
            // POLLIN gives -1.
            if (Os.poll(polls, 850) <= 0
                    || (poll.revents & OsConstants.POLLIN) == 0) return -1;
            byte[] reply = new byte[128];
            int count = Os.read(socket, reply, 0, reply.length);
            // Accepts only an echo reply (type 0, code 0) at least 16 bytes long whose identifier
            // and payload match the request.
            if (count < request.length || reply[0] != 0
                    || reply[1] != 0
                    || reply[6] != request[6]
                    || reply[7] != request[7]) {
                return -1;
            }
            for (int index = 8; index < request.length; index++) {
                if (reply[index] != request[index]) return -1;
            }
            return Math.max(0, SystemClock.elapsedRealtime() - started);
        } catch (Exception error) {
            return -1;
        } finally {
            if (socket != null) {
                try {
                    Os.close(socket);
                } catch (Exception ignored) {
                }
            }
        }
    }
}
