/*
 * Runs an AmneziaWG tunnel as a foreground VPN service that is driven by CONNECT and DISCONNECT
 * intents. Start, the periodic monitor, stop, revoke handling and teardown are all posted to one
 * single-thread executor, so the fields tunnel, handle, poll and since are shared without locks.
 * start turns the stored configuration text into Builder calls and a key=value settings string,
 * establishes the interface, hands its descriptor to the engine and schedules monitor. Every state
 * change is published through TunnelState, and the notification with id 3 is reposted when the
 * phase or message changes.
 */
package com.torsatec.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.amnezia.awg.GoBackend;

/**
 * The AmneziaWG tunnel, built like VlessVpnService: start, monitor and stop run on one worker
 * thread. The configuration MainActivity kept in the vault under "configuration" sets the
 * interface and the routes; the engine gets the tunnel's descriptor and the settings in its
 * key=value form, and its status feeds the published state.
 */
public final class AwgVpnService extends VpnService {
    static final String CONNECT = "com.torsatec.AWG_CONNECT";
    static final String DISCONNECT = "com.torsatec.AWG_DISCONNECT";
    /**
     * This thread runs every task that reads or writes tunnel, handle, poll and since, so those
     * fields are never touched concurrently.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private PaloyanApp app;
    private ParcelFileDescriptor tunnel;
    private ScheduledFuture<?> poll;
    /**
     * The engine handle from awgTurnOn. A negative value means no engine is running, and both
     * monitor and close check for it before calling GoBackend.
     */
    private int handle = -1;
    /**
     * The elapsedRealtime of the first handshake seen, or 0 before that. Every snapshot carries
     * it, and close resets it.
     */
    private long since;

    @Override
    public void onCreate() {
        super.onCreate();
        app = (PaloyanApp) getApplication();
        // The "vpn" channel must exist before notification() builds on it.
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel("vpn", "VPN-соединение", NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * Builds the ongoing notification. Tapping it opens MainActivity, and its action sends
     * DISCONNECT back to this service.
     */
    private Notification notification(String message) {
        return new Notification.Builder(this, "vpn")
            .setSmallIcon(R.drawable.ic_vpn)
            .setContentTitle("TorsaTec · AmneziaWG")
            .setContentText(message)
            .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .addAction(new Notification.Action.Builder(null, "Отключить", PendingIntent.getService(this, 3,
                new Intent(this, AwgVpnService.class).setAction(DISCONNECT), PendingIntent.FLAG_IMMUTABLE)).build())
            .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A DISCONNECT intent stops the tunnel without an error, which publishes DISCONNECTED.
        // START_NOT_STICKY keeps the system from restarting the service for it.
        if (intent != null && DISCONNECT.equals(intent.getAction())) {
            worker.execute(() -> stop(null));
            return START_NOT_STICKY;
        }
        // The connect path comes from startForegroundService, so startForeground runs at once,
        // before the slow start. From Android 14 a foreground service type must be given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(3, notification("Подключение…"),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        else startForeground(3, notification("Подключение…"));
        worker.execute(() -> {
            // A repeated CONNECT while a tunnel is up does nothing. tunnel is set only once
            // establish succeeds.
            if (tunnel != null) return;
            // LinkageError is caught as well, so a failure to link the native engine ends in the
            // ERROR state rather than an uncaught throw.
            try { start(); } catch (Exception | LinkageError failure) {
                // stop also releases whatever start had acquired before it failed.
                stop(failure.getMessage() == null ? "Не удалось запустить AmneziaWG" : failure.getMessage());
            }
        });
        // With START_STICKY a restarted service gets a null intent. That intent skips the
        // DISCONNECT check and connects again from the stored configuration.
        return START_STICKY;
    }

    private void start() throws Exception {
        // prepare returns an intent while the user has not yet granted VPN consent. The service
        // cannot ask for consent itself, so it fails here.
        if (prepare(this) != null) throw new IllegalStateException("Разрешите VPN-подключение в приложении");
        String configuration = app.vault.get("configuration");
        if (configuration.isBlank()) throw new IllegalStateException("Выберите сервер AmneziaWG заново");
        publish(TunnelState.Phase.CONNECTING, "Запускаем AmneziaWG", 0, 0, 0);
        Builder builder = new Builder().setSession("TorsaTec · AmneziaWG")
            .setConfigureIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
        StringBuilder settings = new StringBuilder();
        List<String> allowed = new ArrayList<>();
        // True inside a [Peer] section. Any other header, [Interface] included, sets it back to
        // false.
        boolean peer = false;
        for (String raw : configuration.split("\n")) {
            String line = raw.trim();
            // Headers are matched without regard to case. Headers, comment lines and lines without
            // '=' are then skipped.
            if (line.startsWith("[")) peer = line.equalsIgnoreCase("[Peer]");
            if (line.startsWith("[") || line.startsWith("#") || !line.contains("=")) continue;
            // The key is cut at the first '=', so the value keeps any later '=' characters. For
            // example, "PrivateKey = abc=" gives key "privatekey" and value "abc=".
            String key = line.substring(0, line.indexOf('=')).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(line.indexOf('=') + 1).trim();
            if (!peer) switch (key) {
                // Keys arrive as base64 and go to the engine as hex.
                case "privatekey" -> settings.append("private_key=").append(hex(value)).append('\n');
                case "listenport" -> settings.append("listen_port=").append(value).append('\n');
                // Each comma-separated address becomes an interface address. network() supplies
                // /32 or /128 when the prefix is absent.
                case "address" -> { for (String address : value.split(",")) { String[] parts = network(address); builder.addAddress(parts[0], Integer.parseInt(parts[1])); } }
                case "dns" -> { for (String server : value.split(",")) builder.addDnsServer(server.trim()); }
                case "mtu" -> builder.setMtu(Integer.parseInt(value));
                // These keys are passed through unchanged under their lowercased names.
                case "jc", "jmin", "jmax", "s1", "s2", "h1", "h2", "h3", "h4" -> settings.append(key).append('=').append(value).append('\n');
                default -> { }
            } else switch (key) {
                case "publickey" -> settings.append("public_key=").append(hex(value)).append('\n');
                case "presharedkey" -> settings.append("preshared_key=").append(hex(value)).append('\n');
                case "endpoint" -> {
                    // The engine takes an address, so a host name is looked up here.
                    int colon = value.lastIndexOf(':');
                    settings.append("endpoint=").append(InetAddress.getByName(value.substring(0, colon).replaceAll("[\\[\\]]", "")).getHostAddress())
                        .append(value.substring(colon)).append('\n');
                }
                // The configuration key is renamed to the engine's name for the same setting.
                case "persistentkeepalive" -> settings.append("persistent_keepalive_interval=").append(value).append('\n');
                // Each network goes to the engine as allowed_ip and is also kept in allowed for
                // routing when split tunnelling is off.
                case "allowedips" -> {
                    for (String network : value.split(",")) {
                        settings.append("allowed_ip=").append(network.trim()).append('\n');
                        allowed.add(network.trim());
                    }
                }
                default -> { }
            }
        }
        // Split tunnelling sets the IPv4 routes as VlessVpnService does; otherwise AllowedIPs do.
        if (app.settings.getBoolean("split_enabled", false)) {
            for (Routing.Cidr route : Routing.routes(Routing.resolve(app.settings.getString("split_entries", ""), InetAddress::getAllByName),
                    "bypass".equals(app.settings.getString("split_mode", "only"))))
                builder.addRoute(route.toString().split("/")[0], route.prefix());
            // Routing yields only IPv4 routes, so "::/0" sends all IPv6 traffic into the tunnel
            // whatever the entries are.
            builder.addRoute("::", 0);
        } else for (String network : allowed) { String[] parts = network(network); builder.addRoute(parts[0], Integer.parseInt(parts[1])); }
        // establish returns null when the VPN permission is no longer held.
        tunnel = builder.establish();
        if (tunnel == null) throw new IllegalStateException("Разрешение VPN отозвано");
        // The engine takes the interface name, the tunnel descriptor and the settings built above.
        handle = GoBackend.awgTurnOn("awg0", tunnel.getFd(), settings.toString());
        if (handle < 0) throw new IllegalStateException("AmneziaWG не принял настройки");
        // The engine's own sockets bypass the tunnel.
        protect(GoBackend.awgGetSocketV4(handle));
        protect(GoBackend.awgGetSocketV6(handle));
        // The first poll runs after 1 s, and each later one 3 s after the previous one finished.
        poll = worker.scheduleWithFixedDelay(this::monitor, 1, 3, TimeUnit.SECONDS);
    }

    /** An address without a prefix is a single host. */
    private static String[] network(String text) {
        String[] parts = text.trim().split("/", 2);
        return parts.length == 2 ? parts : new String[] {parts[0], parts[0].contains(":") ? "128" : "32"};
    }

    /**
     * Each decoded byte becomes two lowercase hex digits, so a 32-byte key gives 64 characters.
     * Invalid base64 throws, and start fails with that message.
     */
    private static String hex(String base64) {
        StringBuilder hex = new StringBuilder();
        // Masking with 255 keeps negative bytes from sign-extending. Without it, byte 0xAB would
        // not print as "ab".
        for (byte value : Base64.getDecoder().decode(base64)) hex.append(String.format(Locale.ROOT, "%02x", value & 255));
        return hex.toString();
    }

    /** Connected once the engine has seen a handshake; the timer starts then. */
    private void monitor() {
        // Does nothing once close has released the engine.
        if (handle < 0) return;
        // Entries 0, 1 and 2 of the parsed engine status are passed on as received, sent and
        // handshake.
        long[] statistics = TunnelState.statistics(GoBackend.awgGetConfig(handle));
        // since is set only at the first handshake and stays until close.
        if (statistics[2] > 0 && since == 0) since = SystemClock.elapsedRealtime();
        if (statistics[2] > 0) publish(TunnelState.Phase.CONNECTED, "Соединение защищено", statistics[0], statistics[1], statistics[2]);
        else publish(TunnelState.Phase.CONNECTING, "Ожидаем ответ сервера", statistics[0], statistics[1], 0);
    }

    private void publish(TunnelState.Phase phase, String message, long received, long sent, long handshake) {
        // The previous snapshot is read before publishing so that phase and message can be
        // compared.
        TunnelState.Snapshot previous = TunnelState.value;
        TunnelState.publish(this, new TunnelState.Snapshot(phase, message, since, received, sent, handshake,
            isAlwaysOn(), isLockdownEnabled()), "awg");
        // The 3-second updates with new byte counts do not repost the notification unless the
        // phase or message changed.
        if (previous.phase() != phase || !previous.message().equals(message))
            getSystemService(NotificationManager.class).notify(3, notification(message));
    }

    private void close() {
        if (poll != null) { poll.cancel(false); poll = null; }
        // The engine is turned off before its descriptor is closed.
        if (handle >= 0) { GoBackend.awgTurnOff(handle); handle = -1; }
        // A close failure is ignored. tunnel is cleared either way so that a later CONNECT can
        // start again.
        if (tunnel != null) { try { tunnel.close(); } catch (IOException ignored) {} tunnel = null; }
        since = 0;
    }

    /**
     * A null error means a deliberate disconnect (DISCONNECTED). Any other value is shown as an
     * ERROR message.
     */
    private void stop(String error) {
        close();
        publish(error == null ? TunnelState.Phase.DISCONNECTED : TunnelState.Phase.ERROR,
            error == null ? "Соединение не защищено" : error, 0, 0, 0);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onRevoke() { worker.execute(() -> stop("Разрешение VPN отозвано системой")); }

    @Override
    public void onDestroy() {
        // Teardown is queued behind any pending tasks. It publishes DISCONNECTED only if the
        // current state is an active "awg" one, so state published for another protocol stays as
        // it is.
        worker.execute(() -> {
            close();
            if (TunnelState.value.active() && "awg".equals(TunnelState.protocol)) TunnelState.publish(this,
                new TunnelState.Snapshot(TunnelState.Phase.DISCONNECTED, "VPN остановлен", 0, 0, 0, 0, false, false), "awg");
        });
        // shutdown accepts no new tasks but still runs those already queued, including the
        // teardown just posted.
        worker.shutdown();
        super.onDestroy();
    }
}
