package app.vpn;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {

    /**
     * Single shared instance, so the same object can be registered and later unregistered.
     */
    public static final DefaultNetworkCallback instance = new DefaultNetworkCallback();

    @Override
    public final void onAvailable(Network network) {
        network.getClass();
        // The last argument selects the event: 0 available, 1 changed, 2 lost.
        f3.z_2.j(new NetworkEventLambda(network, null, 0));
    }

    @Override
    public final void onCapabilitiesChanged(Network network,
            NetworkCapabilities capabilities) {
        // Both arguments are null-checked before the launch.
        network.getClass();
        capabilities.getClass();
        f3.z_2.j(new NetworkEventLambda(network, null, 1));
    }

    @Override
    public final void onLost(Network network) {
        network.getClass();
        f3.z_2.j(new NetworkEventLambda(network, null, 2));
    }
}
