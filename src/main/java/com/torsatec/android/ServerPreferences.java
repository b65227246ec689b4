/*
 * Stores per-protocol sort mode, manual order and user-chosen server names in shared preferences.
 * All of these are keyed by a protocol-prefixed server key. Names are stored as one JSON object
 * mapping key to name, and unreadable stored JSON falls back to defaults when read.
 */
package com.torsatec.android;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Локальные предпочтения и стабильные идентификаторы серверов. */
final class ServerPreferences {
  private final SharedPreferences prefs;
  ServerPreferences(SharedPreferences prefs) { this.prefs = prefs; }

  /**
   * Keys prefer the code, then "id", then "server_ip", so a saved name survives while the
   * preferred field is stable.
   */
  static String key(JSONObject item) { String prefix = VlessProfile.isVless(item) ? "vless:" : "awg:"; String code = ServerPresentation.code(item); if (!code.isEmpty()) return prefix + "code:" + code; String id = ServerPresentation.value(item, "id"); return prefix + "id:" + (id.isEmpty() ? ServerPresentation.value(item, "server_ip") : id); }

  /**
   * "manual" is valid for any protocol, but "date" only for awg. Anything else reads as
   * "alphabet".
   */
  String sortMode(String protocol) { String value = prefs.getString("sort_mode_" + protocol, "alphabet"); return value.equals("manual") || protocol.equals("awg") && value.equals("date") ? value : "alphabet"; }
  void setSortMode(String protocol, String value) { prefs.edit().putString("sort_mode_" + protocol, value).apply(); }

  /**
   * Corrupt JSON yields an empty list. Blank and repeated keys are skipped.
   */
  List<String> manualOrder(String protocol) { List<String> keys = new ArrayList<>(); try { JSONArray saved = new JSONArray(prefs.getString("sort_order_" + protocol, "[]")); for (int i = 0; i < saved.length(); i++) { String key = saved.optString(i, ""); if (!key.isEmpty() && !keys.contains(key)) keys.add(key); } } catch (Exception ignored) {} return keys; }
  /**
   * Saving an order also switches that protocol to manual mode.
   */
  void saveManualOrder(String protocol, List<String> keys) { prefs.edit().putString("sort_order_" + protocol, new JSONArray(keys).toString()).putString("sort_mode_" + protocol, "manual").apply(); }

  /**
   * A blank or unreadable custom name falls back to the server's own name.
   */
  String name(JSONObject item) { try { String custom = new JSONObject(prefs.getString("server_names", "{}")).optString(key(item), "").trim(); return custom.isEmpty() ? ServerPresentation.name(item) : custom; } catch (Exception error) { return ServerPresentation.name(item); } }

  /**
   * The trimmed name must be 1–40 characters with no control characters. Unreadable stored JSON
   * makes this throw.
   */
  void rename(JSONObject item, String value) throws Exception { String name = value.trim(); if (name.isEmpty() || name.length() > 40 || name.chars().anyMatch(Character::isISOControl)) throw new IllegalArgumentException("Введите название до 40 символов без переносов строк"); JSONObject names = new JSONObject(prefs.getString("server_names", "{}")); names.put(key(item), name); prefs.edit().putString("server_names", names.toString()).apply(); }

  /**
   * Removing the entry lets name() fall back to the server's own name.
   */
  void resetName(JSONObject item) throws Exception { JSONObject names = new JSONObject(prefs.getString("server_names", "{}")); names.remove(key(item)); prefs.edit().putString("server_names", names.toString()).apply(); }
}
