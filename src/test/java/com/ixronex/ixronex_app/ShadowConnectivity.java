package com.ixronex.ixronex_app;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The device's part of network callbacks, which Robolectric only records: a callback hears of the network that serves
 * it at once, and again after each change (onAvailable and onCapabilitiesChanged for the new network, onLost for the
 * one that went). A default-network callback follows the active network; a request's callback the first network
 * whose capabilities satisfy the request.
 */
@Implements(ConnectivityManager.class)
public class ShadowConnectivity extends ShadowConnectivityManager {
    private static final Map<ConnectivityManager.NetworkCallback, NetworkRequest> requests = new LinkedHashMap<>();
    private static final Map<ConnectivityManager.NetworkCallback, Network> serving = new HashMap<>();

    @Implementation
    @Override
    protected void registerNetworkCallback(NetworkRequest request, ConnectivityManager.NetworkCallback callback, Handler handler) {
        super.registerNetworkCallback(request, callback, handler);
        requests.put(callback, request);
        changed();
    }

    @Implementation
    @Override
    protected void registerDefaultNetworkCallback(ConnectivityManager.NetworkCallback callback, Handler handler) {
        super.registerDefaultNetworkCallback(callback, handler);
        requests.put(callback, null);
        changed();
    }

    @Implementation
    @Override
    protected void unregisterNetworkCallback(ConnectivityManager.NetworkCallback callback) {
        super.unregisterNetworkCallback(callback);
        requests.remove(callback);
        serving.remove(callback);
    }

    /** Tells each callback whose network changed, on the main thread. */
    static void changed() {
        new Handler(Looper.getMainLooper()).post(() -> {
            ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            for (Map.Entry<ConnectivityManager.NetworkCallback, NetworkRequest> e : new ArrayList<>(requests.entrySet())) {
                Network now = serving(cm, e.getValue());
                Network before = serving.put(e.getKey(), now);
                if (Objects.equals(now, before)) continue;
                if (before != null && !Arrays.asList(cm.getAllNetworks()).contains(before)) e.getKey().onLost(before);
                if (now != null) {
                    e.getKey().onAvailable(now);
                    e.getKey().onCapabilitiesChanged(now, cm.getNetworkCapabilities(now));
                }
            }
        });
    }

    /** The active network for a default callback (no request), else the first network that satisfies the request. */
    private static Network serving(ConnectivityManager cm, NetworkRequest request) {
        if (request == null) return cm.getActiveNetwork();
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities != null && request.canBeSatisfiedBy(capabilities)) return network;
        }
        return null;
    }
}
