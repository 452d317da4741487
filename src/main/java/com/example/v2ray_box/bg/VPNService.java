/*
 * A VpnService subclass that gives itself to VpnController as both the Service and the
 * VpnCallback. onStartCommand requests the underlying network once, tells AppScope's network actor
 * that a listener joined, and then starts the controller. close, reached through the controller's
 * shutdown, undoes that registration and reports the listener leaving. establish, called by
 * connect in VPN mode, builds the interface from the tun inbound settings in active_config.json,
 * and a revoke or destroy leads to the controller's stop.
 */
package com.example.v2ray_box.bg;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.channel.LazyValueSupplier;
import app.core.CoreWorkDir;
import app.model.ServiceStatus;
import app.vpn.AppScope;
import app.vpn.ServiceTask;
import app.vpn.ShutdownTask;
import app.vpn.StateEvent;
import app.vpn.StateHandlerEvent;
import app.vpn.UnderlyingNetworkCallback;
import app.vpn.VpnCallback;
import app.vpn.VpnCallbackFunction;
import app.vpn.VpnController;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlinx.coroutines.channels.ChannelsKt;

/**
 * The VPN mode service: the same controller as ProxyService, with a TUN interface built from the
 * tun inbound of the xray config (active_config.json: MTU, includedPackage / excludedPackage) and
 * the underlying network followed while it runs.
 */
public final class VPNService extends VpnService implements VpnCallback {
    // PendingIntent flag of the interface's configure intent (opens the app).
    public static int configureIntentFlags = PendingIntent.FLAG_IMMUTABLE;

    /**
     * Passed twice: once as the Service it controls and once as the callback for establish and
     * close.
     */
    public final VpnController controller = new VpnController(this, this);
    /**
     * Resolved on first use and cast to ConnectivityManager where it is used.
     */
    private final Lazy connectivity = LazyKt.lazy(new ServiceTask(2, this));
    private final Lazy networkRequest = LazyKt.lazy(new LazyValueSupplier(1));
    private UnderlyingNetworkCallback underlyingNetworkCallback;

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with the VpnService interface action and gets the platform binder;
        // every other bind gets the controller's binder.
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return controller.binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A non-null callback means the request is already in place, so repeated start commands
        // register only once.
        if (underlyingNetworkCallback == null) {
            underlyingNetworkCallback = new UnderlyingNetworkCallback(0, this);
            ((ConnectivityManager) connectivity.getValue()).requestNetwork(
                    (NetworkRequest) networkRequest.getValue(), underlyingNetworkCallback);
            ChannelsKt.trySendBlocking(AppScope.networkEvents, new StateHandlerEvent(ServiceStatus.Started, new VpnCallbackFunction(1)));
        }
        // The controller itself ignores the call unless its status is Stopped.
        controller.start();
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // Called on a binder thread; the stop runs on the main thread.
        AppScope.mainHandler.post(new ShutdownTask(controller, 0));
    }

    @Override
    public void onDestroy() {
        // stop can follow an earlier stop, since shutdown checks receiverRegistered and the status
        // before acting.
        controller.stop();
        super.onDestroy();
    }

    /** Stops following the underlying network (the controller's stop). */
    @Override
    public void close() {
        if (underlyingNetworkCallback != null) {
            ((ConnectivityManager) connectivity.getValue()).unregisterNetworkCallback(underlyingNetworkCallback);
            // Cleared so a second close does nothing and does not send StateEvent twice.
            underlyingNetworkCallback = null;
            ChannelsKt.trySendBlocking(AppScope.networkEvents, new StateEvent(ServiceStatus.Started));
        }
    }

    @Override
    public ParcelFileDescriptor establish() {
        JsonObject tun = tunSettings();
        Builder builder = new Builder();
        builder.setSession("V2Ray Box");
        // The interface uses an MTU of 1500 when the settings have no MTU.
        builder.setMtu(tun.has("MTU") ? tun.get("MTU").getAsInt() : 1500);
        try {
            // The prefix-0 routes for IPv4 and IPv6 send all traffic into the interface; the
            // literals are parsed without a DNS lookup.
            builder.addAddress(InetAddress.getByName("10.10.14.1"), 24);
            builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);
            builder.addAddress(InetAddress.getByName("fd00:10:10:14::1"), 64);
            builder.addRoute(InetAddress.getByName("::"), 0);
            builder.addDnsServer(InetAddress.getByName("1.1.1.1"));
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        try {
            // includedPackage wins over excludedPackage, since Android rejects mixing allowed and
            // disallowed apps; with neither, only this app is kept out of the tunnel.
            if (tun.has("includedPackage")) {
                for (JsonElement name : tun.getAsJsonArray("includedPackage")) {
                    builder.addAllowedApplication(name.getAsString());
                }
            } else if (tun.has("excludedPackage")) {
                for (JsonElement name : tun.getAsJsonArray("excludedPackage")) {
                    builder.addDisallowedApplication(name.getAsString());
                }
            } else {
                builder.addDisallowedApplication(getPackageName());
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The first unknown package ends its loop, so entries before it are applied and those
            // after it are skipped.
            Log.w("V2Ray/BoxService", "per-app rule skipped: " + e.getMessage());
        }
        // Without a launch intent the interface gets no configure intent.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            builder.setConfigureIntent(PendingIntent.getActivity(this, 0, launch, configureIntentFlags));
        }
        // Returns null when the app lacks VPN consent; connect turns that into the
        // RequestVPNPermission alert.
        return builder.establish();
    }

    /** The settings of the tun inbound in active_config.json; empty when there is none. */
    private JsonObject tunSettings() {
        // Any read or parse error, for example a missing file, is logged and yields an empty
        // object, so the MTU falls back to 1500 and only this app is excluded.
        File config = new File(CoreWorkDir.getCoreDir(this), "active_config.json");
        try {
            JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            JsonArray inbounds = json.getAsJsonArray("inbounds");
            if (inbounds != null) {
                for (JsonElement element : inbounds) {
                    JsonObject inbound = element.getAsJsonObject();
                    if (inbound.has("protocol") && inbound.get("protocol").getAsString().equals("tun") && inbound.has("settings")) {
                        return inbound.getAsJsonObject("settings");
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.w("V2Ray/BoxService", "no tun settings in " + config + ": " + e.getMessage());
        }
        return new JsonObject();
    }
}
