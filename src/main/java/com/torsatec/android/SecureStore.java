package com.torsatec.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The session vault, kept in app-private preferences. The VLESS profile sits in a file of its own,
 * so clear() leaves it and only removeTunnel() drops it.
 */
final class SecureStore {
    private final SharedPreferences values;
    private final SharedPreferences tunnel;

    SecureStore(Context context) {
        values = context.getSharedPreferences("vault", Context.MODE_PRIVATE);
        tunnel = context.getSharedPreferences("vault_tunnel", Context.MODE_PRIVATE);
    }

    String get(String key) { return values.getString(key, ""); }
    void put(String key, String value) { values.edit().putString(key, value).apply(); }
    void remove(String key) { values.edit().remove(key).apply(); }
    void clear() { values.edit().clear().apply(); }

    /**
     * Made once and kept under "device_id", so the server sees the same device until the id is
     * removed.
     */
    synchronized String deviceId() {
        String id = get("device_id");
        if (id.isEmpty()) put("device_id", id = UUID.randomUUID().toString());
        return id;
    }

    String getTunnel() { return tunnel.getString("profile", ""); }
    void setTunnel(String profile) { tunnel.edit().putString("profile", profile).apply(); }
    void removeTunnel() { tunnel.edit().remove("profile").apply(); }
}
