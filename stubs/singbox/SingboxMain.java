// Stand-in for the sing-box executable (shipped in the app as libsingbox.so and started as a
// process, which cannot be had here). Started through a launcher script that runs
// `java -cp <class path> singbox.SingboxMain "$@"`. "version" prints a version line; "run -c <config>"
// reads the sing-box JSON and, until killed, serves for real on loopback:
// - each "socks" or "mixed" inbound as a SOCKS5 server on listen/listen_port (username/password when
//   the inbound has "users"; a mixed inbound's HTTP side is not served);
// - the clash API on experimental.clash_api.external_controller: PUT /proxies/<group> {"name": tag}
//   selects an outbound of a selector (204; 404 for an unknown group, 400 for an unknown member) and
//   PATCH /configs {"mode": m} sets the clash mode (204); a configured secret is checked as a Bearer token;
// and prints its log lines on stdout. Connections follow route.rules that match on clash_mode only,
// else route.final, else the first outbound; selectors and urltests follow their chosen member.
// "direct" connects directly, "block" refuses, and a proxy outbound (vless, vmess, trojan,
// shadowsocks, hysteria...) cannot be spoken by this stand-in, so it is a plain pass-through: the
// connection succeeds only when the outbound's server accepts a TCP connection, and then goes to the
// target directly. Other inbounds (tun, vless...) are not served.
package singbox;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import corestub.Outbounds;
import corestub.Socks5Server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SingboxMain {
    private static final String VERSION = "0.0.0-loopback-stand-in";
    private static final int CONNECT_TIMEOUT_MS = 10000;

    private final Map<String, JsonObject> outbounds = new LinkedHashMap<>();
    private final Map<String, String> selected = new LinkedHashMap<>();
    private final JsonObject route;
    private volatile String mode;

    private SingboxMain(JsonObject config) {
        JsonArray list = config.has("outbounds") ? config.getAsJsonArray("outbounds") : new JsonArray();
        for (JsonElement element : list) {
            JsonObject outbound = element.getAsJsonObject();
            outbounds.put(outbound.get("tag").getAsString(), outbound);
            if (outbound.has("outbounds")) {
                JsonArray members = outbound.getAsJsonArray("outbounds");
                String first = members.isEmpty() ? null : members.get(0).getAsString();
                selected.put(outbound.get("tag").getAsString(), outbound.has("default") ? outbound.get("default").getAsString() : first);
            }
        }
        route = config.has("route") ? config.getAsJsonObject("route") : new JsonObject();
        JsonObject clash = clashApi(config);
        mode = clash != null && clash.has("default_mode") ? clash.get("default_mode").getAsString() : "Rule";
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("version")) {
            System.out.println("sing-box version " + VERSION);
            return;
        }
        String configPath = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("-c")) {
                configPath = args[i + 1];
            }
        }
        if (args.length == 0 || !args[0].equals("run") || configPath == null) {
            System.out.println("Usage: sing-box run -c <config> | sing-box version");
            System.exit(1);
        }
        try {
            JsonObject config = JsonParser.parseString(
                    new String(Files.readAllBytes(Paths.get(configPath)), StandardCharsets.UTF_8)).getAsJsonObject();
            new SingboxMain(config).start(config);
        } catch (Exception e) {
            log("FATAL", "start service: " + e.getMessage());
            System.exit(1);
        }
        log("INFO", "sing-box started");
        Thread.currentThread().join();
    }

    private void start(JsonObject config) throws IOException {
        JsonArray inbounds = config.has("inbounds") ? config.getAsJsonArray("inbounds") : new JsonArray();
        for (JsonElement element : inbounds) {
            JsonObject inbound = element.getAsJsonObject();
            String type = inbound.get("type").getAsString();
            String tag = inbound.has("tag") ? inbound.get("tag").getAsString() : type;
            if (!type.equals("socks") && !type.equals("mixed")) {
                log("WARN", "inbound/" + type + "[" + tag + "]: not served by the stand-in");
                continue;
            }
            Map<String, String> users = new LinkedHashMap<>();
            if (inbound.has("users")) {
                for (JsonElement user : inbound.getAsJsonArray("users")) {
                    JsonObject u = user.getAsJsonObject();
                    users.put(u.get("username").getAsString(), u.get("password").getAsString());
                }
            }
            String listen = inbound.has("listen") ? inbound.get("listen").getAsString() : "127.0.0.1";
            Socks5Server server = new Socks5Server(tag, listen, inbound.get("listen_port").getAsInt(), users,
                    this::connect, line -> log(line.contains("failed") ? "ERROR" : "INFO", "inbound/" + type + line));
            log("INFO", "inbound/" + type + "[" + tag + "]: tcp server started at " + listen + ":" + server.port());
        }
        JsonObject clash = clashApi(config);
        if (clash != null && clash.has("external_controller")) {
            URI address = URI.create("http://" + clash.get("external_controller").getAsString());
            String secret = clash.has("secret") ? clash.get("secret").getAsString() : "";
            HttpServer http = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
            http.createContext("/", exchange -> serveClash(exchange, secret));
            http.start();
            log("INFO", "clash-api: restful api listening at " + address.getHost() + ":" + http.getAddress().getPort());
        }
    }

    private static JsonObject clashApi(JsonObject config) {
        JsonObject experimental = config.has("experimental") ? config.getAsJsonObject("experimental") : null;
        return experimental != null && experimental.has("clash_api") ? experimental.getAsJsonObject("clash_api") : null;
    }

    private Socket connect(String host, int port) throws IOException {
        String tag = null;
        if (route.has("rules")) {
            for (JsonElement element : route.getAsJsonArray("rules")) {
                JsonObject rule = element.getAsJsonObject();
                if (rule.has("clash_mode") && rule.has("outbound") && rule.get("clash_mode").getAsString().equalsIgnoreCase(mode)) {
                    tag = rule.get("outbound").getAsString();
                    break;
                }
            }
        }
        if (tag == null) {
            tag = route.has("final") ? route.get("final").getAsString()
                    : outbounds.isEmpty() ? "direct" : outbounds.keySet().iterator().next();
        }
        // A urltest group here stays on its default or first member, since nothing measures delay.
        // Real sing-box switches a urltest to its fastest member.
        for (int depth = 0; selected.containsKey(tag) && depth < 8; depth++) {
            tag = selected.get(tag);
        }
        JsonObject outbound = outbounds.get(tag);
        String type = outbound != null ? outbound.get("type").getAsString() : "direct";
        log("INFO", "outbound/" + type + "[" + tag + "]: outbound connection to " + host + ":" + port);
        switch (type) {
            case "direct":
                return Outbounds.direct(CONNECT_TIMEOUT_MS).open(host, port);
            case "block":
            // A "dns" outbound refuses the connection in this stub. Real sing-box answers DNS
            // queries through it.
            case "dns":
                return Outbounds.block(tag).open(host, port);
            default:
                if (!outbound.has("server") || !outbound.has("server_port")) {
                    throw new IOException("outbound " + tag + " has no server");
                }
                return Outbounds.passThrough(outbound.get("server").getAsString(), outbound.get("server_port").getAsInt(),
                        CONNECT_TIMEOUT_MS).open(host, port);
        }
    }

    private void serveClash(HttpExchange exchange, String secret) throws IOException {
        try (exchange) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (!secret.isEmpty() && !("Bearer " + secret).equals(auth)) {
                respond(exchange, 401, "{\"message\":\"Unauthorized\"}");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            JsonObject body = readBody(exchange.getRequestBody());
            if (method.equals("PUT") && path.startsWith("/proxies/")) {
                String group = path.substring("/proxies/".length());
                JsonObject outbound = outbounds.get(group);
                if (outbound == null || !outbound.get("type").getAsString().equals("selector")) {
                    respond(exchange, 404, "{\"message\":\"Resource not found\"}");
                    return;
                }
                String name = body.has("name") ? body.get("name").getAsString() : "";
                boolean member = false;
                for (JsonElement element : outbound.getAsJsonArray("outbounds")) {
                    member |= element.getAsString().equals(name);
                }
                if (!member) {
                    respond(exchange, 400, "{\"message\":\"Selector update error: not found\"}");
                    return;
                }
                selected.put(group, name);
                log("INFO", "clash-api: outbound/selector[" + group + "]: selected " + name);
                respond(exchange, 204, null);
            } else if (method.equals("PATCH") && path.equals("/configs")) {
                if (body.has("mode")) {
                    // Any mode string is stored as given. A rule then matches only when its
                    // clash_mode equals that string, ignoring case.
                    mode = body.get("mode").getAsString();
                    log("INFO", "clash-api: updated mode: " + mode);
                }
                respond(exchange, 204, null);
            } else {
                // Every other method or path, including GET /proxies and GET /version, gets 404
                // here. The real clash API serves those reads.
                respond(exchange, 404, "{\"message\":\"Resource not found\"}");
            }
        }
    }

    private static JsonObject readBody(InputStream in) throws IOException {
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static void respond(HttpExchange exchange, int code, String json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static synchronized void log(String level, String message) {
        System.out.println(level + " " + message);
        System.out.flush();
    }
}
