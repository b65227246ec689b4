/*
 * Stand-in for org.amnezia.awg.GoBackend, the binding of the AmneziaWG Go library, whose native part
 * can't be had here. It reads the settings in the engine's key=value form and refuses what it can't
 * read; each peer with an endpoint is sent a handshake datagram naming the peer's public key, which
 * the backend stand-in answers. Its status gives the bytes sent and received and the last
 * handshake. It carries no tunnel traffic.
 */
package org.amnezia.awg;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoBackend {
    private static final Map<Integer, Device> devices = new HashMap<>();
    private static int next = 1;

    private static final class Peer {
        final List<String> lines = new ArrayList<>();
        InetSocketAddress endpoint;
        long rx, tx, handshake;
    }

    private static final class Device {
        final DatagramSocket socket = new DatagramSocket();
        final List<String> lines = new ArrayList<>();
        final List<Peer> peers = new ArrayList<>();

        Device(String settings) throws Exception {
            boolean key = false;
            for (String line : settings.split("\n")) {
                if (line.isBlank()) continue;
                String[] pair = line.split("=", 2);
                String name = pair[0], value = pair.length == 2 ? pair[1] : "";
                Peer peer = peers.isEmpty() ? null : peers.get(peers.size() - 1);
                switch (name) {
                    case "private_key" -> key = hex(value);
                    case "public_key" -> { if (!hex(value)) throw new IllegalArgumentException(line); peers.add(peer = new Peer()); }
                    case "preshared_key" -> { if (peer == null || !hex(value)) throw new IllegalArgumentException(line); }
                    case "endpoint" -> {
                        int colon = value.lastIndexOf(':');
                        if (peer == null || colon < 0) throw new IllegalArgumentException(line);
                        peer.endpoint = new InetSocketAddress(value.substring(0, colon), Integer.parseInt(value.substring(colon + 1)));
                    }
                    case "allowed_ip" -> { if (peer == null || !value.matches("[0-9a-fA-F.:]+/[0-9]{1,3}")) throw new IllegalArgumentException(line); }
                    case "listen_port", "persistent_keepalive_interval", "jc", "jmin", "jmax", "s1", "s2", "h1", "h2", "h3", "h4" -> Long.parseLong(value);
                    default -> throw new IllegalArgumentException(line);
                }
                (peer == null ? lines : peer.lines).add(line);
            }
            if (!key) throw new IllegalArgumentException("private_key");
        }
    }

    private static boolean hex(String value) { return value.matches("[0-9a-f]{64}"); }

    /** Returns the device's handle, or -1 when the settings can't be read. */
    public static synchronized int awgTurnOn(String ifName, int tunFd, String settings) {
        Device device;
        try { device = new Device(settings); } catch (Exception refused) { return -1; }
        Thread receiver = new Thread(() -> receive(device), ifName);
        receiver.setDaemon(true);
        receiver.start();
        for (Peer peer : device.peers) {
            if (peer.endpoint == null) continue;
            byte[] initiation = peer.lines.get(0).substring("public_key=".length()).getBytes(StandardCharsets.US_ASCII);
            try {
                device.socket.send(new DatagramPacket(initiation, initiation.length, peer.endpoint));
                synchronized (GoBackend.class) { peer.tx += initiation.length; }
            } catch (Exception unreachable) { /* the handshake stays unseen */ }
        }
        devices.put(next, device);
        return next++;
    }

    private static void receive(Device device) {
        byte[] buffer = new byte[2048];
        while (!device.socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                device.socket.receive(packet);
                synchronized (GoBackend.class) {
                    for (Peer peer : device.peers) if (packet.getSocketAddress().equals(peer.endpoint)) {
                        peer.rx += packet.getLength();
                        peer.handshake = System.currentTimeMillis() / 1000;
                    }
                }
            } catch (Exception closed) { /* ends with the socket */ }
        }
    }

    /** The settings as read, each peer followed by its counters; null for an unknown handle. */
    public static synchronized String awgGetConfig(int handle) {
        Device device = devices.get(handle);
        if (device == null) return null;
        StringBuilder status = new StringBuilder();
        for (String line : device.lines) status.append(line).append('\n');
        status.append("listen_port=").append(device.socket.getLocalPort()).append('\n');
        for (Peer peer : device.peers) {
            for (String line : peer.lines) status.append(line).append('\n');
            status.append("rx_bytes=").append(peer.rx).append("\ntx_bytes=").append(peer.tx)
                    .append("\nlast_handshake_time_sec=").append(peer.handshake).append("\nlast_handshake_time_nsec=0\n");
        }
        return status.toString();
    }

    public static synchronized void awgTurnOff(int handle) {
        Device device = devices.remove(handle);
        if (device != null) device.socket.close();
    }

    /** The descriptor of the device's UDP socket, found through /proc, or -1. */
    public static synchronized int awgGetSocketV4(int handle) {
        Device device = devices.get(handle);
        if (device == null) return -1;
        try {
            String port = String.format(":%04X", device.socket.getLocalPort()), inode = null;
            for (String line : Files.readAllLines(Path.of("/proc/self/net/udp"))) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length > 9 && fields[1].endsWith(port)) inode = fields[9];
            }
            for (File descriptor : new File("/proc/self/fd").listFiles())
                if (Files.readSymbolicLink(descriptor.toPath()).toString().equals("socket:[" + inode + "]"))
                    return Integer.parseInt(descriptor.getName());
        } catch (Exception unreadable) { /* no descriptor to give */ }
        return -1;
    }

    /** The stand-in opens no IPv6 socket. */
    public static int awgGetSocketV6(int handle) { return -1; }
}
