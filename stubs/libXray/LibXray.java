// Stand-in for libXray.LibXray, the gomobile binding of the xray core (a Go library that cannot be
// had here). Requests and responses are Base64 of JSON ({"success":..,"data":..,"error":..}) as in
// the library. Only what this project calls is here: xrayVersion, runXray/stopXray (one core per
// process, run from a config file), ping (a delay test on a second, short-lived core) and
// convertShareLinksToXrayJson (which this stand-in cannot do, so it answers with a failure).
// What a core does here: every "socks" inbound of the config is served for real on its listen/port
// (username/password when its settings say "auth": "password"); "tun" and other inbounds are not
// served. Each connection takes the first outbound: "freedom" connects directly, "blackhole"
// refuses, and a proxy outbound (vless, vmess, trojan, shadowsocks, socks, http) cannot be spoken
// by this stand-in, so it is a plain pass-through: the connection succeeds only when the
// outbound's server address accepts a TCP connection, and then goes to the target directly.
package libXray;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import corestub.HttpProbe;
import corestub.Outbounds;
import corestub.Socks5Server;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LibXray {
    private static final String VERSION = "0.0.0-loopback-stand-in";
    private static Instance running;

    private LibXray() {
    }

    public static String xrayVersion() {
        JsonObject response = new JsonObject();
        response.addProperty("success", true);
        response.addProperty("data", VERSION);
        return encode(response);
    }

    /** Request: {"datDir": dir, "configPath": path}. Stops a core that is already running first. */
    public static synchronized String runXray(String base64Request) {
        try {
            JsonObject request = decode(base64Request);
            stopRunning();
            running = new Instance(readConfig(request.get("configPath").getAsString()), 0);
            return success(null);
        } catch (Exception e) {
            return failure(e);
        }
    }

    public static synchronized String stopXray() {
        stopRunning();
        return success(null);
    }

    /**
     * Request: {"datDir", "configPath", "timeout" (seconds), "url", "proxy": "socks5://host:port"}.
     * Runs the config on a second core whose socks inbound must be the proxy address, times an HTTP
     * GET of url through it and answers the delay in milliseconds.
     */
    public static String ping(String base64Request) {
        Instance instance = null;
        try {
            JsonObject request = decode(base64Request);
            int timeoutMs = request.get("timeout").getAsInt() * 1000;
            URI proxy = URI.create(request.get("proxy").getAsString());
            instance = new Instance(readConfig(request.get("configPath").getAsString()), timeoutMs);
            long delay = HttpProbe.measure(proxy.getHost(), proxy.getPort(), request.get("url").getAsString(), timeoutMs);
            JsonObject response = new JsonObject();
            response.addProperty("success", true);
            response.addProperty("data", delay);
            return encode(response);
        } catch (Exception e) {
            return failure(e);
        } finally {
            if (instance != null) {
                instance.close();
            }
        }
    }

    public static String convertShareLinksToXrayJson(String base64Text) {
        return failure(new UnsupportedOperationException("share links are not converted by the xray stand-in"));
    }

    private static void stopRunning() {
        if (running != null) {
            running.close();
            running = null;
        }
    }

    private static JsonObject readConfig(String path) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject decode(String base64) {
        return JsonParser.parseString(new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String encode(JsonObject response) {
        return Base64.getEncoder().encodeToString(response.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String success(String data) {
        JsonObject response = new JsonObject();
        response.addProperty("success", true);
        if (data != null) {
            response.addProperty("data", data);
        }
        return encode(response);
    }

    private static String failure(Exception e) {
        JsonObject response = new JsonObject();
        response.addProperty("success", false);
        response.addProperty("error", String.valueOf(e.getMessage()));
        return encode(response);
    }

    /** One running core: the servers of its socks inbounds. */
    private static final class Instance {
        private final List<Socks5Server> servers = new ArrayList<>();

        Instance(JsonObject config, int timeoutMs) throws IOException {
            int connectTimeout = timeoutMs > 0 ? timeoutMs : 10000;
            Socks5Server.Outbound outbound = firstOutbound(config, connectTimeout);
            JsonArray inbounds = config.has("inbounds") ? config.getAsJsonArray("inbounds") : new JsonArray();
            try {
                for (JsonElement element : inbounds) {
                    JsonObject inbound = element.getAsJsonObject();
                    String tag = inbound.has("tag") ? inbound.get("tag").getAsString() : "socks";
                    if (!"socks".equals(inbound.has("protocol") ? inbound.get("protocol").getAsString() : "")) {
                        continue;
                    }
                    String listen = inbound.has("listen") ? inbound.get("listen").getAsString() : "0.0.0.0";
                    servers.add(new Socks5Server(tag, listen, inbound.get("port").getAsInt(), accounts(inbound), outbound,
                            line -> System.err.println("xray " + line)));
                }
            } catch (IOException | RuntimeException e) {
                close();
                throw e;
            }
        }

        private static Map<String, String> accounts(JsonObject inbound) {
            Map<String, String> accounts = new LinkedHashMap<>();
            JsonObject settings = inbound.has("settings") ? inbound.getAsJsonObject("settings") : new JsonObject();
            if (settings.has("auth") && "password".equals(settings.get("auth").getAsString()) && settings.has("accounts")) {
                for (JsonElement account : settings.getAsJsonArray("accounts")) {
                    JsonObject a = account.getAsJsonObject();
                    accounts.put(a.get("user").getAsString(), a.get("pass").getAsString());
                }
            }
            return accounts;
        }

        private static Socks5Server.Outbound firstOutbound(JsonObject config, int timeoutMs) throws IOException {
            JsonArray outbounds = config.has("outbounds") ? config.getAsJsonArray("outbounds") : new JsonArray();
            if (outbounds.isEmpty()) {
                return Outbounds.direct(timeoutMs);
            }
            JsonObject outbound = outbounds.get(0).getAsJsonObject();
            String protocol = outbound.has("protocol") ? outbound.get("protocol").getAsString() : "";
            String tag = outbound.has("tag") ? outbound.get("tag").getAsString() : protocol;
            JsonObject settings = outbound.has("settings") ? outbound.getAsJsonObject("settings") : new JsonObject();
            switch (protocol) {
                case "freedom":
                    return Outbounds.direct(timeoutMs);
                case "blackhole":
                    return Outbounds.block(tag);
                case "vless":
                case "vmess": {
                    JsonObject server = settings.getAsJsonArray("vnext").get(0).getAsJsonObject();
                    return Outbounds.passThrough(server.get("address").getAsString(), server.get("port").getAsInt(), timeoutMs);
                }
                case "trojan":
                case "shadowsocks":
                case "socks":
                case "http": {
                    JsonObject server = settings.getAsJsonArray("servers").get(0).getAsJsonObject();
                    return Outbounds.passThrough(server.get("address").getAsString(), server.get("port").getAsInt(), timeoutMs);
                }
                default:
                    throw new IOException("outbound protocol " + protocol + " is not handled by the xray stand-in");
            }
        }

        void close() {
            for (Socks5Server server : servers) {
                server.close();
            }
            servers.clear();
        }
    }
}
