/*
 * Turns a server's JSON record into a display name and a two-letter country code for the server
 * list. routeDestination is the shared first step: for non-VLESS servers it reads route-shaped
 * "location" or "label" text leading out of Russia and returns the destination part, and it falls
 * back to a few fixed "server" ids. name and countryCode both prefer that destination and
 * otherwise fall back to plain fields read through value and code. Those two helpers turn missing,
 * non-scalar or "null" entries into empty strings.
 */
package com.torsatec.android;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class ServerPresentation {
    /**
     * Keys are uppercase codes. name applies this map only when a whole field value equals a key,
     * so a label of "de" shows as "Germany".
     */
    private static final Map<String,String> COUNTRIES = Map.ofEntries(
        Map.entry("CZ", "Czechia"), Map.entry("LV", "Latvia"), Map.entry("EE", "Estonia"),
        Map.entry("DE", "Germany"), Map.entry("PL", "Poland"), Map.entry("FR", "France"),
        Map.entry("FI", "Finland"), Map.entry("FL", "Finland"), Map.entry("SE", "Sweden"),
        Map.entry("NL", "Netherlands"), Map.entry("RO", "Romania"), Map.entry("RU", "Russia"),
        Map.entry("RS", "Russia"), Map.entry("US", "USA"), Map.entry("GB", "United Kingdom")
    );

    /**
     * Must match the whole text: an optional "Белый список" prefix with a dot separator, then РФ
     * or Россия, an arrow or dash, and a lazy capture that leaves trailing spaces out. For
     * example, "РФ → Латвия" captures "Латвия".
     */
    private static final Pattern ROUTE = Pattern.compile(
        "^(?:Белый\\s+список\\s*[·.]\\s*)?(?:РФ|Россия)\\s*(?:→|–|—|-)\\s*(.+?)\\s*$",
        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * Keys are lowercase Russian names, compared against the captured destination after
     * lowercasing with the root locale.
     */
    private static final Map<String,String> DESTINATIONS = Map.ofEntries(
        Map.entry("франция", "FR"), Map.entry("латвия", "LV"), Map.entry("швеция", "SE"),
        Map.entry("нидерланды", "NL"), Map.entry("эстония", "EE"), Map.entry("германия", "DE"),
        Map.entry("финляндия", "FI"), Map.entry("чехия", "CZ"), Map.entry("польша", "PL"),
        Map.entry("румыния", "RO"), Map.entry("сша", "US")
    );

    /**
     * Null input and VLESS servers give "". "location" is used only when non-empty. If the text
     * does not match ROUTE, the "server" id is compared case-insensitively, so "Russia_Sweden_Y"
     * gives "Швеция".
     */
    static String routeDestination(JSONObject server) {
        if (server == null || VlessProfile.isVless(server)) return "";
        String text = value(server, "location");
        if (text.isEmpty()) text = value(server, "label");
        Matcher match = ROUTE.matcher(text);
        if (match.matches()) return match.group(1).trim();
        switch (value(server, "server").toLowerCase(Locale.ROOT)) {
            case "russia_latvia": return "Латвия";
            case "russia_sweden": case "russia_sweden_y": return "Швеция";
            case "russia_france": return "Франция";
            default: return "";
        }
    }

    /**
     * Only String and Number values count. Booleans, objects, arrays and the text null in any case
     * give "", so callers can treat isEmpty as the single missing-value test.
     */
    static String value(JSONObject server, String key) {
        if (server == null || server.isNull(key)) return "";
        Object object = server.opt(key);
        if (!(object instanceof String) && !(object instanceof Number)) return "";
        String text = String.valueOf(object).trim();
        return text.equalsIgnoreCase("null") ? "" : text;
    }

    /**
     * "key_code" wins over "country_code". The uppercased result may be longer than two
     * characters.
     */
    static String code(JSONObject server) {
        String value = value(server, "key_code");
        if (value.isEmpty()) value = value(server, "country_code");
        return value.toUpperCase(Locale.ROOT);
    }

    /**
     * When a destination exists, the result comes only from it: DESTINATIONS first, then Russian
     * and English display names of every ISO country, else "" with no fallback to the codes.
     * Without one, a non-VLESS key_code "GE-Y" or "GE-Y-…" gives DE. Otherwise the first two
     * characters of code are used, so "fr-2" gives "FR" and a one-character code gives "".
     */
    static String countryCode(JSONObject server) {
        String destination = routeDestination(server);
        if (!destination.isEmpty()) {
            String known = DESTINATIONS.get(destination.toLowerCase(Locale.ROOT));
            if (known != null) return known;
            for (String iso2 : Locale.getISOCountries()) {
                Locale region = new Locale("", iso2);
                if (destination.equalsIgnoreCase(region.getDisplayCountry(new Locale("ru")))
                        || destination.equalsIgnoreCase(region.getDisplayCountry(Locale.ENGLISH)))
                    return iso2;
            }
            return "";
        }
        String explicitKey = value(server, "key_code").toUpperCase(Locale.ROOT);
        if (!VlessProfile.isVless(server) && (explicitKey.equals("GE-Y") || explicitKey.startsWith("GE-Y-"))) return "DE";
        String raw = code(server);
        return raw.length() < 2 ? "" : raw.substring(0, 2);
    }

    /**
     * A null server gives the selection prompt. A matched field is translated only if it is
     * exactly a COUNTRIES key, otherwise it is shown as is.
     */
    static String name(JSONObject server) {
        if (server == null) return "Выберите сервер";
        String destination = routeDestination(server);
        if (!destination.isEmpty()) return "Россия → " + destination;
        for (String key : new String[] {"label", "country_name", "country", "location", "server", "name"}) {
            String value = value(server, key);
            if (!value.isEmpty()) return COUNTRIES.getOrDefault(value.toUpperCase(Locale.ROOT), value);
        }
        // The destination is empty at this point, so countryCode takes its key_code path; key_code
        // "us-1" gives "USA".
        String byCode = COUNTRIES.get(countryCode(server));
        if (byCode != null) return byCode;
        return code(server).isEmpty() ? "VPN-сервер" : code(server);
    }
}
