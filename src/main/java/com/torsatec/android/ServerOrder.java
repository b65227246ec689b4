/*
 * Orders server entries for display in manual, date or alphabetical mode and builds the
 * identifiers that manual order refers to. Manual mode merges a saved id list with the servers
 * present. Date mode ranks by issue timestamp. The default groups by a normalized country name,
 * then by label, using a natural comparison that reads digit runs as numbers.
 */
package com.torsatec.android;

import java.text.Collator;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class ServerOrder {
  /**
   * Each row holds the display name, an English prefix and a two-letter code. Matches always
   * return the first column.
   */
  private static final String[][] COUNTRIES = {
      {"Германия", "germany", "de"}, {"Нидерланды", "netherlands", "nl"}, {"Франция", "france", "fr"},
      {"Швеция", "sweden", "se"}, {"Эстония", "estonia", "ee"}, {"США", "usa", "us"}, {"Финляндия", "finland", "fi"},
      {"Латвия", "latvia", "lv"}, {"Польша", "poland", "pl"}, {"Чехия", "czech", "cz"}, {"Румыния", "romania", "ro"}, {"Россия", "russia", "ru"}};
  /**
   * Splits text into alternating digit and non-digit runs for the natural comparison.
   */
  private static final Pattern PARTS = Pattern.compile("[0-9]+|[^0-9]+");

  /**
   * When the entry has no "id", the id falls back to the preferences key, which carries its own
   * protocol prefix.
   */
  static String id(JSONObject item) { String value = ServerPresentation.value(item, "id"); return (VlessProfile.isVless(item) ? "vless:" : "awg:") + (value.isEmpty() ? ServerPreferences.key(item) : value); }

  /**
   * Saved ids that no longer match a server are dropped and duplicates are removed. New servers
   * are appended in list order. For example, manual [b, x, a] with servers [a, b, c] gives [b, a,
   * c].
   */
  static List<String> merge(List<String> manual, List<JSONObject> servers) { List<String> available = new ArrayList<>(); for (JSONObject item : servers) if (!available.contains(id(item))) available.add(id(item)); List<String> result = new ArrayList<>(); for (String id : manual) if (available.contains(id) && !result.contains(id)) result.add(id); for (String id : available) if (!result.contains(id)) result.add(id); return result; }

  /**
   * The target index is read after removal. In [a, b, c], moving a after c gives [b, c] and then
   * inserts at 1+1, giving [b, c, a].
   */
  static void move(List<String> order, String moving, String target, boolean after) { if (moving.equals(target) || !order.contains(moving) || !order.contains(target)) return; order.remove(moving); order.add(order.indexOf(target) + (after ? 1 : 0), moving); }

  /**
   * A route destination wins first, then a matching country code for VLESS entries, then the first
   * non-empty of location, label and server.
   */
  static String country(JSONObject item) {
    String route = ServerPresentation.routeDestination(item); if (!route.isEmpty()) return countryName(route);
    if (VlessProfile.isVless(item)) { String code = ServerPresentation.value(item, "country_code"); for (String[] country : COUNTRIES) if (country[2].equalsIgnoreCase(code)) return country[0]; }
    String location = ServerPresentation.value(item, "location"); if (location.isEmpty()) location = ServerPresentation.value(item, "label"); if (location.isEmpty()) location = ServerPresentation.value(item, "server"); return countryName(location);
  }

  /**
   * Matching is a case-insensitive prefix test on either name, so "germany-2" becomes "Германия".
   * Text with no match is returned unchanged.
   */
  private static String countryName(String value) { for (String[] country : COUNTRIES) if (value.regionMatches(true, 0, country[0], 0, country[0].length()) || value.regionMatches(true, 0, country[1], 0, country[1].length())) return country[0]; return value; }

  /**
   * A missing or unparseable timestamp yields null, which date mode places last.
   */
  private static OffsetDateTime issued(JSONObject item) { try { return OffsetDateTime.parse(ServerPresentation.value(item, "issued_at")); } catch (Exception ignored) { return null; } }

  static List<JSONObject> sorted(List<JSONObject> servers, String protocol, String mode, List<String> manual, Function<JSONObject, String> label) {
    List<JSONObject> result = new ArrayList<>(servers);
    // Every server has a position, because merge appends any ids missing from the saved order.
    if (mode.equals("manual")) { List<String> order = merge(manual, result); result.sort(Comparator.comparingInt(item -> order.indexOf(id(item)))); return result; }
    if (protocol.equals("awg") && mode.equals("date")) {
      boolean dates = false; for (JSONObject item : result) if (issued(item) != null) { dates = true; break; }
      // Newest first by instant, so different offsets compare correctly; undated entries go to the
      // end.
      if (dates) { result.sort((left, right) -> { OffsetDateTime one = issued(left), two = issued(right); if (one == null) return two == null ? 0 : 1; if (two == null) return -1; return two.toInstant().compareTo(one.toInstant()); }); return result; }
      // With no dates at all, the incoming order is simply reversed.
      Collections.reverse(result); return result;
    }
    // Ties on country are broken by the caller's label, so servers group per country.
    result.sort((left, right) -> { int country = natural(country(left), country(right)); return country != 0 ? country : natural(label.apply(left), label.apply(right)); });
    return result;
  }

  /**
   * Returns a negative number, zero or a positive number. When one string runs out of parts first,
   * it sorts first.
   */
  private static int natural(String left, String right) {
    Collator collator = Collator.getInstance(new Locale("ru", "RU")); collator.setStrength(Collator.SECONDARY); Matcher one = PARTS.matcher(left), two = PARTS.matcher(right);
    while (true) { boolean leftPart = one.find(), rightPart = two.find(); if (!leftPart || !rightPart) return Boolean.compare(leftPart, rightPart); String leftText = one.group(), rightText = two.group(); int result;
    // Leading zeros are stripped but one zero is kept, as in "000" → "0". Digit runs are then
    // compared by length before characters, so long numbers cannot overflow: "Server 2" precedes
    // "Server 10". Text runs use the Russian collator at secondary strength, which ignores case
    // differences.
    if (Character.isDigit(leftText.charAt(0)) && Character.isDigit(rightText.charAt(0))) { String a = leftText.replaceFirst("^0+(?!$)", ""), b = rightText.replaceFirst("^0+(?!$)", ""); result = Integer.compare(a.length(), b.length()); if (result == 0) result = a.compareTo(b); } else result = collator.compare(leftText, rightText);
    if (result != 0) return result; }
  }
}
