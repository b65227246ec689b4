/*
 * Turns a startup failure into a one-line message for the user. The message holds the stage, a
 * coarse type for the outermost throwable, a short hash tag and any known keywords. describe walks
 * the cause chain once. Each level adds its class name and message to a buffer, and that buffer
 * feeds fingerprint. The lowercased message of each level is also scanned for HINTS. The full
 * exception text never appears in the result. Only the matched keywords and an 8-hex-digit tag do,
 * and identical cause chains always yield the same tag.
 */
package com.torsatec.android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.AEADBadTagException;

import org.json.JSONException;

final class VlessStartupError {
    /**
     * Stage names are copied verbatim into the message, so renaming a constant changes what users
     * see.
     */
    enum Stage { PREPARE, PROFILE_READ, NETWORK, INTERFACE, CORE_INIT, PROFILE_BUILD, CORE_START, CORE_STATE, NETWORK_WATCH }
    /**
     * Matching is a plain substring test on lowercased text, so short entries such as "tun" or
     * "dns" also match inside longer words.
     */
    private static final String[] HINTS = {
        "permission denied", "operation not permitted", "operation not supported",
        "not supported", "invalid argument", "bad file descriptor", "file exists",
        "address already in use", "no such file", "too many open files",
        "cannot allocate memory", "out of memory", "network is unreachable",
        "failed to create", "failed to start", "failed to load",
        "tun", "netlink", "socket", "dns", "geoip", "geosite",
        "reality", "vless", "certificate"
    };

    static String describe(Stage stage, Throwable failure) {
        StringBuilder raw = new StringBuilder();
        List<String> hints = new ArrayList<>();
        String type = "Exception";
        int depth = 0;
        // Walks at most six levels of the cause chain.
        for (Throwable current = failure; current != null && depth < 6; current = current.getCause(), depth++) {
            // Only the outermost throwable decides the type shown; deeper causes add only to the
            // tag and the keywords.
            if (depth == 0) type = knownType(current);
            String message = current.getMessage();
            // A null message becomes empty, so the tag still covers the class name and the colon.
            String visible = message == null ? "" : message;
            raw.append(current.getClass().getName()).append(':').append(visible).append('\n');
            String lowered = visible.toLowerCase(Locale.ROOT);
            // Keywords keep their order of first discovery: outer levels first, and array order
            // within a level. A keyword found at several depths is listed once.
            for (String hint : HINTS) if (lowered.contains(hint) && !hints.contains(hint)) hints.add(hint);
        }
        // For example, stage NETWORK with a bare IOException gives
        // "…[NETWORK/IOException/xxxxxxxx]", where the last part is 8 hex digits.
        String base = "Не удалось запустить VLESS [" + stage.name() + "/" + type + "/" + fingerprint(raw.toString()) + "]";
        return base + (hints.isEmpty() ? "" : " · " + String.join(", ", hints));
    }

    /**
     * AEADBadTagException is a GeneralSecurityException, so it must be tested first or it would be
     * reported as the broader type.
     */
    private static String knownType(Throwable failure) {
        if (failure instanceof LinkageError) return "LinkageError";
        if (failure instanceof SecurityException) return "SecurityException";
        if (failure instanceof AEADBadTagException) return "AEADBadTagException";
        if (failure instanceof GeneralSecurityException) return "GeneralSecurityException";
        if (failure instanceof IOException) return "IOException";
        if (failure instanceof IllegalArgumentException) return "IllegalArgumentException";
        if (failure instanceof IllegalStateException) return "IllegalStateException";
        if (failure instanceof JSONException) return "JSONException";
        return "Exception";
    }

    private static String fingerprint(String raw) {
        try {
            byte[] sum = MessageDigest.getInstance("SHA-256")
                .digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder();
            // Only the first 4 digest bytes are used, giving 8 lowercase hex digits. The mask maps
            // a signed byte such as -1 to 255, so it prints as "ff".
            for (int index = 0; index < 4; index++) output.append(String.format(Locale.ROOT, "%02x", sum[index] & 255));
            return output.toString();
        } catch (NoSuchAlgorithmException ignored) {
            // A fixed tag keeps describe returning a message even without the algorithm.
            return "unknown";
        }
    }
}
