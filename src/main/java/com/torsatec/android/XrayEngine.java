/*
 * Thin wrapper over the RenreNo string entry point for starting, stopping and querying the Xray
 * core. invoke builds the request, parses the reply and turns a false success flag into an
 * IllegalStateException with a shortened error text. Only run lets that exception reach its
 * caller. stop, running and version swallow every failure and return a fallback instead.
 */
package com.torsatec.android;

import renreNo.RenreNo;

import org.json.JSONObject;

/**
 * Speaks the RenreNo JSON protocol: each call sends apiVersion 3, a method name and a payload
 * object.
 */
final class XrayEngine {
    private static JSONObject invoke(String method, JSONObject payload) throws Exception {
        JSONObject request = new JSONObject()
            .put("apiVersion", 3)
            .put("method", method)
            .put("payload", payload == null ? new JSONObject() : payload);
        final JSONObject response = new JSONObject(RenreNo.invoke(request.toString()));
        // A reply without the success field reads as false and counts as failure.
        if (!response.optBoolean("success")) {
            throw new IllegalStateException("Xray: " + safe(response.optString("error")));
        }
        // May be null; running and version check for that.
        return response.optJSONObject("data");
    }

    private static String safe(String value) {
        if (value == null || value.isBlank()) return "движок отклонил конфигурацию";
        // Line breaks become spaces. Text over 8192 characters keeps its two ends: 10000
        // characters become the first 4096, " … " and the last 4096.
        String compact = value.replaceAll("[\\r\\n]+", " ");
        return compact.length() <= 8192 ? compact
            : compact.substring(0, 4096) + " … " + compact.substring(compact.length() - 4096);
    }

    static void run(String config) throws Exception {
        invoke("runXray", new JSONObject().put("xrayJson", config));
    }

    static void stop() {
        // Linkage errors are swallowed too, so teardown never throws.
        try { invoke("stopXray", new JSONObject()); } catch (Exception | LinkageError ignored) {}
    }

    static boolean running() {
        try {
            JSONObject data = invoke("getXrayState", new JSONObject());
            return data != null && data.optBoolean("running");
        } catch (Exception ignored) {
            // Any failure reads as not running, which makes monitor stop the service.
            return false;
        }
    }

    static String version() {
        try {
            JSONObject data = invoke("xrayVersion", new JSONObject());
            return data == null ? "" : data.optString("version");
        } catch (Exception ignored) {
            return "";
        }
    }
}
