/*
 * Keeps one process-wide record of the tunnel's phase, status message, traffic counters and active
 * protocol, and mirrors it to a JSON file in the no-backup directory. publish replaces the
 * in-memory fields and then writes the file through a synced temporary file and a move. refresh
 * reads the file back only when its modification time differs from the one last written or read,
 * so repeated calls cost little. Both methods lock the class, so a read never interleaves with a
 * write, and any failure leaves the current values in place. statistics turns key=value counter
 * text into the numbers a Snapshot carries.
 */
package com.torsatec.android;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

final class TunnelState {
    /**
     * Default shown until publish or refresh supplies a value; the fallbacks in refresh use the
     * same message.
     */
    static volatile Snapshot value = new Snapshot(Phase.DISCONNECTED,
            "Соединение не защищено", 0, 0, 0, 0, false, false);
    static volatile String protocol = "awg";
    /**
     * Modification time of the file as last written or parsed; starting at 0 lets the first
     * refresh read an existing file.
     */
    private static volatile long loadedStamp = 0;

    static synchronized void publish(Context context, Snapshot snapshot, String activeProtocol) {
        // Memory is updated before the file, so readers see the new state even if the write below
        // fails.
        value = snapshot;
        protocol = activeProtocol;
        try {
            JSONObject state = new JSONObject()
                    .put("phase", snapshot.phase().name()).put("message", snapshot.message())
                    .put("since", snapshot.since()).put("rx", snapshot.rx()).put("tx", snapshot.tx())
                    .put("handshake", snapshot.handshake()).put("always_on", snapshot.alwaysOn())
                    .put("lockdown", snapshot.lockdown()).put("protocol", activeProtocol)
                    .put("written", System.currentTimeMillis());
            File target = new File(context.getNoBackupFilesDir(), "tunnel-state.json");
            File temporary = new File(context.getNoBackupFilesDir(), "tunnel-state.json.new");
            try (var output = new FileOutputStream(temporary)) {
                output.write(state.toString().getBytes(StandardCharsets.UTF_8));
                // Flushes the bytes to disk before the rename, so the renamed file is never empty
                // or partial after a crash.
                output.getFD().sync();
            }
            try {
                // Replacing by a move means a reader sees either the old file or the new one,
                // never a half-written one; a plain replacing move is used where atomic moves are
                // unsupported.
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Records our own write so the next refresh does not parse the file again.
            loadedStamp = target.lastModified();
        } catch (Exception ignored) {
        }
    }

    static synchronized void refresh(Context context) {
        try {
            File state = new File(context.getNoBackupFilesDir(), "tunnel-state.json");
            if (!state.isFile() || state.lastModified() == loadedStamp) return;
            JSONObject json = new JSONObject(new String(
                    Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8));
            // Phase.valueOf throws on a missing or unknown phase; the catch then keeps the old
            // value and stamp, so the next call tries again.
            value = new Snapshot(Phase.valueOf(json.getString("phase")),
                    json.optString("message", "Соединение не защищено"), json.optLong("since"),
                    json.optLong("rx"), json.optLong("tx"), json.optLong("handshake"),
                    json.optBoolean("always_on"), json.optBoolean("lockdown"));
            protocol = json.optString("protocol", "awg");
            loadedStamp = state.lastModified();
        } catch (Exception ignored) {
        }
    }

    /**
     * Sums rx_bytes and tx_bytes over all lines and keeps the latest handshake in milliseconds;
     * lines without '=' or with a non-numeric value are skipped. Example:
     * "rx_bytes=100\nrx_bytes=50\nlast_handshake_time_sec=12" gives {150, 0, 12000}. Null input
     * gives all zeros.
     */
    static long[] statistics(String configuration) {
        long rx = 0, tx = 0, handshake = 0;
        if (configuration == null) return new long[]{0, 0, 0};
        for (String line : configuration.split("\n")) {
            String[] parts = line.split("=", 2);
            if (parts.length != 2) continue;
            try {
                long number = Long.parseLong(parts[1]);
                if (parts[0].equals("rx_bytes")) rx += number;
                else if (parts[0].equals("tx_bytes")) tx += number;
                else if (parts[0].equals("last_handshake_time_sec"))
                    handshake = Math.max(handshake, number * 1000);
            } catch (NumberFormatException ignored) {
            }
        }
        return new long[]{rx, tx, handshake};
    }

    enum Phase { DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING, ERROR }

    record Snapshot(Phase phase, String message, long since, long rx, long tx,
                    long handshake, boolean alwaysOn, boolean lockdown) {
        /**
         * DISCONNECTED and ERROR count as inactive; the other three phases do not.
         */
        boolean active() {
            return phase == Phase.CONNECTING || phase == Phase.CONNECTED
                    || phase == Phase.RECONNECTING;
        }
    }
}
