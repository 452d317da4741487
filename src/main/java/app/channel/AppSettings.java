package app.channel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.example.v2ray_box.bg.ProxyService;
import com.example.v2ray_box.bg.VPNService;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * The plugin's settings, kept by the Flutter side in its shared preferences file
 * ("FlutterSharedPreferences", every key prefixed with "flutter."). Java callers use the getX names,
 * the Kotlin files engine(), mode() and preferences().
 */
public final class AppSettings {
    // Set by the plugin when it attaches (attach); the preferences file is opened through it.
    public static volatile Context context;
    // The same context under the name the Kotlin files use.
    public static volatile Context appContext;

    private static volatile Lazy<Object> preferences = LazyKt.lazy(new LazyValueSupplier(0));

    // shared_preferences writes a string list as this prefix, "!" and the list as JSON.
    private static final String LIST_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu";

    private AppSettings() {
    }

    /** Sets the context the settings are read through; the file is opened again for a new one. */
    public static synchronized void attach(Context newContext) {
        if (context != newContext) {
            context = newContext;
            appContext = newContext;
            preferences = LazyKt.lazy(new LazyValueSupplier(0));
        }
    }

    public static SharedPreferences getPreferences() {
        return (SharedPreferences) preferences.getValue();
    }

    public static SharedPreferences preferences() {
        return getPreferences();
    }

    /** The core chosen by the user: "xray" or "singbox". */
    public static String getCore() {
        return getPreferences().getString("flutter.core_engine", "xray");
    }

    public static String engine() {
        return getCore();
    }

    /** The core that runs the current link (set on restart); the chosen core until one is set. */
    public static String getEngine() {
        String resolved = getPreferences().getString("flutter.active_runtime_engine", "");
        return resolved == null || resolved.isEmpty() ? getCore() : resolved;
    }

    public static void setActiveEngine(String engine) {
        getPreferences().edit().putString("flutter.active_runtime_engine", engine).apply();
    }

    /** "vpn" (tunnel for the device) or "proxy" (local proxy only). */
    public static String getMode() {
        return getPreferences().getString("flutter.service_mode", "vpn");
    }

    public static String mode() {
        return getMode();
    }

    public static String getServiceMode() {
        return getMode();
    }

    /** "include", "exclude", or anything else for no per-app rule. */
    public static String getPerAppMode() {
        return getPreferences().getString("flutter.per_app_mode", "");
    }

    public static Iterable<String> getPerAppPackages() {
        String stored = getPreferences().getString("flutter.per_app_packages", "");
        if (stored == null || stored.isEmpty()) {
            return Collections.emptyList();
        }
        if (stored.startsWith(LIST_PREFIX)) {
            stored = stored.substring(LIST_PREFIX.length());
            if (stored.startsWith("!")) {
                stored = stored.substring(1);
            }
        }
        String[] packages = new Gson().fromJson(stored, String[].class);
        return packages == null ? Collections.emptyList() : List.of(packages);
    }

    public static String getConfigPath() {
        return getPreferences().getString("flutter.config_path", "");
    }

    public static void setConfigPath(String path) {
        getPreferences().edit().putString("flutter.config_path", path).apply();
    }

    public static void setProfileName(String name) {
        getPreferences().edit().putString("flutter.profile_name", name).apply();
    }

    /**
     * Stops the VPN or proxy service if one is running. Returns whether one was.
     */
    public static boolean stopIfRunning() {
        Context ctx = context;
        if (ctx == null) {
            return false;
        }
        boolean vpnWasRunning = ctx.stopService(new Intent(ctx, VPNService.class));
        boolean proxyWasRunning = ctx.stopService(new Intent(ctx, ProxyService.class));
        return vpnWasRunning || proxyWasRunning;
    }
}
