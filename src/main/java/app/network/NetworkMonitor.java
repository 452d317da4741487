/*
 * Streams the current default network's transport types to one EventChannel listener at a time.
 * onListen stores the sink and registers an UnderlyingNetworkCallback, type 1, that holds this
 * monitor. onCancel unregisters that callback and drops the sink. capabilityTypes turns a
 * NetworkCapabilities into the list of type names sent on the sink. The sink and callback fields
 * are public and are read from outside; RetryTask checks that sink is not null before it sends.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import app.vpn.UnderlyingNetworkCallback;
import io.flutter.plugin.common.EventChannel;

/**
 * The network-capability stream (the connectivity plugin's status stream): while a listener is
 * attached, the default network's capabilities are sent as a list of type names ("wifi",
 * "ethernet", "vpn", "mobile", "bluetooth", "other" or "none") through UnderlyingNetworkCallback
 * type 1.
 */
public final class NetworkMonitor implements EventChannel.StreamHandler {

    /** The system services the stream reads. */
    public static final class Services {
        public final ConnectivityManager connectivityManager;

        public Services(ConnectivityManager connectivityManager) {
            this.connectivityManager = connectivityManager;
        }
    }

    public final Services services;
    /**
     * Bound to the main looper, so anything posted through it runs on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null before onListen and after onCancel; anything that sends must check it first.
     */
    public EventChannel.EventSink sink;
    public UnderlyingNetworkCallback callback;

    public NetworkMonitor(Context context) {
        this.services = new Services((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // The sink is stored before the callback is registered, so it is in place by the time the
        // callback can first run.
        sink = events;
        callback = new UnderlyingNetworkCallback(1, this);
        services.connectivityManager.registerDefaultNetworkCallback(callback);
    }

    @Override
    public void onCancel(Object arguments) {
        // ConnectivityPlugin calls onCancel(null) on detach even if no listener ever came, and
        // unregistering a callback that is not registered throws IllegalArgumentException; the
        // null check covers both cases.
        if (callback != null) {
            services.connectivityManager.unregisterNetworkCallback(callback);
            callback = null;
        }
        sink = null;
    }

    /** The type names of a network's capabilities; "none" without internet. */
    public static ArrayList<String> capabilityTypes(NetworkCapabilities capabilities) {
        ArrayList<String> types = new ArrayList<>();
        // A null capabilities object (RetryTask passes one when there is no active network) and a
        // network without INTERNET both give the single-element list ["none"].
        if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            types.add("none");
            return types;
        }
        // The checks are independent and keep this order, so a network with both wifi and vpn
        // transports yields ["wifi", "vpn"].
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
            types.add("wifi");
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            types.add("ethernet");
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            types.add("vpn");
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            types.add("mobile");
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            types.add("bluetooth");
        }
        // Internet is present but none of the checked transports matched, so the list would be
        // empty; "other" keeps it from ever being empty.
        if (types.isEmpty()) {
            types.add("other");
        }
        return types;
    }
}
