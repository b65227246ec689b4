/*
 * Backend stand-in: the service's API server, which can't be reached here, as a small HTTPS server
 * on 127.0.0.1 that serves every path ApiClient asks for from data.json beside it. Sessions live in
 * memory. It also stands in for the AmneziaWG server: its UDP port answers the handshake of the
 * engine stand-in (org.amnezia.awg.GoBackend) when the peer key is this server's.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Generates a self-signed EC certificate with the JDK's keytool, keeps its SHA-256 as pin, and
 * binds an HTTPS server and a UDP socket to free loopback ports, whose numbers fill the
 * ${https_port} and ${udp_port} placeholders before the data file is parsed. In handle, health and
 * download paths are answered directly, and API routes under a lock on this that guards the
 * session maps. Login and refresh both call session, which files one Session under its access and
 * refresh tokens; refresh moves the old token into used, so replaying it revokes the device.
 */
public final class Backend {
    private record Session(JSONObject account, String device, String access, String refresh, long expires) {}

    /** The loaded data file; settings such as update_apk may be changed while it runs. */
    public final JSONObject data;
    public final String base;
    /** SHA-256 of the certificate, as ApiClient's pins are written. */
    public final String pin;
    private final HttpsServer https;
    private final DatagramSocket udp;
    private final Map<String, Session> byAccess = new HashMap<>();
    private final Map<String, Session> byRefresh = new HashMap<>();
    /** Refresh tokens already rotated, with the device they belonged to. */
    private final Map<String, String> used = new HashMap<>();
    private final Set<String> revoked = new HashSet<>();
    private final SecureRandom random = new SecureRandom();

    private Backend(File dataFile) throws Exception {
        char[] password = "backend".toCharArray();
        File store = new File(Files.createTempDirectory("backend").toFile(), "tls.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "backend", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "30",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "backend")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(store)) { keys.load(input, password); }
        pin = hex(MessageDigest.getInstance("SHA-256").digest(((X509Certificate) keys.getCertificate("backend")).getEncoded()));
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        udp = new DatagramSocket(new InetSocketAddress(loopback, 0));
        base = "https://127.0.0.1:" + https.getAddress().getPort();
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)
                .replace("${https_port}", String.valueOf(https.getAddress().getPort()))
                .replace("${udp_port}", String.valueOf(udp.getLocalPort())));
        https.createContext("/", exchange -> {
            try { handle(exchange); } catch (Exception failure) { failure.printStackTrace(); exchange.close(); }
        });
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        Thread handshakes = new Thread(this::answerHandshakes, "backend-udp");
        handshakes.setDaemon(true);
        handshakes.start();
    }

    /** Starts on free ports of 127.0.0.1 and prints the address and pin to point ApiClient at. */
    public static Backend start(File dataFile) throws Exception {
        Backend backend = new Backend(dataFile);
        System.out.println("Backend stand-in: " + backend.base + " pin " + backend.pin);
        return backend;
    }

    public void stop() { https.stop(0); udp.close(); }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/gateway-health") || path.equals("/api/v1/health")) { reply(exchange, 200, new JSONObject().put("status", "ok")); return; }
        if (path.startsWith("/downloads/android/")) { download(exchange, path.substring("/downloads/android/".length())); return; }
        if (!path.startsWith("/api/v1/")) { reply(exchange, 404, detail("Not Found")); return; }
        String route = path.substring("/api/v1/".length());
        JSONObject body = new JSONObject();
        if (method.equals("POST")) {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!text.isBlank()) body = new JSONObject(text);
        }
        synchronized (this) {
            switch (method + " " + route) {
                case "POST auth/login" -> login(exchange, body);
                case "POST auth/refresh" -> refresh(exchange, body.optString("refresh_token"));
                case "POST auth/logout/revoke" -> {
                    Session session = byRefresh.remove(body.optString("refresh_token"));
                    if (session != null) byAccess.remove(session.access());
                    reply(exchange, 200, new JSONObject().put("revoked", session != null));
                }
                default -> {
                    String header = exchange.getRequestHeaders().getFirst("Authorization");
                    Session session = header == null || !header.startsWith("Bearer ") ? null : byAccess.get(header.substring(7));
                    if (session == null || session.expires() < System.currentTimeMillis()) reply(exchange, 401, detail("Not authenticated"));
                    else if (method.equals("GET")) access(exchange, session.account(), route.split("/"));
                    else reply(exchange, 405, detail("Method Not Allowed"));
                }
            }
        }
    }

    private void login(HttpExchange exchange, JSONObject body) throws Exception {
        JSONArray missing = new JSONArray();
        for (String field : new String[] {"email", "password", "device_id", "device_name"})
            if (body.optString(field).isBlank()) missing.put(new JSONObject().put("loc", new JSONArray().put("body").put(field)).put("msg", "Field required"));
        if (missing.length() > 0) { reply(exchange, 422, new JSONObject().put("detail", missing)); return; }
        JSONArray accounts = data.getJSONArray("accounts");
        for (int index = 0; index < accounts.length(); index++) {
            JSONObject account = accounts.getJSONObject(index);
            if (account.getString("email").equalsIgnoreCase(body.getString("email").trim())
                    && account.getString("password").equals(body.getString("password"))) {
                revoked.remove(body.getString("device_id"));
                reply(exchange, 200, session(account, body.getString("device_id")));
                return;
            }
        }
        reply(exchange, 401, detail("Неверный e-mail или пароль"));
    }

    /** A refresh token works once; a second use revokes its device. */
    private void refresh(HttpExchange exchange, String token) throws Exception {
        String reused = used.get(token);
        if (reused != null) {
            revoked.add(reused);
            byRefresh.values().removeIf(session -> session.device().equals(reused));
            byAccess.values().removeIf(session -> session.device().equals(reused));
            reply(exchange, 401, detail("refresh token reuse"));
            return;
        }
        Session session = byRefresh.get(token);
        if (session == null) { reply(exchange, 401, detail("Invalid refresh token")); return; }
        if (revoked.contains(session.device())) { reply(exchange, 401, detail("device revoked")); return; }
        byRefresh.remove(token);
        byAccess.remove(session.access());
        used.put(token, session.device());
        reply(exchange, 200, session(session.account(), session.device()));
    }

    private JSONObject session(JSONObject account, String device) throws Exception {
        Session session = new Session(account, device, token(), token(),
                System.currentTimeMillis() + data.getLong("access_ttl_seconds") * 1000);
        byAccess.put(session.access(), session);
        byRefresh.put(session.refresh(), session);
        return new JSONObject().put("access_token", session.access()).put("refresh_token", session.refresh()).put("token_type", "bearer");
    }

    private void access(HttpExchange exchange, JSONObject account, String[] route) throws Exception {
        JSONObject catalog = account.optJSONObject("catalog");
        JSONObject subscription = route.length >= 3 && route[0].equals("vless-subscriptions") ? subscription(catalog, route[1]) : null;
        JSONArray addresses = subscription == null ? null : data.getJSONObject("vless_servers").optJSONArray(route[1]);
        JSONObject address = route.length == 5 && addresses != null ? find(addresses, "server", route[3]) : null;
        if (route.length == 1 && route[0].equals("access-catalog") && catalog != null) reply(exchange, 200, catalog);
        else if (route.length == 1 && route[0].equals("vpn-servers") && account.has("vpn_servers")) reply(exchange, 200, new JSONObject().put("items", account.getJSONArray("vpn_servers")));
        else if (route.length == 3 && route[2].equals("servers") && addresses != null) reply(exchange, 200, new JSONObject().put("servers", addresses));
        else if (route.length == 5 && route[4].equals("configuration") && address != null) {
            JSONObject profile = new JSONObject(data.getJSONObject("vless_profile").toString());
            JSONObject target = profile.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
            target.put("address", address.get("server_ip")).put("port", Integer.parseInt(address.get("server_port").toString()));
            reply(exchange, 200, new JSONObject().put("protocol", "vless").put("engine", "xray")
                    .put("server_ip", address.get("server_ip")).put("server_port", address.get("server_port"))
                    .put("expires_at", subscription.get("expires_at")).put("configuration", profile.toString()));
        } else if (route.length == 3 && route[0].equals("vpn-servers") && route[2].equals("configuration") && owns(account, route[1])
                && data.getJSONObject("awg_configurations").has(route[1]))
            reply(exchange, 200, new JSONObject().put("configuration", data.getJSONObject("awg_configurations").getString(route[1])));
        else reply(exchange, 404, detail("Not Found"));
    }

    private static JSONObject subscription(JSONObject catalog, String id) throws Exception {
        return catalog == null ? null : find(catalog.getJSONObject("vless").getJSONArray("subscriptions"), "id", id);
    }

    private static boolean owns(JSONObject account, String id) throws Exception {
        JSONObject catalog = account.optJSONObject("catalog");
        JSONArray keys = catalog != null ? catalog.getJSONObject("awg").getJSONArray("keys") : account.optJSONArray("vpn_servers");
        return keys != null && find(keys, "id", id) != null;
    }

    private static JSONObject find(JSONArray items, String key, String value) throws Exception {
        for (int index = 0; index < items.length(); index++)
            if (items.getJSONObject(index).get(key).toString().equals(value)) return items.getJSONObject(index);
        return null;
    }

    /** latest.json describes the APK named by update_apk, read with aapt from the file itself. */
    private void download(HttpExchange exchange, String name) throws Exception {
        File directory = new File(data.getString("apk_dir"));
        if (name.equals("latest.json")) {
            File apk = new File(directory, data.getString("update_apk"));
            Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
            String badging = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            Matcher version = Pattern.compile("versionCode='([0-9]+)' versionName='([^']*)'").matcher(badging);
            if (aapt.waitFor() != 0 || !version.find()) throw new IllegalStateException(badging);
            reply(exchange, 200, new JSONObject().put("version_code", Long.parseLong(version.group(1)))
                    .put("version_name", version.group(2)).put("path", "/downloads/android/" + apk.getName())
                    .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath())))));
            return;
        }
        File apk = new File(directory, name);
        if (!name.matches("[A-Za-z0-9._-]+\\.apk") || !apk.isFile()) { reply(exchange, 404, detail("Not Found")); return; }
        byte[] bytes = Files.readAllBytes(apk.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    /** Answers a datagram that names this server's public key (hex) with one of its own. */
    private void answerHandshakes() {
        byte[] buffer = new byte[256];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String key = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                if (key.equals(hex(Base64.getDecoder().decode(data.getString("awg_public_key")))))
                    udp.send(new DatagramPacket(new byte[92], 92, packet.getSocketAddress()));
            } catch (Exception closed) { /* the loop ends once the socket is closed */ }
        }
    }

    private static JSONObject detail(String message) throws Exception { return new JSONObject().put("detail", message); }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws Exception {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) text.append(String.format("%02x", value & 255));
        return text.toString();
    }
}
