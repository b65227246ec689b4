/*
 * Stand-in for renreNo.RenreNo, the gomobile binding of the Go engine that runs Xray, whose native
 * library can't be had here. It speaks the binding's JSON protocol (apiVersion 3, method, payload;
 * answers {success, error, data}) and keeps the engine's state, but carries no traffic: runXray
 * checks the configuration and holds it as the running one until stopXray.
 */
package renreNo;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RenreNo {
    private static String running;
    private static DialerController dialer;
    private static DialerController listener;
    private static DialerController resolver;
    private static String dnsServer;

    public static synchronized String invoke(String request) {
        try {
            JSONObject data = new JSONObject();
            try {
                JSONObject call = new JSONObject(request);
                if (call.optInt("apiVersion") != 3)
                    throw new IllegalArgumentException("unsupported apiVersion " + call.opt("apiVersion"));
                JSONObject payload = call.optJSONObject("payload");
                String method = call.getString("method");
                switch (method) {
                    case "runXray" -> {
                        JSONObject config = new JSONObject(payload.getString("xrayJson"));
                        for (String part : new String[] {"inbounds", "outbounds"}) {
                            JSONArray list = config.optJSONArray(part);
                            if (list == null || list.length() == 0) throw new IllegalArgumentException("config has no " + part);
                        }
                        // A vless outbound needs the server it dials.
                        JSONArray outbounds = config.getJSONArray("outbounds");
                        for (int index = 0; index < outbounds.length(); index++) {
                            JSONObject outbound = outbounds.getJSONObject(index);
                            if (!"vless".equals(outbound.optString("protocol"))) continue;
                            JSONObject server = outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
                            int port = server.optInt("port");
                            if (server.optString("address").isBlank() || port < 1 || port > 65535)
                                throw new IllegalArgumentException("failed to build outbound " + outbound.optString("tag") + ": vless server address or port missing");
                        }
                        running = config.toString();
                    }
                    case "stopXray" -> running = null;
                    case "getXrayState" -> data.put("running", running != null);
                    case "xrayVersion" -> data.put("version", "stand-in");
                    default -> throw new IllegalArgumentException("unknown method " + method);
                }
            } catch (Exception failure) {
                return new JSONObject().put("success", false).put("error", String.valueOf(failure.getMessage())).toString();
            }
            return new JSONObject().put("success", true).put("data", data).toString();
        } catch (org.json.JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** The configuration runXray holds, or null when stopped; for tests, as the Go side has none. */
    public static synchronized String runningConfig() { return running; }

    public static synchronized void registerDialerController(DialerController controller) { dialer = controller; }
    public static synchronized void registerListenerController(DialerController controller) { listener = controller; }
    public static synchronized void setDNS(DialerController controller, String server) { resolver = controller; dnsServer = server; }
    public static synchronized void resetDNS() { resolver = null; dnsServer = null; }
}
