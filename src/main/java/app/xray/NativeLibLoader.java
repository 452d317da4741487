package app.xray;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import app.channel.V2rayBoxPlugin;
import app.vpn.bridge.BridgeUtils;
import libXray.LibXray;

/**
 * Entry to the xray library (libXray): its working directory (datDir, where the geo files and
 * configs are), share-link parsing and the outbound delay test. Requests and responses are Base64
 * JSON, decoded with BridgeUtils.parseBase64Response.
 */
public final class NativeLibLoader {
    private static final String TAG = "V2Ray/NativeLibLoader";

    public static Gson codec = new Gson();

    public static volatile String workingDir;

    private NativeLibLoader() {
    }

    /** Loads the library (its class initializer loads the native code) and sets its working dir. */
    public static void load(Context context, String dir) {
        try {
            Class.forName("libXray.LibXray", true, NativeLibLoader.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("xray library not available", e);
        }
        setWorkingDir(context, dir);
    }

    public static void setWorkingDir(Context context, String dir) {
        new File(dir).mkdirs();
        workingDir = dir;
    }

    /** The xray outbound of a share link as a map, or null when the library cannot parse it. */
    public static Map<String, Object> parseLink(String link) {
        String request = Base64.encodeToString(link.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        XrayResponse response = BridgeUtils.parseBase64Response(LibXray.convertShareLinksToXrayJson(request));
        if (!response.success || response.data == null || !response.data.isJsonObject()) {
            return null;
        }
        JsonArray outbounds = response.data.getAsJsonObject().getAsJsonArray("outbounds");
        if (outbounds == null || outbounds.isEmpty()) {
            return null;
        }
        return codec.fromJson(outbounds.get(0), Map.class);
    }

    /**
     * Runs config (xray JSON) on a second core whose inbound is a SOCKS5 inbound on a free loopback
     * port, and returns the milliseconds an HTTP GET of url took through it. Throws on failure.
     */
    public static long measureOutboundDelay(String link, String config, int timeoutMs, String url) throws IOException {
        JsonObject json = JsonParser.parseString(config).getAsJsonObject();
        int port = V2rayBoxPlugin.getSocksPort();
        JsonObject inbound = new JsonObject();
        inbound.addProperty("tag", "ping-in");
        inbound.addProperty("protocol", "socks");
        inbound.addProperty("listen", "127.0.0.1");
        inbound.addProperty("port", port);
        JsonObject settings = new JsonObject();
        settings.addProperty("auth", "noauth");
        inbound.add("settings", settings);
        JsonArray inbounds = new JsonArray();
        inbounds.add(inbound);
        json.add("inbounds", inbounds);
        File dir = new File(workingDir);
        dir.mkdirs();
        File configFile = File.createTempFile("ping_", ".json", dir);
        try {
            java.nio.file.Files.write(configFile.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            JsonObject request = new JsonObject();
            request.addProperty("datDir", workingDir);
            request.addProperty("configPath", configFile.getAbsolutePath());
            request.addProperty("timeout", Math.max(1, (timeoutMs + 999) / 1000));
            request.addProperty("url", url);
            request.addProperty("proxy", "socks5://127.0.0.1:" + port);
            String encoded = Base64.encodeToString(request.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            XrayResponse response = BridgeUtils.parseBase64Response(LibXray.ping(encoded));
            if (!response.success) {
                throw new IOException("delay test failed: " + response.error);
            }
            long delay = Long.parseLong(response.value());
            Log.d(TAG, "delay " + delay + " ms for " + link);
            return delay;
        } finally {
            configFile.delete();
        }
    }
}
