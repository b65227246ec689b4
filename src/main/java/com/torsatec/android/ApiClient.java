/*
 * Talks to the backend's JSON API over HTTPS. It first picks one endpoint by racing health checks
 * across certificate-pinned gateways and the website, then caches it until an I/O failure clears
 * it. Requests carry a bearer token held only in memory, while the refresh token lives in the
 * vault. When the access token is missing or a 401 comes back, a refresh is done and the request
 * is sent once more. Login, or a stored refresh token, must come before authenticated calls, and
 * logout or clearSession wipe that state.
 */
package com.torsatec.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Every instance method except gateway locks the instance, so the access token, cached endpoint
 * and vault writes change under one lock; refresh re-enters it from inside send.
 */
final class ApiClient {
    /**
     * The base is joined to paths as plain text; the pin is the lowercase hex SHA-256 of the leaf
     * certificate's DER encoding, and an empty pin keeps the platform's default trust.
     */
    record Endpoint(String base, String pin) {}
    /**
     * The body is whatever JSONTokener.nextValue produced, usually a JSONObject or JSONArray, and
     * error statuses get one too.
     */
    record Reply(int status, Object body) {}
    /**
     * The status lets callers branch, as servers does on 404; refresh also uses 401 to mean no
     * stored refresh token.
     */
    static final class ApiException extends IOException {
        final int status; ApiException(int status, String message) { super(message); this.status = status; }
    }

    // The system property torsatec.api (with torsatec.api.pin) points the client at one endpoint of
    // this machine instead of the service's, as runs against the backend stand-in need.
    private static final String LOCAL = System.getProperty("torsatec.api");
    /**
     * The website endpoint has an empty pin, so it is checked by default trust; with the local
     * property set it shares its base with the single gateway.
     */
    private static final Endpoint WEBSITE = new Endpoint(LOCAL != null ? LOCAL : "https://service.example", "");
    /**
     * The list order is the fallback order used by downloadConnection after the chosen endpoint;
     * in local mode the pin defaults to empty, which turns pinning off.
     */
    static final java.util.List<Endpoint> GATEWAYS = LOCAL != null
        ? java.util.List.of(new Endpoint(LOCAL, System.getProperty("torsatec.api.pin", "")))
        : java.util.List.of(
        new Endpoint("https://203.0.113.1:8443", "4ad5529b2eb07f4bbe0e46436053b73739b2c359c22ffb803697876d6ec48b29"),
        new Endpoint("https://203.0.113.2", "c2efff7fea49d6162cfdfdc50804ffc77cded3609d663dd955af2f1be9f41d7f"),
        new Endpoint("https://203.0.113.3", "c2b6302bc5b902d46b02ed5e6198b83227b54c2cc37715e634f51b2879967247"),
        new Endpoint("https://203.0.113.4", "cbc0aaadfc291ed3f792f6c088798e6f6a5ae74199ef5ff831d3c8cb2b466c7f"),
        new Endpoint("https://203.0.113.5", "651ee509bab34f344dd3f1dd4cbec7bb6a8b06e8b19d1a59981dfce814109a2b"),
        new Endpoint("https://203.0.113.6", "a07a30b50321bb7f3dda110adae0ca81c40bdd00a2a65183d9be0757ec1a1741"),
        new Endpoint("https://203.0.113.7", "50d44c5ef78d586473592aaf5a8cdea94cbd2fce2334584d743cde31f212801f"));

    private final SecureStore vault;
    /**
     * An empty string means no access token, and send then refreshes before any authenticated
     * call.
     */
    private String access = "";
    /**
     * This is null until choose succeeds or falls back, and it is reset to null by send after an
     * I/O failure.
     */
    private Endpoint preferred;
    ApiClient(SecureStore vault) { this.vault = vault; }

    /**
     * Arguments are key/value pairs: json("a",1,"b",2) gives {"a":1,"b":2}; an odd count overruns
     * the array, and a non-String key fails the cast.
     */
    static JSONObject json(Object... values) throws Exception {
        JSONObject o = new JSONObject(); for (int i=0;i<values.length;i+=2) o.put((String)values[i],values[i+1]); return o;
    }
    /**
     * The returned connection is not yet opened, the path must bring its own leading slash, and
     * the timeout in milliseconds is used for both connect and read.
     */
    static HttpsURLConnection connection(Endpoint endpoint, String path, int timeout) throws Exception {
        URL url = new URL(endpoint.base + path);
        HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
        // With redirects off, a 3xx reply is returned as its own status and is not followed.
        c.setConnectTimeout(timeout); c.setReadTimeout(timeout); c.setInstanceFollowRedirects(false);
        // For pinned endpoints the trust manager replaces chain validation entirely: only the
        // leaf's validity dates and its fingerprint are checked.
        if (!endpoint.pin.isEmpty()) {
            X509TrustManager pinManager = new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                    throw new java.security.cert.CertificateException("Client TLS unsupported");
                }
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                    try {
                        if (chain.length == 0) throw new Exception();
                        chain[0].checkValidity();
                        StringBuilder fingerprint = new StringBuilder();
                        // Each digest byte becomes two lowercase hex digits (byte -1 & 255 = 255
                        // gives "ff"), so 32 bytes give 64 characters; because the comparison is
                        // exact, pins must be lowercase.
                        for (byte value : java.security.MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded())) {
                            fingerprint.append(String.format(Locale.ROOT, "%02x", value & 255));
                        }
                        if (!java.security.MessageDigest.isEqual(
                                fingerprint.toString().getBytes(StandardCharsets.US_ASCII),
                                endpoint.pin.getBytes(StandardCharsets.US_ASCII)))
                            throw new Exception();
                    } catch (Exception cause) {
                        // Every failure, including an empty chain or a fingerprint mismatch, ends
                        // the handshake with this exception and keeps its cause.
                        throw new java.security.cert.CertificateException("Сертификат шлюза не совпадает", cause);
                    }
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers means no client certificate is offered, which matches
            // checkClientTrusted always refusing.
            context.init(null, new TrustManager[] {pinManager}, null);
            c.setSSLSocketFactory(context.getSocketFactory());
            // The session is accepted when the host equals the URL's host; certificate names are
            // not consulted here, so the fingerprint check decides.
            c.setHostnameVerifier((host,session)->host.equals(url.getHost()));
        }
        c.setRequestProperty("Accept","application/json"); c.setRequestProperty("User-Agent","SampleClient-Android/0.3.6"); return c;
    }
    /**
     * The cached endpoint is returned at once; otherwise the first candidate to pass its health
     * check within seven seconds wins, and any failure or timeout falls back to the website, which
     * is cached too.
     */
    private Endpoint choose() throws Exception {
        Endpoint current = preferred;
        if (current != null) return current;
        // Six threads serve eight candidates by default, so the last two checks wait for a free
        // thread.
        ExecutorService pool = Executors.newFixedThreadPool(6);
        try {
            java.util.List<Callable<Endpoint>> checks = new java.util.ArrayList<>();
            java.util.List<Endpoint> candidates = new java.util.ArrayList<>(GATEWAYS);
            candidates.add(WEBSITE);
            for (Endpoint endpoint : candidates) checks.add(() -> {
                // Unpinned endpoints are probed on the API health path and pinned gateways on
                // their own path, each with a 2.5 second timeout.
                HttpsURLConnection c = connection(endpoint, endpoint.pin.isEmpty() ? "/api/v1/health" : "/gateway-health", 2500);
                // A non-2xx status throws, so invokeAny skips this candidate.
                try { int s=c.getResponseCode(); if(s<200||s>=300) throw new IOException(); } finally { c.disconnect(); }
                return endpoint;
            });
            return preferred = pool.invokeAny(checks, 7, TimeUnit.SECONDS);
        } catch (Exception unavailable) { return preferred = WEBSITE; }
        finally { pool.shutdownNow(); }
    }
    /**
     * One exchange: any HTTP status is returned with its parsed body, and only transport, size or
     * parse problems throw.
     */
    private Reply request(Endpoint endpoint,String method,String path,JSONObject body,boolean auth) throws Exception {
        HttpsURLConnection c=connection(endpoint,"/api/v1/"+path,10000); try { c.setRequestMethod(method); if(auth&&!access.isEmpty()) c.setRequestProperty("Authorization","Bearer "+access);
        // The body is not streamed: in streaming mode the JDK's connection (the host's) drops a
        // 401 reply's body, and with it the server's detail.
        if(body!=null){c.setDoOutput(true); c.setRequestProperty("Content-Type","application/json; charset=utf-8"); byte[] b=body.toString().getBytes(StandardCharsets.UTF_8); try(OutputStream o=c.getOutputStream()){o.write(b);} }
        // Error statuses are read from the error stream, and a null stream is treated as "{}"; a
        // blank body becomes an empty object, and text over 2 MiB or that cannot be parsed throws
        // an IOException.
        int s=c.getResponseCode(); try (InputStream is=s<400?c.getInputStream():c.getErrorStream()) { String text=is==null?"{}":readLimited(is,2*1024*1024); Object parsed; try{parsed=text.isBlank()?new JSONObject():new JSONTokener(text).nextValue();}catch(Exception cause){throw new IOException("Сервер вернул некорректный ответ");} return new Reply(s,parsed);}
        } finally { c.disconnect(); }
    }
    /**
     * The size check runs before each write, so with 2 MiB exactly 2,097,152 bytes pass and one
     * more byte throws; the bytes are decoded as UTF-8 only at the end.
     */
    static String readLimited(InputStream input, int maximum) throws IOException {
        java.io.ByteArrayOutputStream result = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192]; int read;
        while ((read = input.read(buffer)) != -1) {
            if (result.size() + read > maximum) throw new IOException("Файл слишком большой");
            result.write(buffer, 0, read);
        }
        return result.toString(StandardCharsets.UTF_8.name());
    }
    /**
     * The public entry allows one retry after a 401.
     */
    Object send(String method,String path,JSONObject body,boolean auth)throws Exception{synchronized(this){return send(method,path,body,auth,true);}}
    /**
     * An I/O failure drops the cached endpoint; only GET is repeated, once, on a newly chosen
     * endpoint, while other methods fail with the cause wrapped, and a second GET failure
     * propagates.
     */
    private Object send(String method,String path,JSONObject body,boolean auth,boolean retry)throws Exception{ if(auth&&access.isEmpty()) refresh(); Reply r; try{r=request(choose(),method,path,body,auth);}catch(IOException e){ preferred=null; if(!method.equals("GET")) throw new IOException("Ответ не получен. Проверьте соединение и повторите действие.",e); r=request(choose(),method,path,body,auth);}
        // A 401 refreshes and resends with retry off, so a second 401 becomes an ApiException; the
        // detail comes from the body, and a detail that begins with "[" is swapped for a fixed
        // prompt about the form fields.
        if(r.status==401&&auth&&retry){refresh(); return send(method,path,body,true,false);} if(r.status>=200&&r.status<300)return r.body; String detail=r.body instanceof JSONObject o?o.optString("detail","Ошибка сервера: "+r.status):"Ошибка сервера: "+r.status; if(detail.startsWith("[")) detail="Проверьте заполненные поля"; throw new ApiException(r.status,detail);} 
    /**
     * Both tokens must be present and non-blank; the refresh token is stored before the access
     * token is set in memory.
     */
    private void tokens(JSONObject o)throws Exception{String acc=o.getString("access_token"),ref=o.getString("refresh_token"); if(acc.isBlank()||ref.isBlank())throw new IOException("Сервер не вернул сессию"); vault.put("refresh_token",ref);access=acc;}
    /**
     * Login is sent without a bearer token, with the device id and a name built from the
     * manufacturer and model; the email is stored only after the tokens are accepted.
     */
    synchronized void login(String email,String pass)throws Exception{tokens((JSONObject)send("POST","auth/login",json("email",email,"password",pass,"device_id",vault.deviceId(),"device_name","Android · "+android.os.Build.MANUFACTURER+" "+android.os.Build.MODEL),false));vault.put("email",email);}
    /**
     * Refresh runs unauthenticated with retry off, so a rejected refresh throws at once instead of
     * looping.
     */
    void refresh()throws Exception{synchronized(this){String r=vault.get("refresh_token"); if(r.isEmpty())throw new ApiException(401,"Войдите в аккаунт"); tokens((JSONObject)send("POST","auth/refresh",json("refresh_token",r),false,false));}}
    /**
     * The cause chain is walked and each message is matched case-insensitively; an IOException
     * wrapping "Device revoked" returns true.
     */
    static boolean isRevoked(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            String message = current.getMessage() == null ? "" : current.getMessage().toLowerCase(Locale.ROOT);
            if (message.contains("device revoked") || message.contains("refresh token revoked")
                    || message.contains("refresh token reuse")) return true;
        }
        return false;
    }
    /**
     * Passing true for identity also removes the stored device_id.
     */
    synchronized void clearSession(boolean identity){access="";vault.remove("refresh_token");vault.remove("servers");vault.remove("configuration");vault.removeTunnel();if(identity)vault.remove("device_id");}
    /**
     * The catalog is tried first; a 404 falls through to the older list endpoint, while other
     * ApiExceptions and any parse or I/O errors propagate.
     */
    synchronized org.json.JSONArray servers() throws Exception {
        try {
            JSONObject catalog = (JSONObject) send("GET", "access-catalog", null, true);
            // A missing schema_version reads as 0 and is rejected just like any version other than
            // 1.
            if (catalog.optInt("schema_version") != 1) throw new IOException("Обновите приложение для загрузки доступов с сайта");
            org.json.JSONArray result = new org.json.JSONArray();
            org.json.JSONArray awg = catalog.getJSONObject("awg").getJSONArray("keys");
            for (int i = 0; i < awg.length(); i++) {
                // Items are copied by re-parsing, so adding "protocol" leaves the catalog
                // untouched.
                JSONObject item = new JSONObject(awg.getJSONObject(i).toString());
                item.put("protocol", "amneziawg"); result.put(item);
            }
            JSONObject vless = catalog.getJSONObject("vless");
            if (vless.optBoolean("enabled")) for (int i = 0; i < vless.getJSONArray("subscriptions").length(); i++) {
                JSONObject subscription = vless.getJSONArray("subscriptions").getJSONObject(i);
                // Only subscriptions whose status is "active", in any case, contribute entries.
                if (!"active".equalsIgnoreCase(subscription.optString("status"))) continue;
                java.util.Map<String, JSONObject> addresses = new java.util.HashMap<>();
                try {
                    // Addresses are fetched per subscription and keyed by "server", with later
                    // duplicates overwriting earlier ones; any failure leaves the map empty.
                    JSONObject addressReply = (JSONObject) send("GET", "vless-subscriptions/" + safe(subscription.getString("id")) + "/servers", null, true);
                    org.json.JSONArray entries = addressReply.getJSONArray("servers");
                    for (int j = 0; j < entries.length(); j++) addresses.put(entries.getJSONObject(j).getString("server"), entries.getJSONObject(j));
                } catch (Exception optionalImprovement) { /* Адреса необязательны: без них остаются данные каталога. */ }
                org.json.JSONArray entries = subscription.optJSONArray("servers");
                if (entries == null) continue;
                for (int j = 0; j < entries.length(); j++) {
                    JSONObject item = new JSONObject(entries.getJSONObject(j).toString());
                    item.put("protocol", "vless").put("subscription_id", subscription.getString("id"));
                    item.put("expires_at", subscription.opt("expires_at")).put("status", subscription.optString("status", "pending"));
                    item.put("config_version", subscription.optInt("config_version"));
                    // When key_code is absent, country_code is used, or an empty string if that is
                    // missing too.
                    if (!item.has("key_code")) item.put("key_code", item.optString("country_code"));
                    JSONObject address = addresses.get(item.optString("server"));
                    if (address != null) { item.put("server_ip", address.opt("server_ip")); item.put("server_port", address.opt("server_port")); }
                    result.put(item);
                }
            }
            return result;
        } catch (ApiException old) {
            if (old.status != 404) throw old;
        }
        // The older endpoint may return a bare array, or an object whose first present key is
        // taken in the listed order.
        Object raw = send("GET", "vpn-servers", null, true);
        if (raw instanceof org.json.JSONArray array) return array;
        JSONObject root = (JSONObject) raw;
        for (String key : java.util.List.of("vpn_servers", "_list", "items", "servers"))
            if (root.optJSONArray(key) != null) return root.getJSONArray(key);
        throw new IOException("Сервер вернул неизвестный формат списка");
    }
    /**
     * Only letters, digits, underscore and hyphen are allowed, and an empty value fails too, so a
     * path segment cannot carry slashes or a query.
     */
    private static String safe(String value) throws IOException {
        if (!value.matches("[a-zA-Z0-9_-]+")) throw new IOException("Некорректный идентификатор доступа");
        return value;
    }
    /**
     * The id is checked against the same pattern; the first present non-null field among the three
     * names is normalized and returned.
     */
    synchronized String configuration(String id)throws Exception{if(!id.matches("[a-zA-Z0-9_-]+"))throw new IOException("Некорректный сервер");JSONObject o=(JSONObject)send("GET","vpn-servers/"+id+"/configuration",null,true);for(String f:java.util.List.of("configuration","config","wireguard_config"))if(o.has(f)&&!o.isNull(f))return Routing.normalize(o.getString(f));throw new IOException("Конфигурация отсутствует");}
    synchronized String configuration(JSONObject server) throws Exception {
        // Entries that are not vless go by id, and String.valueOf accepts numeric ids.
        if (!"vless".equalsIgnoreCase(server.optString("protocol"))) return configuration(String.valueOf(server.get("id")));
        JSONObject reply = (JSONObject) send("GET", "vless-subscriptions/" + safe(server.getString("subscription_id"))
                + "/servers/" + safe(server.getString("server")) + "/configuration", null, true);
        if (!"vless".equalsIgnoreCase(reply.optString("protocol")) || !"xray".equalsIgnoreCase(reply.optString("engine")))
            throw new IOException("Сервер вернул неподдерживаемый профиль VLESS");
        // The caller's server object is updated in place; with org.json, putting a null value
        // removes that key.
        server.put("server_ip", reply.opt("server_ip"));
        server.put("server_port", reply.opt("server_port"));
        server.put("expires_at", reply.opt("expires_at"));
        String profile = reply.getString("configuration");
        // The limit counts characters, not bytes.
        if (profile.isBlank() || profile.length() > 2 * 1024 * 1024)
            throw new IOException("Профиль VLESS отсутствует или слишком большой");
        return profile;
    }
    /**
     * Local state is always wiped: a revoke failure with an IOException, including an
     * ApiException, is swallowed, while other throwables are rethrown after the wipe.
     */
    synchronized void logout()throws Exception{String r=vault.get("refresh_token");try{if(!r.isEmpty())send("POST","auth/logout/revoke",json("refresh_token",r),false);}catch(IOException ignored){access="";vault.clear();vault.removeTunnel();return;}catch(Throwable t){access="";vault.clear();vault.removeTunnel();throw t;}access="";vault.clear();vault.removeTunnel();}
    /**
     * This reads the cached endpoint without the lock and returns a fixed "not chosen" text when
     * none is cached.
     */
    String gateway(){Endpoint current=preferred;return current==null?"Не выбран":current.base;}
    /**
     * Paths must sit under the Android downloads prefix with no ".." or "?". Because records
     * compare by value, the set keeps order while dropping repeats, so the chosen endpoint is
     * tried first and only once. The returned connection has already received a 200, and the
     * caller must read it and disconnect.
     */
    synchronized HttpsURLConnection downloadConnection(String path) throws Exception {
        if (!path.startsWith("/downloads/android/") || path.contains("..") || path.contains("?"))
            throw new IOException("Некорректный адрес обновления");
        java.util.LinkedHashSet<Endpoint> candidates = new java.util.LinkedHashSet<>();
        candidates.add(choose());
        candidates.addAll(GATEWAYS);
        candidates.add(WEBSITE);
        Exception last = null;
        for (Endpoint endpoint : candidates) {
            HttpsURLConnection connection = null;
            try {
                connection = connection(endpoint, path, 15000);
                if (connection.getResponseCode() == 200) return connection;
                last = new IOException("Канал обновлений недоступен через " + endpoint.base);
            } catch (Exception error) {
                last = error;
            }
            // Connections that fail or return a status other than 200 are disconnected before the
            // next candidate is tried.
            if (connection != null) connection.disconnect();
        }
        // The last failure is kept as the cause.
        throw new IOException("Канал обновлений временно недоступен", last);
    }
}
