/*
 * Splits share-link text into its parts with plain string searches. parse cuts off the scheme,
 * then the fragment as name, then the query, one trailing slash, the user part before the last @,
 * and finally host and port at the last colon. vmess links take a separate path, parseVmess, which
 * Base64-decodes a JSON object and copies its primitive values into params. The fields are final,
 * and ConfigBuilder and SingboxConfig read them directly after parse.
 */
package config;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A share link taken apart: scheme, credential (user part), server, port, query parameters and
 * name. vmess links (Base64 JSON) are read into the same fields, their JSON keys becoming
 * parameters. Shared by the xray (ConfigBuilder) and sing-box (SingboxConfig) builders.
 */
final class ShareLink {
    /**
     * Always lower case, as returned by schemeOf; vmess links always have "vmess".
     */
    final String scheme;
    /**
     * The percent-decoded user part (a UUID, a password or an ss credential); it is null when the
     * link has no @ and is not a legacy ss link.
     */
    final String user;
    /**
     * The brackets of an IPv6 host are removed, so "[::1]" becomes "::1".
     */
    final String host;
    final int port;
    /**
     * The decoded query parameters in link order, or every primitive vmess JSON value as a string;
     * a repeated key keeps its last value.
     */
    final Map<String, String> params;
    /**
     * The decoded fragment or the vmess "ps" value, and empty when there is neither.
     */
    final String name;

    private ShareLink(String scheme, String user, String host, int port, Map<String, String> params, String name) {
        this.scheme = scheme;
        this.user = user;
        this.host = host;
        this.port = port;
        this.params = params;
        this.name = name;
    }

    /** The link's scheme in lower case ("vless", "ss", ...), or null when the text is not a link. */
    static String schemeOf(String text) {
        String trimmed = text.trim();
        int colon = trimmed.indexOf("://");
        // colon <= 0 rejects text without "://" as well as text that begins with it.
        if (colon <= 0) {
            return null;
        }
        String scheme = trimmed.substring(0, colon);
        for (int i = 0; i < scheme.length(); i++) {
            char c = scheme.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.') {
                return null;
            }
        }
        return scheme.toLowerCase(Locale.ROOT);
    }

    /** Parses the link; null when it is not a link or lacks a server or port. */
    static ShareLink parse(String text) {
        String scheme = schemeOf(text);
        if (scheme == null) {
            return null;
        }
        // The extra 3 skips the "://" after the scheme.
        String rest = text.trim().substring(scheme.length() + 3);
        if (scheme.equals("vmess")) {
            return parseVmess(rest);
        }
        String name = "";
        // The name is cut off first, so a ?, @ or : inside it is not read as query, user or port.
        int hash = rest.indexOf('#');
        if (hash >= 0) {
            name = decode(rest.substring(hash + 1));
            rest = rest.substring(0, hash);
        }
        Map<String, String> params = new LinkedHashMap<>();
        int question = rest.indexOf('?');
        if (question >= 0) {
            // A pair without = gets an empty value, so "?a&b=1" gives a="" and b="1"; the empty
            // pairs from "&&" are skipped.
            for (String pair : rest.substring(question + 1).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq >= 0 ? pair.substring(0, eq) : pair;
                params.put(decode(key), eq >= 0 ? decode(pair.substring(eq + 1)) : "");
            }
            rest = rest.substring(0, question);
        }
        // A single slash before the query, as in "h:443/?type=ws", is dropped so that the port
        // parses.
        if (rest.endsWith("/")) {
            rest = rest.substring(0, rest.length() - 1);
        }
        String user = null;
        // The last @ is used, so any earlier @ stays in the user part.
        int at = rest.lastIndexOf('@');
        if (at >= 0) {
            user = decode(rest.substring(0, at));
            rest = rest.substring(at + 1);
        } else if (scheme.equals("ss")) {
            // Legacy form: the whole "method:password@host:port" is Base64.
            String plain = decodeBase64(rest);
            // The decoded legacy text must contain an @, otherwise the link is rejected.
            if (plain == null || plain.lastIndexOf('@') < 0) {
                return null;
            }
            at = plain.lastIndexOf('@');
            user = plain.substring(0, at);
            rest = plain.substring(at + 1);
        }
        // Splitting at the last colon keeps the colons of "[::1]:443" in the host; a colon at the
        // start or at the end means there is no host or no port.
        int colon = rest.lastIndexOf(':');
        if (colon <= 0 || colon == rest.length() - 1) {
            return null;
        }
        String host = rest.substring(0, colon);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        // The port must lie in 1..65535, so 0 or 70000 rejects the link.
        Integer port = parsePort(rest.substring(colon + 1));
        if (port == null || host.isEmpty()) {
            return null;
        }
        return new ShareLink(scheme, user, host, port, params, name);
    }

    private static ShareLink parseVmess(String encoded) {
        String json = decodeBase64(encoded);
        if (json == null) {
            return null;
        }
        JsonObject object;
        try {
            JsonElement element = JsonParser.parseString(json);
            if (!element.isJsonObject()) {
                return null;
            }
            object = element.getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
        Map<String, String> params = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            // Nested objects, arrays and nulls are skipped, and numbers become strings, so port
            // 443 becomes "443".
            if (value.isJsonPrimitive()) {
                params.put(entry.getKey(), value.getAsString());
            }
        }
        String host = params.get("add");
        Integer port = params.containsKey("port") ? parsePort(params.get("port")) : null;
        String id = params.get("id");
        // add (the server), port and id are required; ps is optional.
        if (host == null || host.isEmpty() || port == null || id == null || id.isEmpty()) {
            return null;
        }
        String name = params.containsKey("ps") ? params.get("ps") : "";
        return new ShareLink("vmess", id, host, port, params, name);
    }

    private static Integer parsePort(String text) {
        try {
            int port = Integer.parseInt(text.trim());
            return port > 0 && port < 65536 ? port : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A missing or empty value returns fallback, so "?sni=" behaves as if sni were absent.
     */
    String param(String key, String fallback) {
        String value = params.get(key);
        return value == null || value.isEmpty() ? fallback : value;
    }

    static String decode(String text) {
        try {
            // Plus signs are escaped first so that URLDecoder keeps a literal + instead of turning
            // it into a space; a malformed escape returns the raw text.
            return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /** Decodes standard or URL-safe Base64 with or without padding; null when it is not Base64. */
    static String decodeBase64(String text) {
        // The URL-safe characters - and _ are mapped to + and / before decoding; a decoder error
        // gives null.
        String cleaned = text.trim().replace('-', '+').replace('_', '/');
        try {
            return new String(Base64.decode(cleaned, Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
