/*
 * Android VPN service that builds a TUN interface, hands its descriptor to the Xray core through
 * VlessProfile, then watches the link until stopped. onStartCommand, onRevoke, onDestroy and the
 * network callbacks only queue tasks on the single worker thread, so tunnel, poll, callback and
 * confirmed are changed only from that thread. stopping is set at once on the calling thread so
 * queued or periodic work bails out early. startTunnel moves startupStage forward before each
 * step, so a failure names the stage it hit. monitor then runs every few seconds to reselect the
 * physical network, check the core, probe reachability and publish TunnelState.
 */
package com.torsatec.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import renreNo.RenreNo;

public final class VlessVpnService extends VpnService {
    /**
     * Any action other than DISCONNECT starts the tunnel; RECONNECT also tears down the current
     * one first.
     */
    static final String CONNECT = "com.torsatec.VLESS_CONNECT";
    static final String RECONNECT = "com.torsatec.VLESS_RECONNECT";
    static final String DISCONNECT = "com.torsatec.VLESS_DISCONNECT";
    /**
     * These extras override the saved settings for a single start.
     */
    static final String EXTRA_SPLIT = "split";
    static final String EXTRA_BYPASS = "bypass";
    static final String EXTRA_ENTRIES = "entries";
    static final String EXTRA_NAME = "name";
    /**
     * Serialises all tunnel work. After the shutdown in onDestroy, changed() drops events instead
     * of queueing them.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set synchronously so startTunnel, monitor and changed stop early, before the queued stop
     * task even runs.
     */
    private final AtomicBoolean stopping = new AtomicBoolean();
    private PaloyanApp app;
    private ConnectivityManager cm;
    private ParcelFileDescriptor tunnel;
    private ConnectivityManager.NetworkCallback callback;
    private ScheduledFuture<?> poll;
    /**
     * Volatile because protectCoreSocket, registered with the core, reads it as well as the
     * worker.
     */
    private volatile Network underlying;
    private boolean split;
    private boolean bypass;
    private String entries = "";
    private String name = "TorsaTec · VLESS";
    /**
     * Times in elapsedRealtime milliseconds. confirmed stays 0 until the first successful probe.
     */
    private long started;
    private long confirmed;
    /**
     * Snapshots of this app's UID byte counters, so reported traffic counts from the current
     * tunnel start.
     */
    private long baseRx;
    private long baseTx;
    private VlessStartupError.Stage startupStage = VlessStartupError.Stage.PREPARE;

    @Override
    public void onCreate() {
        super.onCreate();
        app = (PaloyanApp) getApplication();
        cm = getSystemService(ConnectivityManager.class);
        // The channel must exist before foreground() posts the first notification to it.
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel("vpn", "VPN-соединение", NotificationManager.IMPORTANCE_LOW));
    }

    private Notification notification(String message) {
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, "vpn")
            .setSmallIcon(R.drawable.ic_vpn)
            .setContentTitle(name)
            .setContentText(message)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE);
        // Under always-on the disconnect button is omitted; onStartCommand ignores DISCONNECT in
        // that state anyway.
        if (!isAlwaysOn()) {
            // Request code 2 keeps this service intent apart from the activity intent that uses
            // code 0.
            builder.addAction(new Notification.Action.Builder(null, "Отключить",
                    PendingIntent.getService(this, 2,
                            new Intent(this, VlessVpnService.class).setAction(DISCONNECT),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .build());
        }
        return builder.build();
    }

    private void foreground() {
        String first = "Подключение…";
        // Android 14 and later need a foreground service type here. Id 2 is reused by update(), so
        // later texts replace this notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(2, notification(first),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        else startForeground(2, notification(first));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop is queued rather than run inline, so it runs after any start already in
        // progress on the worker.
        if (intent != null && DISCONNECT.equals(intent.getAction())) {
            if (!isAlwaysOn()) {
                stopping.set(true);
                worker.execute(() -> stop(null));
            }
            return START_NOT_STICKY;
        }
        foreground();
        // Clearing the flag lets a new start proceed after an earlier DISCONNECT or revoke.
        stopping.set(false);
        if (intent != null) {
            // Each value falls back to saved settings when its extra is absent. A null intent,
            // from a sticky restart, keeps the current field values.
            split = intent.getBooleanExtra(EXTRA_SPLIT,
                app.settings.getBoolean("split_enabled", false));
            bypass = intent.getBooleanExtra(EXTRA_BYPASS,
                "bypass".equals(app.settings.getString("split_mode", "only")));
            // Only a missing extra falls back; an empty string is kept as given.
            entries = intent.getStringExtra(EXTRA_ENTRIES);
            if (entries == null) entries = app.settings.getString("split_entries", "");
            String incoming = intent.getStringExtra(EXTRA_NAME);
            if (incoming != null && !incoming.isBlank()) name = incoming;
        }
        worker.execute(() -> {
            // Closing first makes the null check below pass, so the tunnel is rebuilt. Without
            // RECONNECT, a running tunnel makes this start a no-op.
            if (intent != null && RECONNECT.equals(intent.getAction())) closeTunnel();
            if (tunnel != null) return;
            // Linkage errors from the core are caught too, so they end up as a readable error
            // state rather than killing the worker task.
            try { startTunnel(); } catch (Exception | LinkageError failure) {
                stop(friendly(failure));
            }
        });
        return START_STICKY;
    }

    /**
     * Uses the stage last entered before the throw.
     */
    private String friendly(Throwable failure) { return VlessStartupError.describe(startupStage, failure); }

    private void startTunnel() throws Exception {
        startupStage = VlessStartupError.Stage.PREPARE;
        // A DISCONNECT or revoke that arrived before this task ran cancels the start silently.
        if (stopping.get()) return;
        // A non-null consent intent means the user has not granted VPN permission.
        if (prepare(this) != null) throw new IllegalStateException("Разрешите VPN-подключение в приложении");
        startupStage = VlessStartupError.Stage.PROFILE_READ;
        String input = app.vault.getTunnel();
        if (input.isBlank() || !input.trim().startsWith("{"))
            throw new IllegalStateException("Выберите сервер VLESS заново");
        if (split && isLockdownEnabled())
            throw new IllegalStateException("Раздельный режим недоступен при системной блокировке соединений без VPN");
        // The physical network is chosen before routes are built, because the resolver below and
        // setUnderlyingNetworks read it.
        startupStage = VlessStartupError.Stage.NETWORK;
        update(TunnelState.Phase.CONNECTING, "Запускаем VLESS / REALITY", 0, 0, 0);
        refreshNetwork(null);

        startupStage = VlessStartupError.Stage.INTERFACE;
        // A blocking descriptor with an MTU of 1400 is what the core receives through
        // VlessProfile.
        Builder builder = new Builder()
            .setSession(name)
            .setMtu(1400)
            .setMetered(false)
            .setBlocking(true)
            .setConfigureIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE));
        builder.addAddress("172.19.86.1", 30).addAddress("fd72:7061:6c6f::1", 64)
            .addDnsServer("1.1.1.1").addDnsServer("8.8.8.8");
        if (split) {
            List<Routing.Cidr> routes = Routing.routes(Routing.resolve(entries, host -> {
                Network network = underlying;
                return network == null ? InetAddress.getAllByName(host) : network.getAllByName(host);
            }), bypass);
            for (Routing.Cidr route : routes) builder.addRoute(route.toString().split("/")[0], route.prefix());
            // IPv6 is always routed in full, even in split mode.
            builder.addRoute("::", 0);
        } else builder.addRoute("0.0.0.0", 0).addRoute("::", 0);
        // Set before establish, so the tunnel starts out tied to that network; null leaves it to
        // the system default.
        setUnderlyingNetworks(underlying == null ? null : new Network[] { underlying });
        tunnel = builder.establish();
        // establish returns null when the app is no longer prepared for VPN.
        if (tunnel == null) throw new IllegalStateException("Разрешение VPN отозвано");
        startupStage = VlessStartupError.Stage.CORE_INIT;
        // Sockets opened by the core are protected so they bypass the tunnel.
        RenreNo.registerDialerController(VlessVpnService.this::protectCoreSocket);
        RenreNo.registerListenerController(VlessVpnService.this::protectCoreSocket);
        RenreNo.setDNS(VlessVpnService.this::protectCoreSocket, "1.1.1.1:53");
        startupStage = VlessStartupError.Stage.PROFILE_BUILD;
        // The descriptor stays owned by tunnel and is closed in closeTunnel.
        String connectionConfig = VlessProfile.build(input, tunnel.getFd(), split);
        startupStage = VlessStartupError.Stage.CORE_START;
        XrayEngine.run(connectionConfig);
        startupStage = VlessStartupError.Stage.CORE_STATE;
        // run can return without throwing, so the state is checked separately.
        if (!XrayEngine.running()) throw new IllegalStateException("Xray не запустился");

        startupStage = VlessStartupError.Stage.NETWORK_WATCH;
        started = SystemClock.elapsedRealtime();
        confirmed = 0;
        // A negative counter value, such as an unsupported reading, is clamped later in monitor.
        baseRx = TrafficStats.getUidRxBytes(android.os.Process.myUid());
        baseTx = TrafficStats.getUidTxBytes(android.os.Process.myUid());
        registerNetwork();
        // The first check comes after 1 second. Each later one comes 3 seconds after the previous
        // finished, so slow probes never overlap.
        poll = worker.scheduleWithFixedDelay(this::monitor, 1, 3, TimeUnit.SECONDS);
    }

    /**
     * protect exempts the socket from this VPN, then it is bound to the chosen network. fromFd
     * duplicates the descriptor, so closing the duplicate leaves the core's socket open while the
     * binding applies to the shared socket. Any failure returns false.
     */
    private boolean protectCoreSocket(long descriptor) {
        try {
            int socket = (int) descriptor;
            if (!protect(socket)) return false;
            Network network = underlying;
            if (network == null) return true;
            try (ParcelFileDescriptor duplicate = ParcelFileDescriptor.fromFd(socket)) {
                network.bindSocket(duplicate.getFileDescriptor());
            }
            return true;
        } catch (Exception ignored) { return false; }
    }

    private void registerNetwork() {
        // Registers once per tunnel; closeTunnel clears callback so the next start registers
        // again.
        if (callback != null) return;
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Null means re-evaluate everything. Only onLost passes the network to exclude,
                // since it may still be listed at that moment.
                changed(null);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                changed(null);
            }

            @Override
            public void onLost(Network network) {
                changed(network);
            }
        };
        cm.registerNetworkCallback(new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build(), callback);
    }

    private void changed(Network lost) {
        // The catch covers a shutdown that happens between the check and execute.
        if (stopping.get() || worker.isShutdown()) return;
        try { worker.execute(() -> refreshNetwork(lost)); } catch (RejectedExecutionException ignored) {}
    }

    private void refreshNetwork(Network lost) {
        // Candidates need internet access and must not be VPNs, which also excludes this tunnel.
        // Each one carries validated, Wi-Fi, active and suspended flags for NetworkSelection.
        List<NetworkSelection.Candidate<Network>> candidates = new ArrayList<>();
        Network active = cm.getActiveNetwork();
        for (Network candidate : cm.getAllNetworks()) {
            if (candidate.equals(lost)) continue;
            NetworkCapabilities caps = cm.getNetworkCapabilities(candidate);
            if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) continue;
            candidates.add(new NetworkSelection.Candidate<>(candidate,
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                candidate.equals(active), !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)));
        }
        Network next = NetworkSelection.choose(candidates, underlying);
        // An unchanged choice skips the system call.
        if (Objects.equals(next, underlying)) return;
        underlying = next;
        setUnderlyingNetworks(next == null ? null : new Network[] { next });
    }

    /**
     * Runs on the worker. Any exception stops the whole service instead of leaving a half-working
     * tunnel.
     */
    private void monitor() {
        if (stopping.get() || tunnel == null) return;
        try {
            refreshNetwork(null);
            // Traffic is measured from the start baseline. For example, baseRx 5000 and a current
            // count of 12000 gives 7000; a negative result becomes 0.
            long received = Math.max(0, TrafficStats.getUidRxBytes(android.os.Process.myUid()) - baseRx);
            long sent = Math.max(0, TrafficStats.getUidTxBytes(android.os.Process.myUid()) - baseTx);
            if (!XrayEngine.running()) { stop("Xray остановился. Подключитесь повторно"); return; }
            // Probing stops after the first success, and confirmed then stays set until stop. With
            // no physical network, no probe runs.
            if (confirmed == 0 && underlying != null && probe()) confirmed = SystemClock.elapsedRealtime();
            long age = SystemClock.elapsedRealtime() - started;
            // Without confirmation the phase depends on age: at 12 seconds it is CONNECTING, at 45
            // seconds RECONNECTING. A missing network overrides the message but not the phase. The
            // wall-clock time is passed only once confirmed.
            if (confirmed > 0) update(TunnelState.Phase.CONNECTED, "Соединение защищено", received, sent, System.currentTimeMillis());
            else update(age < 30_000 ? TunnelState.Phase.CONNECTING : TunnelState.Phase.RECONNECTING,
                underlying == null ? "Ожидаем доступную сеть" : age < 30_000
                    ? "Проверяем защищённое соединение" : "Сервер не отвечает. Повторяем подключение",
                received, sent, 0);
        } catch (Exception failure) {
            stop("VLESS-соединение остановилось. Подключитесь повторно");
        }
    }

    /**
     * Targets are tried in order, each with 2.5 second connect and read limits. Redirects are not
     * followed, so a redirect answer counts as failure; 204 and 200 count as success.
     */
    private boolean probe() {
        for (String target : List.of("https://cp.cloudflare.com/generate_204",
                "https://connectivitycheck.gstatic.com/generate_204")) {
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(target).openConnection();
                connection.setConnectTimeout(2_500);
                connection.setReadTimeout(2_500);
                connection.setInstanceFollowRedirects(false);
                int status = connection.getResponseCode();
                if (status == 204 || status == 200) return true;
            } catch (Exception ignored) {
            } finally { if (connection != null) connection.disconnect(); }
        }
        return false;
    }

    /**
     * The notification is reposted only when phase or message changes, so traffic-only updates
     * every cycle do not re-notify.
     */
    private void update(TunnelState.Phase phase, String message, long received, long sent, long networkTime) {
        TunnelState.Snapshot previous = TunnelState.value;
        TunnelState.publish(this, new TunnelState.Snapshot(phase, message, confirmed, received, sent,
            networkTime, isAlwaysOn(), isLockdownEnabled()), "vless");
        if (previous.phase() != phase || !previous.message().equals(message))
            getSystemService(NotificationManager.class).notify(2, notification(message));
    }

    /**
     * Tears down in order: polling, core, core DNS, descriptor, callback, then the chosen network.
     * Each step tolerates having already run, so repeated calls do nothing more.
     */
    private void closeTunnel() {
        if (poll != null) { poll.cancel(false); poll = null; }
        XrayEngine.stop();
        try { RenreNo.resetDNS(); } catch (Throwable ignored) {}
        if (tunnel != null) { try { tunnel.close(); } catch (IOException ignored) {} tunnel = null; }
        if (callback != null) {
            try { cm.unregisterNetworkCallback(callback); } catch (Exception ignored) {}
            callback = null;
        }
        underlying = null;
    }

    /**
     * A null error means a normal disconnect; any text becomes an ERROR state carrying that
     * message.
     */
    private void stop(String error) {
        closeTunnel();
        confirmed = 0;
        update(error == null ? TunnelState.Phase.DISCONNECTED : TunnelState.Phase.ERROR,
            error == null ? "Соединение не защищено" : error, 0, 0, 0);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onRevoke() {
        stopping.set(true);
        // Queued like the other stops, so it runs after any start already on the worker.
        worker.execute(() -> stop("Разрешение VPN отозвано системой"));
    }

    @Override
    public void onDestroy() {
        stopping.set(true);
        // Queued before shutdown. Previously submitted tasks still run after shutdown, so cleanup
        // completes while later submissions are rejected.
        worker.execute(() -> {
            closeTunnel();
            // Only a state that still reports an active tunnel is replaced.
            if (TunnelState.value.active()) TunnelState.publish(this,
                new TunnelState.Snapshot(TunnelState.Phase.DISCONNECTED,
                    "VPN остановлен", 0, 0, 0, 0, false, false), "vless");
        });
        worker.shutdown();
        super.onDestroy();
    }
}
