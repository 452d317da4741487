/*
 * Turns a share link into an xray outbound map, and wraps an outbound map into a full xray JSON
 * config. parse runs the text through ShareLink and builds protocol settings for each scheme. For
 * every protocol except shadowsocks it also adds streamSettings. build copies the outbound under
 * tag "proxy", adds the inbounds, direct and block outbounds, routing and policy, then serialises
 * everything with Gson. Each build stores the account from VlessConfigEditor.newRandomAccount in
 * VlessConfigEditor.currentAccount, replacing the account of any earlier build. logLevel and
 * shadowsocksCredential are shared with SingboxConfig.
 */
package config;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;

import app.channel.AppSettings;
import app.core.RuRouting;
import app.core.VlessConfigEditor;
import app.model.SocksAccount;

/**
 * xray configs: share links (vless, vmess, trojan, shadowsocks) to an xray outbound, and the full
 * config around an outbound.
 */
public final class ConfigBuilder {
    /** The local SOCKS5 inbound of every config; its account is VlessConfigEditor.currentAccount. */
    public static final int SOCKS_PORT = 10808;

    /**
     * Only static members; the class is never instantiated.
     */
    private ConfigBuilder() {}

    /** The xray outbound (tag "proxy") of a share link; null when the link is not supported. */
    public static Map<String, Object> parse(String link) {
        // ShareLink.parse returns null for text without a scheme, a host or a valid port, and that
        // null ends here as an unsupported link.
        ShareLink parsed = ShareLink.parse(link);
        if (parsed == null) {
            return null;
        }
        // Every switch case that does not return assigns both variables, so both are set once the
        // switch is left.
        Map<String, Object> settings;
        String protocol;
        switch (parsed.scheme) {
            case "vless": {
                // vless needs its UUID in the user part; a link without one gives no outbound.
                if (parsed.user == null || parsed.user.isEmpty()) {
                    return null;
                }
                Map<String, Object> user = new LinkedHashMap<>();
                user.put("id", parsed.user);
                // param treats a missing and an empty value alike, so "encryption=" also becomes
                // "none".
                user.put("encryption", parsed.param("encryption", "none"));
                // flow is written only when the link sets it, so links without it produce no empty
                // flow key.
                String flow = parsed.param("flow", "");
                if (!flow.isEmpty()) {
                    user.put("flow", flow);
                }
                settings = vnext(parsed, user);
                protocol = "vless";
                break;
            }
            // No user check is needed for vmess, because ShareLink.parseVmess already rejects a
            // missing or empty id; aid and scy are JSON keys read as parameters.
            case "vmess": {
                Map<String, Object> user = new LinkedHashMap<>();
                user.put("id", parsed.user);
                // A non-numeric aid such as "x" becomes 0 instead of failing the link.
                user.put("alterId", parseInt(parsed.param("aid", "0")));
                user.put("security", parsed.param("scy", "auto"));
                settings = vnext(parsed, user);
                protocol = "vmess";
                break;
            }
            case "trojan": {
                if (parsed.user == null || parsed.user.isEmpty()) {
                    return null;
                }
                // trojan uses the "servers" list form rather than vnext, and the password comes
                // from the user part.
                Map<String, Object> server = server(parsed);
                server.put("password", parsed.user);
                settings = Collections.singletonMap("servers", Collections.singletonList(server));
                protocol = "trojan";
                break;
            }
            case "ss": {
                // The credential is plain or Base64 "method:password"; for example
                // "aes-256-gcm:secret" gives the method aes-256-gcm and the password secret.
                String[] methodAndPassword = shadowsocksCredential(parsed.user);
                // xray has no shadowsocks plugins (obfs, v2ray-plugin): such links go to sing-box.
                if (methodAndPassword == null || !parsed.param("plugin", "").isEmpty()) {
                    return null;
                }
                Map<String, Object> server = server(parsed);
                server.put("method", methodAndPassword[0]);
                server.put("password", methodAndPassword[1]);
                settings = Collections.singletonMap("servers", Collections.singletonList(server));
                // xray calls this protocol "shadowsocks", while the link scheme is "ss".
                protocol = "shadowsocks";
                break;
            }
            // Other schemes, such as hysteria2 or tuic, have no xray outbound here;
            // SingboxConfig.outbound builds those.
            default:
                return null;
        }
        Map<String, Object> outbound = new LinkedHashMap<>();
        // build's routing and RuRouting.buildRoutingRules("proxy") refer to this tag.
        outbound.put("tag", "proxy");
        outbound.put("protocol", protocol);
        outbound.put("settings", settings);
        // Shadowsocks outbounds get no streamSettings; vless, vmess and trojan get their transport
        // and security from the link's query or from the vmess JSON.
        if (!protocol.equals("shadowsocks")) {
            outbound.put("streamSettings", streamSettings(parsed));
        }
        return outbound;
    }

    /**
     * The full xray config: in VPN mode a tun inbound (per-app rule of the settings), always the
     * local SOCKS5 inbound 127.0.0.1:10808 with a new account (kept in
     * VlessConfigEditor.currentAccount), the outbound first (tag "proxy"), direct and block, and
     * the routing (private ranges direct, then the RU rules when the geo files are installed).
     */
    public static String build(Map<String, Object> outbound, boolean proxyMode, boolean geoInstalled) {
        // The outbound is copied so the caller's map is not changed when the tag is forced to
        // "proxy"; the copy is shallow, so nested maps are still shared.
        Map<String, Object> proxy = new LinkedHashMap<>(outbound);
        proxy.put("tag", "proxy");

        List<Object> inbounds = new ArrayList<>();
        // In proxy mode there is no tun inbound, and only the local SOCKS5 port is offered.
        if (!proxyMode) {
            Map<String, Object> tun = new LinkedHashMap<>();
            tun.put("tag", "tun");
            tun.put("port", 0);
            tun.put("protocol", "tun");
            tun.put("settings", tunSettings());
            tun.put("sniffing", sniffing());
            inbounds.add(tun);
        }
        // The account is replaced on every build, so VlessConfigEditor.currentAccount matches only
        // the config that was built most recently.
        SocksAccount account = VlessConfigEditor.newRandomAccount();
        VlessConfigEditor.currentAccount = account;
        Map<String, Object> credentials = new LinkedHashMap<>();
        credentials.put("user", account.user);
        credentials.put("pass", account.password);
        Map<String, Object> socksSettings = new LinkedHashMap<>();
        socksSettings.put("auth", "password");
        socksSettings.put("accounts", Collections.singletonList(credentials));
        socksSettings.put("udp", true);
        // userLevel 8 ties this inbound, and the tun inbound, to the policy level "8" defined at
        // the end of build.
        socksSettings.put("userLevel", 8);
        Map<String, Object> socks = new LinkedHashMap<>();
        socks.put("tag", "socks");
        socks.put("listen", "127.0.0.1");
        socks.put("port", SOCKS_PORT);
        socks.put("protocol", "socks");
        socks.put("settings", socksSettings);
        socks.put("sniffing", sniffing());
        inbounds.add(socks);

        Map<String, Object> direct = new LinkedHashMap<>();
        direct.put("tag", "direct");
        direct.put("protocol", "freedom");
        direct.put("settings", Collections.singletonMap("domainStrategy", "UseIP"));
        Map<String, Object> block = new LinkedHashMap<>();
        block.put("tag", "block");
        block.put("protocol", "blackhole");

        // xray uses the first rule that matches, so private and loopback ranges always go direct
        // before any RU rule is tried.
        List<Object> rules = new ArrayList<>();
        Map<String, Object> privateRule = new LinkedHashMap<>();
        privateRule.put("type", "field");
        privateRule.put("outboundTag", "direct");
        privateRule.put("ip", Arrays.asList(
                "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "127.0.0.0/8", "fc00::/7", "fe80::/10", "::1/128"));
        rules.add(privateRule);
        // The RU rules need the geo files, so without them the private rule is the only rule.
        if (geoInstalled) {
            rules.addAll(RuRouting.buildRoutingRules("proxy"));
        }
        Map<String, Object> routing = new LinkedHashMap<>();
        // IPIfNonMatch resolves a domain that matched no rule and then tries the IP rules; AsIs
        // matches only on the address as given.
        routing.put("domainStrategy", geoInstalled ? "IPIfNonMatch" : "AsIs");
        routing.put("rules", rules);

        // This is the policy for level 8, used by both inbounds: 4 s for the handshake, idle
        // connections closed after 300 s, and 1 s once either direction has ended.
        Map<String, Object> level = new LinkedHashMap<>();
        level.put("handshake", 4);
        level.put("connIdle", 300);
        level.put("uplinkOnly", 1);
        level.put("downlinkOnly", 1);

        Map<String, Object> config = new LinkedHashMap<>();
        config.put("log", Collections.singletonMap("loglevel", logLevel()));
        config.put("inbounds", inbounds);
        // proxy is listed first, so it is the outbound for any traffic that no rule sends
        // elsewhere.
        config.put("outbounds", Arrays.asList(proxy, direct, block));
        config.put("routing", routing);
        config.put("policy", Collections.singletonMap("levels", Collections.singletonMap("8", level)));
        // Gson writes the LinkedHashMaps in insertion order, so the JSON keys follow the put order
        // above.
        return new Gson().toJson(config);
    }

    /** xray's log level: "debug" when the app's debug mode is on, else "warning". */
    static String logLevel() {
        // The preference is read on every call, so a change to debug mode applies to the next
        // config built; SingboxConfig.log maps "warning" to sing-box's "warn".
        return AppSettings.getPreferences().getBoolean("flutter.debug_mode", false) ? "debug" : "warning";
    }

    /**
     * The tun inbound's settings: interface name, MTU, and the per-app rule of the settings
     * (include: only the listed packages; exclude: the listed ones and this app; otherwise this app
     * only is left out, so the cores' own traffic does not loop into the tunnel).
     */
    private static Map<String, Object> tunSettings() {
        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("name", "xray0");
        settings.put("MTU", 1500);
        settings.put("userLevel", 8);
        // Entries are trimmed, blanks are dropped and duplicates are removed while the first order
        // is kept; for example [" a ", "a", ""] becomes [a].
        Set<String> packages = new LinkedHashSet<>();
        for (String pkg : AppSettings.getPerAppPackages()) {
            String trimmed = pkg.trim();
            if (!trimmed.isEmpty()) {
                packages.add(trimmed);
            }
        }
        // AppSettings.context must be set before build runs in VPN mode, because its package name
        // is read here.
        Context context = AppSettings.context;
        String ownPackage = context.getPackageName();
        switch (AppSettings.getPerAppMode()) {
            case "include":
                // With include mode and no packages listed, no per-app key is written at all.
                if (!packages.isEmpty()) {
                    settings.put("includedPackage", new ArrayList<>(packages));
                }
                break;
            case "exclude":
                // This app is added to the exclude list even when the user listed nothing.
                packages.add(ownPackage);
                settings.put("excludedPackage", new ArrayList<>(packages));
                break;
            // Any other mode value, including an unknown one, excludes only this app.
            default:
                settings.put("excludedPackage", Collections.singletonList(ownPackage));
                break;
        }
        return settings;
    }

    /**
     * A new map is returned on each call, so the tun and SOCKS inbounds do not share one object;
     * destOverride replaces the destination with the domain found in HTTP or TLS traffic.
     */
    private static Map<String, Object> sniffing() {
        Map<String, Object> sniffing = new LinkedHashMap<>();
        sniffing.put("enabled", true);
        sniffing.put("destOverride", Arrays.asList("http", "tls"));
        return sniffing;
    }

    /**
     * The address and port entry shared by the "servers" form (trojan, shadowsocks) and the vnext
     * form (vless, vmess).
     */
    private static Map<String, Object> server(ShareLink link) {
        Map<String, Object> server = new LinkedHashMap<>();
        server.put("address", link.host);
        server.put("port", link.port);
        return server;
    }

    /**
     * vless and vmess put the server, with its single user, inside a one-element vnext list.
     */
    private static Map<String, Object> vnext(ShareLink link, Map<String, Object> user) {
        Map<String, Object> server = server(link);
        server.put("users", Collections.singletonList(user));
        return Collections.singletonMap("vnext", Collections.singletonList(server));
    }

    /** "method:password" of an ss link's user part, plain or Base64; null when it has no colon. */
    static String[] shadowsocksCredential(String user) {
        if (user == null) {
            return null;
        }
        // A colon means the text is already plain, as in "aes-128-gcm:pw"; otherwise the text is
        // decoded as Base64 and must then contain the colon.
        String plain = user.indexOf(':') >= 0 ? user : ShareLink.decodeBase64(user);
        if (plain == null) {
            return null;
        }
        int colon = plain.indexOf(':');
        // colon <= 0 rejects both a missing colon and an empty method such as ":pw"; only the
        // first colon splits, so "m:a:b" gives the method m and the password "a:b".
        if (colon <= 0) {
            return null;
        }
        return new String[]{plain.substring(0, colon), plain.substring(colon + 1)};
    }

    /** Transport and security of a vless, vmess or trojan link (xray's streamSettings). */
    private static Map<String, Object> streamSettings(ShareLink link) {
        // vmess keeps its fields under JSON keys: net for the network, tls for security and type
        // for the tcp header, where the other schemes use type, security and headerType.
        boolean vmess = link.scheme.equals("vmess");
        String network = link.param(vmess ? "net" : "type", "tcp");
        // Security defaults to tls for trojan and to none for vless; for vmess, only the exact
        // value "tls" enables it.
        String security = vmess
                ? ("tls".equals(link.params.get("tls")) ? "tls" : "none")
                : link.param("security", link.scheme.equals("trojan") ? "tls" : "none");
        String host = link.param("host", "");
        String path = link.param("path", "");
        // sni falls back to the Host parameter and then to the server address; for example host=h
        // with no sni gives serverName h.
        String sni = link.param("sni", host.isEmpty() ? link.host : host);

        Map<String, Object> stream = new LinkedHashMap<>();
        stream.put("network", network);
        stream.put("security", security);
        // A network not listed below, tcp included, goes to default, which adds settings only for
        // tcp with an HTTP header.
        switch (network) {
            case "ws":
            case "httpupgrade": {
                Map<String, Object> ws = new LinkedHashMap<>();
                ws.put("path", path.isEmpty() ? "/" : path);
                if (!host.isEmpty()) {
                    // ws takes Host inside a headers map, while httpupgrade takes a plain host
                    // field.
                    ws.put(network.equals("ws") ? "headers" : "host",
                            network.equals("ws") ? Collections.singletonMap("Host", host) : host);
                }
                stream.put(network.equals("ws") ? "wsSettings" : "httpupgradeSettings", ws);
                break;
            }
            case "grpc": {
                Map<String, Object> grpc = new LinkedHashMap<>();
                // serviceName falls back to path; multiMode is true only for mode=multi.
                grpc.put("serviceName", link.param("serviceName", path));
                grpc.put("multiMode", "multi".equals(link.params.get("mode")));
                stream.put("grpcSettings", grpc);
                break;
            }
            case "h2":
            case "http": {
                // h2 is written as xray's "http" network, replacing the network value set above.
                stream.put("network", "http");
                Map<String, Object> http = new LinkedHashMap<>();
                http.put("path", path.isEmpty() ? "/" : path);
                if (!host.isEmpty()) {
                    http.put("host", Collections.singletonList(host));
                }
                stream.put("httpSettings", http);
                break;
            }
            case "xhttp":
            case "splithttp": {
                Map<String, Object> xhttp = new LinkedHashMap<>();
                xhttp.put("path", path.isEmpty() ? "/" : path);
                if (!host.isEmpty()) {
                    xhttp.put("host", host);
                }
                // The mode parameter defaults to auto when it is missing or empty, and the network
                // keeps the link's name, xhttp or splithttp.
                xhttp.put("mode", link.param("mode", "auto"));
                stream.put("xhttpSettings", xhttp);
                break;
            }
            default: {
                // vmess keeps the header type under "type", the other schemes under "headerType".
                String headerType = link.param(vmess ? "type" : "headerType", "none");
                // tcpSettings are added only for tcp with an http header type, and xray's HTTP
                // header form takes path and Host as lists.
                if (network.equals("tcp") && headerType.equals("http")) {
                    Map<String, Object> request = new LinkedHashMap<>();
                    request.put("path", Collections.singletonList(path.isEmpty() ? "/" : path));
                    if (!host.isEmpty()) {
                        request.put("headers", Collections.singletonMap("Host", Collections.singletonList(host)));
                    }
                    Map<String, Object> header = new LinkedHashMap<>();
                    header.put("type", "http");
                    header.put("request", request);
                    stream.put("tcpSettings", Collections.singletonMap("header", header));
                }
                break;
            }
        }
        String fingerprint = link.param("fp", "");
        String alpn = link.param("alpn", "");
        // Any security other than tls or reality, such as none, adds no security settings.
        if (security.equals("tls")) {
            Map<String, Object> tls = new LinkedHashMap<>();
            tls.put("serverName", sni);
            // Either allowInsecure=1 or insecure=1 turns off certificate checks; any other value,
            // including "true", leaves them on.
            tls.put("allowInsecure", "1".equals(link.params.get("allowInsecure")) || "1".equals(link.params.get("insecure")));
            if (!fingerprint.isEmpty()) {
                tls.put("fingerprint", fingerprint);
            }
            if (!alpn.isEmpty()) {
                // alpn=h2,http/1.1 becomes ["h2", "http/1.1"].
                tls.put("alpn", Arrays.asList(alpn.split(",")));
            }
            stream.put("tlsSettings", tls);
        } else if (security.equals("reality")) {
            Map<String, Object> reality = new LinkedHashMap<>();
            reality.put("serverName", sni);
            // reality always gets a fingerprint, which is chrome when fp is missing; a missing
            // pbk, sid or spx is written as an empty string.
            reality.put("fingerprint", fingerprint.isEmpty() ? "chrome" : fingerprint);
            reality.put("publicKey", link.param("pbk", ""));
            reality.put("shortId", link.param("sid", ""));
            reality.put("spiderX", link.param("spx", ""));
            stream.put("realitySettings", reality);
        }
        return stream;
    }

    /**
     * Trims the text and gives 0 for any non-numeric input instead of throwing.
     */
    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
