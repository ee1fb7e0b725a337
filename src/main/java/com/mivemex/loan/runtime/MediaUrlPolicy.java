/*
 * Accepts chat image references only when they match the fixed generated-image path pattern, and
 * rewrites them onto CHAT_ORIGIN. candidatePath does the shared URL and path checks. resolveFixed
 * then allows only relative paths or URLs already on the chat origin, while resolveVerified checks
 * the source's origin against a JSON policy of allowed origins. The helpers signal rejection with
 * an empty string; resolveVerified throws IOException instead.
 */
package com.mivemex.loan.runtime;

import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Validates chat image URLs and maps them onto the chat origin. */
public final class MediaUrlPolicy {
    public static final String CHAT_ORIGIN = "https://chat.example";
    private MediaUrlPolicy() {}

    public static String origin(String source) {
        try {
            URI uri = new URI(source);
            String host = uri.getHost();
            // Accepts only a bare lowercase https origin. Any port, path or trailing slash fails
            // the exact string comparison, and an all-digit-and-dot host fails the numeric check.
            if (host == null || host.length() > 253 || host.matches("[0-9.]+")
                    || !source.equals("https://" + host)
                    || !host.equals(host.toLowerCase(Locale.ROOT))) return "";
            String[] labels = host.split("\\.", -1);
            if (labels.length < 2) return "";
            for (String label : labels) {
                // Each label has 1 to 63 lowercase letters, digits or hyphens and does not start
                // or end with a hyphen. At least two labels are required.
                if (!label.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")) {
                    return "";
                }
            }
            return source;
        } catch (Exception ignored) { return ""; }
    }

    public static String candidatePath(String value) {
        if (value == null) return "";
        try {
            URI uri = new URI(value);
            if (uri.getRawQuery() != null || uri.getRawFragment() != null
                    || uri.getRawUserInfo() != null) return "";
            if (uri.isAbsolute()) {
                // Absolute URLs must use the https scheme, and their authority must pass origin,
                // which also rules out ports. Relative values must start with "/" and carry no
                // authority, so "//host/..." is rejected.
                if (origin("https://" + uri.getRawAuthority()).isEmpty()
                        || !"https".equals(uri.getScheme())) return "";
            } else if (uri.getRawAuthority() != null || !value.startsWith("/")) return "";
            String path = uri.getRawPath();
            // Example accepted path:
            // /contracts-generated/chat-image-1234567890123-0123456789ab.png.
            return path != null && path.matches("/contracts-generated/chat-image-[0-9]{13}-[0-9a-f]{12}\\.(jpg|png|webp|gif)") ? path : "";
        } catch (Exception ignored) { return ""; }
    }

    /** Resolves only relative paths or URLs already on the chat origin. */
    public static String resolveFixed(String source) {
        String path = candidatePath(source);
        if (path.isEmpty()) return "";
        if (source.startsWith("/") || source.equals(CHAT_ORIGIN + path)) return CHAT_ORIGIN + path;
        return "";
    }

    public static String resolveVerified(String source, String json) throws Exception {
        String path = candidatePath(source);
        if (path.isEmpty()) throw new IOException("Invalid chat image");
        JSONObject policy = new JSONObject(json);
        // A version of 1.0 also passes, because the number is compared as a double.
        if (!(policy.get("version") instanceof Number
                && policy.getDouble("version") == 1)
                || !CHAT_ORIGIN.equals(policy.get("chatOrigin"))) {
            throw new IOException("Invalid media policy");
        }
        JSONArray origins = policy.getJSONArray("sourceOrigins");
        if (origins.length() < 1 || origins.length() > 18)
            throw new IOException("Invalid media origins");
        Set<String> allowed = new HashSet<>();
        for (int index = 0; index < origins.length(); index++) {
            Object candidate = origins.get(index);
            // Duplicate entries are rejected because the set add returns false.
            if (!(candidate instanceof String)
                    || origin((String) candidate).isEmpty()
                    || !allowed.add((String) candidate))
                throw new IOException("Invalid media origin");
        }
        if (!allowed.contains(CHAT_ORIGIN)
                || !allowed.contains(source.substring(0, source.length() - path.length())))
            throw new IOException("Unauthorized media origin");
        return CHAT_ORIGIN + path;
    }
}
