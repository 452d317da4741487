package app.xray;

import android.system.ErrnoException;
import android.system.Os;
import android.util.Base64;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import app.vpn.bridge.BridgeUtils;
import libXray.LibXray;

/**
 * The in-process xray core: runs a config file through libXray and stops it. In VPN mode the TUN
 * file descriptor is handed to the core's tun inbound through the xray.tun.fd environment variable.
 */
public final class XrayCore {
    public volatile boolean running;

    public synchronized void start(String configPath, int tunFd) {
        if (tunFd >= 0) {
            try {
                Os.setenv("xray.tun.fd", String.valueOf(tunFd), true);
            } catch (ErrnoException e) {
                throw new IllegalStateException("cannot pass the tun fd: " + e.getMessage(), e);
            }
        }
        JsonObject request = new JsonObject();
        request.addProperty("datDir", NativeLibLoader.workingDir);
        request.addProperty("configPath", configPath);
        String encoded = Base64.encodeToString(request.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        XrayResponse response = BridgeUtils.parseBase64Response(LibXray.runXray(encoded));
        if (!response.success) {
            throw new IllegalStateException("xray start failed: " + response.error);
        }
        running = true;
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        XrayResponse response = BridgeUtils.parseBase64Response(LibXray.stopXray());
        if (!response.success) {
            throw new IllegalStateException("xray stop failed: " + response.error);
        }
    }
}
