/*
 * Builds the sing-box JSON text, either by completing a user's sing-box config or by wrapping one
 * share-link outbound. generate chooses fromJson or fromOutbound by a leading "{", then always
 * replaces the inbounds with its own and adds a clash API block unless one is present. outbound
 * maps each supported scheme to sing-box fields and uses tls and transport for the shared parts.
 * Each generate stores a new SOCKS account in VlessConfigEditor.currentAccount and, outside proxy
 * mode, sets VlessConfigEditor.currentTarget once if it is unset; dns reads underlyingDns.
 */
package config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import app.channel.AppSettings;
import app.core.VlessConfigEditor;
import app.core.VlessTarget;
import app.model.SocksAccount;

/**
 * sing-box configs, from a sing-box JSON config or a share link. The result always has the local
 * SOCKS5 inbound 127.0.0.1:10808 (with a new account) and a clash API on loopback (outbound
 * selection and routing mode); outside proxy mode it also has the VLESS inbound on 127.0.0.1 that
 * the xray TUN bridge forwards to (VlessConfigEditor.currentTarget). Links get the outbound
 * "proxy", "direct", rules for the clash modes and a DNS server on the underlying network.
 */
public final class SingboxConfig {
    /**
     * DNS servers of the underlying (non-VPN) networks, IPv4 first; set before generate by
     * BridgeUtils.writeConfigAndGetPath. Empty: the system resolver.
     */
    public static volatile List<String> underlyingDns = new ArrayList<>();

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private SingboxConfig() {}

    /**
     * The sing-box config for a sing-box JSON config or a share link. proxyMode leaves out the
     * VLESS inbound of the TUN bridge. Throws IllegalArgumentException for input it cannot use.
     */
    public static String generate(String jsonOrLink, boolean proxyMode) {
        // jsonOrLink must not be null; whitespace around it is ignored.
        String text = jsonOrLink.trim();
        JsonObject config;
        // A leading { means JSON; anything else is read as a share link.
        if (text.startsWith("{")) {
            config = fromJson(text);
        } else {
            JsonObject outbound = outbound(text);
            if (outbound == null) {
                throw new IllegalArgumentException("Invalid or unsupported config link");
            }
            config = fromOutbound(outbound);
        }

        // Any inbounds in a user's JSON are dropped and replaced, so the local SOCKS port and the
        // bridge always come from this class.
        JsonArray inbounds = new JsonArray();
        inbounds.add(socksInbound());
        if (!proxyMode) {
            inbounds.add(bridgeInbound());
        }
        config.add("inbounds", inbounds);

        // A user's experimental object is kept, while a non-object value is replaced by a new
        // object.
        JsonObject experimental = config.has("experimental") && config.get("experimental").isJsonObject()
                ? config.getAsJsonObject("experimental") : new JsonObject();
        // An existing clash_api is left as it is, with its own controller address and secret.
        if (!experimental.has("clash_api")) {
            JsonObject clashApi = new JsonObject();
            clashApi.addProperty("external_controller", "127.0.0.1:" + freePort());
            clashApi.addProperty("secret", VlessConfigEditor.randomToken(16));
            // In Rule mode the clash_mode rules of fromOutbound do not match, so traffic follows
            // the remaining rules and route.final.
            clashApi.addProperty("default_mode", "Rule");
            experimental.add("clash_api", clashApi);
        }
        config.add("experimental", experimental);
        return GSON.toJson(config);
    }

    /** A user's sing-box config: it must be an object with at least one outbound. */
    private static JsonObject fromJson(String text) {
        JsonElement element;
        try {
            // Gson's parse errors are rethrown as IllegalArgumentException, the error type
            // generate documents.
            element = JsonParser.parseString(text);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid sing-box config: " + e.getMessage());
        }
        if (!element.isJsonObject()) {
            throw new IllegalArgumentException("Invalid sing-box config: not a JSON object");
        }
        JsonObject config = element.getAsJsonObject();
        JsonElement outbounds = config.get("outbounds");
        // An empty outbounds array is rejected just like a missing one.
        if (outbounds == null || !outbounds.isJsonArray() || outbounds.getAsJsonArray().isEmpty()) {
            throw new IllegalArgumentException("Invalid sing-box config: no outbounds");
        }
        // log and dns are added only when absent, so a user's own blocks are kept.
        if (!config.has("log")) {
            config.add("log", log());
        }
        if (!config.has("dns")) {
            config.add("dns", dns());
        }
        return config;
    }

    /** The config around one link outbound: DNS, proxy and direct, clash-mode rules. */
    private static JsonObject fromOutbound(JsonObject proxy) {
        JsonObject direct = new JsonObject();
        direct.addProperty("type", "direct");
        direct.addProperty("tag", "direct");
        JsonArray outbounds = new JsonArray();
        outbounds.add(proxy);
        outbounds.add(direct);

        JsonArray rules = new JsonArray();
        // Rules run in order: sniffing comes first, then Direct mode sends everything to direct
        // and Global mode sends everything to proxy; in Rule mode neither matches and "final"
        // sends traffic to proxy.
        JsonObject sniff = new JsonObject();
        sniff.addProperty("action", "sniff");
        rules.add(sniff);
        rules.add(clashModeRule("Direct", "direct"));
        rules.add(clashModeRule("Global", "proxy"));
        JsonObject route = new JsonObject();
        route.add("rules", rules);
        route.addProperty("final", "proxy");
        // Outbound server domains are resolved with the "local" DNS server from dns().
        route.addProperty("default_domain_resolver", "local");

        JsonObject config = new JsonObject();
        config.add("log", log());
        config.add("dns", dns());
        config.add("outbounds", outbounds);
        config.add("route", route);
        return config;
    }

    private static JsonObject clashModeRule(String mode, String outbound) {
        JsonObject rule = new JsonObject();
        rule.addProperty("clash_mode", mode);
        rule.addProperty("outbound", outbound);
        return rule;
    }

    private static JsonObject log() {
        JsonObject log = new JsonObject();
        // sing-box spells xray's "warning" as "warn"; log lines carry timestamps.
        log.addProperty("level", ConfigBuilder.logLevel().equals("debug") ? "debug" : "warn");
        log.addProperty("timestamp", true);
        return log;
    }

    /** One DNS server "local": the first underlying DNS server over UDP, else the system resolver. */
    private static JsonObject dns() {
        // The volatile field is read once, so a reassignment between the empty check and get(0)
        // cannot change the list used.
        List<String> servers = underlyingDns;
        JsonObject local = new JsonObject();
        if (servers != null && !servers.isEmpty()) {
            local.addProperty("type", "udp");
            local.addProperty("tag", "local");
            // Only the first address is used, so with the list ordered IPv4 first it is an IPv4
            // server whenever one exists.
            local.addProperty("server", servers.get(0));
        } else {
            // Type "local" uses the system resolver.
            local.addProperty("type", "local");
            local.addProperty("tag", "local");
        }
        JsonArray list = new JsonArray();
        list.add(local);
        JsonObject dns = new JsonObject();
        dns.add("servers", list);
        dns.addProperty("final", "local");
        return dns;
    }

    /** SOCKS5 on 127.0.0.1:10808 with a new account (also kept in VlessConfigEditor.currentAccount). */
    private static JsonObject socksInbound() {
        // Uses the same port as xray's SOCKS inbound; each generate replaces
        // VlessConfigEditor.currentAccount with a new account.
        SocksAccount account = VlessConfigEditor.newRandomAccount();
        VlessConfigEditor.currentAccount = account;
        JsonObject user = new JsonObject();
        user.addProperty("username", account.user);
        user.addProperty("password", account.password);
        JsonArray users = new JsonArray();
        users.add(user);
        JsonObject inbound = new JsonObject();
        inbound.addProperty("type", "socks");
        inbound.addProperty("tag", "socks-in");
        inbound.addProperty("listen", "127.0.0.1");
        inbound.addProperty("listen_port", ConfigBuilder.SOCKS_PORT);
        inbound.add("users", users);
        return inbound;
    }

    /**
     * The VLESS inbound the xray TUN bridge's "proxy" outbound is pointed at. Its port and id are
     * chosen once per process (VlessConfigEditor.currentTarget), so a later validation does not
     * move them away from a running core.
     */
    private static JsonObject bridgeInbound() {
        // Created only while VlessConfigEditor.currentTarget is null; later calls reuse the same
        // id and port.
        VlessTarget target = VlessConfigEditor.currentTarget;
        if (target == null) {
            // A random UUID as the user id and a free loopback port.
            target = new VlessTarget(UUID.randomUUID().toString(), freePort());
            VlessConfigEditor.currentTarget = target;
        }
        JsonObject user = new JsonObject();
        user.addProperty("uuid", target.id);
        JsonArray users = new JsonArray();
        users.add(user);
        JsonObject inbound = new JsonObject();
        inbound.addProperty("type", "vless");
        inbound.addProperty("tag", "bridge-in");
        inbound.addProperty("listen", "127.0.0.1");
        inbound.addProperty("listen_port", target.port);
        inbound.add("users", users);
        return inbound;
    }

    private static int freePort() {
        // Binding port 0 on loopback lets the system pick a free port, which is returned after the
        // socket closes; a failure becomes IllegalStateException rather than
        // IllegalArgumentException.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException("no free loopback port: " + e.getMessage(), e);
        }
    }

    /** The sing-box outbound (tag "proxy") of a share link; null when the link is not supported. */
    static JsonObject outbound(String link) {
        // Unlike ConfigBuilder.parse, this also accepts hysteria2, hy2 and tuic, and ss links with
        // a plugin.
        ShareLink parsed = ShareLink.parse(link);
        if (parsed == null) {
            return null;
        }
        JsonObject outbound = new JsonObject();
        outbound.addProperty("tag", "proxy");
        JsonObject tls = null;
        switch (parsed.scheme) {
            case "vless":
            case "vmess": {
                // vless and vmess both need the UUID in the user part and write it as "uuid".
                if (parsed.user == null || parsed.user.isEmpty()) {
                    return null;
                }
                outbound.addProperty("type", parsed.scheme);
                server(outbound, parsed);
                outbound.addProperty("uuid", parsed.user);
                if (parsed.scheme.equals("vless")) {
                    String flow = parsed.param("flow", "");
                    if (!flow.isEmpty()) {
                        outbound.addProperty("flow", flow);
                    }
                    // vless security defaults to none; only tls or reality produce a tls object.
                    tls = tls(parsed, parsed.param("security", "none"));
                } else {
                    outbound.addProperty("security", parsed.param("scy", "auto"));
                    outbound.addProperty("alter_id", parseInt(parsed.param("aid", "0")));
                    // For vmess, only tls=tls enables TLS, so reality is never chosen here.
                    tls = tls(parsed, "tls".equals(parsed.params.get("tls")) ? "tls" : "none");
                }
                JsonObject transport = transport(parsed);
                if (transport != null) {
                    outbound.add("transport", transport);
                }
                break;
            }
            case "trojan": {
                if (parsed.user == null || parsed.user.isEmpty()) {
                    return null;
                }
                outbound.addProperty("type", "trojan");
                server(outbound, parsed);
                outbound.addProperty("password", parsed.user);
                // trojan defaults to TLS when security is missing or empty.
                tls = tls(parsed, parsed.param("security", "tls"));
                JsonObject transport = transport(parsed);
                if (transport != null) {
                    outbound.add("transport", transport);
                }
                break;
            }
            case "ss": {
                // The credential is parsed the same way as for xray: plain or Base64
                // "method:password".
                String[] methodAndPassword = ConfigBuilder.shadowsocksCredential(parsed.user);
                if (methodAndPassword == null) {
                    return null;
                }
                outbound.addProperty("type", "shadowsocks");
                server(outbound, parsed);
                outbound.addProperty("method", methodAndPassword[0]);
                outbound.addProperty("password", methodAndPassword[1]);
                String plugin = parsed.param("plugin", "");
                if (!plugin.isEmpty()) {
                    // plugin=obfs-local;obfs=http gives plugin "obfs-local" and plugin_opts
                    // "obfs=http"; without a semicolon no options are written.
                    int semicolon = plugin.indexOf(';');
                    outbound.addProperty("plugin", semicolon >= 0 ? plugin.substring(0, semicolon) : plugin);
                    if (semicolon >= 0) {
                        outbound.addProperty("plugin_opts", plugin.substring(semicolon + 1));
                    }
                }
                break;
            }
            case "hysteria2":
            // hy2 is accepted as an alias, and both become type hysteria2.
            case "hy2": {
                if (parsed.user == null || parsed.user.isEmpty()) {
                    return null;
                }
                outbound.addProperty("type", "hysteria2");
                server(outbound, parsed);
                outbound.addProperty("password", parsed.user);
                String obfs = parsed.param("obfs", "");
                if (!obfs.isEmpty()) {
                    JsonObject obfsObject = new JsonObject();
                    obfsObject.addProperty("type", obfs);
                    // obfs-password defaults to an empty string when obfs is set without it.
                    obfsObject.addProperty("password", parsed.param("obfs-password", ""));
                    outbound.add("obfs", obfsObject);
                }
                // hysteria2 and tuic always use TLS, and their security parameter is not read.
                tls = tls(parsed, "tls");
                break;
            }
            case "tuic": {
                // tuic's user part is "uuid:password" split at the first colon; a missing colon or
                // an empty uuid rejects the link.
                int colon = parsed.user == null ? -1 : parsed.user.indexOf(':');
                if (colon <= 0) {
                    return null;
                }
                outbound.addProperty("type", "tuic");
                server(outbound, parsed);
                outbound.addProperty("uuid", parsed.user.substring(0, colon));
                outbound.addProperty("password", parsed.user.substring(colon + 1));
                // The congestion control algorithm defaults to cubic.
                outbound.addProperty("congestion_control", parsed.param("congestion_control", "cubic"));
                tls = tls(parsed, "tls");
                break;
            }
            default:
                return null;
        }
        // A tls object is attached only when the scheme's security was tls or reality.
        if (tls != null) {
            outbound.add("tls", tls);
        }
        return outbound;
    }

    private static void server(JsonObject outbound, ShareLink link) {
        outbound.addProperty("server", link.host);
        outbound.addProperty("server_port", link.port);
    }

    /** sing-box's tls object for the link's security ("tls" or "reality"); null for none. */
    private static JsonObject tls(ShareLink link, String security) {
        if (!security.equals("tls") && !security.equals("reality")) {
            return null;
        }
        JsonObject tls = new JsonObject();
        tls.addProperty("enabled", true);
        // server_name falls back from sni to peer, then to host, then to the server address,
        // skipping missing or empty values at each step.
        tls.addProperty("server_name", link.param("sni", link.param("peer", link.param("host", link.host))));
        // Either flag set to 1 adds insecure: true; otherwise the key is left out.
        if ("1".equals(link.params.get("insecure")) || "1".equals(link.params.get("allowInsecure"))) {
            tls.addProperty("insecure", true);
        }
        String alpn = link.param("alpn", "");
        if (!alpn.isEmpty()) {
            JsonArray list = new JsonArray();
            for (String protocol : Arrays.asList(alpn.split(","))) {
                list.add(protocol);
            }
            tls.add("alpn", list);
        }
        // reality defaults to a chrome uTLS fingerprint, while plain TLS gets uTLS only when fp is
        // given.
        String fingerprint = link.param("fp", security.equals("reality") ? "chrome" : "");
        if (!fingerprint.isEmpty()) {
            JsonObject utls = new JsonObject();
            utls.addProperty("enabled", true);
            utls.addProperty("fingerprint", fingerprint);
            tls.add("utls", utls);
        }
        // A missing public_key or short_id is written as an empty string.
        if (security.equals("reality")) {
            JsonObject reality = new JsonObject();
            reality.addProperty("enabled", true);
            reality.addProperty("public_key", link.param("pbk", ""));
            reality.addProperty("short_id", link.param("sid", ""));
            tls.add("reality", reality);
        }
        return tls;
    }

    /** sing-box's transport object (ws, grpc, http, httpupgrade); null for plain TCP. */
    private static JsonObject transport(ShareLink link) {
        // vmess reads the network from "net" and other schemes from "type"; tcp and unknown
        // networks return null, so the outbound gets no transport key.
        String network = link.param(link.scheme.equals("vmess") ? "net" : "type", "tcp");
        String host = link.param("host", "");
        String path = link.param("path", "");
        JsonObject transport = new JsonObject();
        switch (network) {
            case "ws": {
                transport.addProperty("type", "ws");
                transport.addProperty("path", path.isEmpty() ? "/" : path);
                if (!host.isEmpty()) {
                    JsonObject headers = new JsonObject();
                    headers.addProperty("Host", host);
                    transport.add("headers", headers);
                }
                return transport;
            }
            case "httpupgrade": {
                transport.addProperty("type", "httpupgrade");
                transport.addProperty("path", path.isEmpty() ? "/" : path);
                if (!host.isEmpty()) {
                    transport.addProperty("host", host);
                }
                return transport;
            }
            case "grpc": {
                transport.addProperty("type", "grpc");
                // service_name falls back to path when serviceName is absent.
                transport.addProperty("service_name", link.param("serviceName", path));
                return transport;
            }
            case "h2":
            case "http": {
                // h2 and http both become sing-box's "http" transport, with the Host given as a
                // one-element list.
                transport.addProperty("type", "http");
                transport.addProperty("path", path.isEmpty() ? "/" : path);
                if (!host.isEmpty()) {
                    JsonArray hosts = new JsonArray();
                    hosts.add(host);
                    transport.add("host", hosts);
                }
                return transport;
            }
            default:
                return null;
        }
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
