/*
 * Routes default-network changes from ConnectivityManager into coroutine code. Each of the three
 * callbacks null-checks its arguments and then blocks the callback thread in runBlocking while a
 * NetworkEventLambda runs with the network and a distinct code: 0 for available, 1 for
 * capabilities changed and 2 for lost.
 */
package app.vpn;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

public final class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {

    /**
     * The class has no fields of its own, so this one shared object can be reused.
     */
    public static final DefaultNetworkCallback instance = new DefaultNetworkCallback();

    @Override
    public final void onAvailable(Network network) {
        // getClass acts as a null check: a null network throws NullPointerException before any
        // work starts.
        network.getClass();
        try {
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new NetworkEventLambda(network, null, 0));
        } catch (InterruptedException e) {
            // Re-sets the interrupt flag so code further up this thread can still see the
            // interrupt.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public final void onCapabilitiesChanged(Network network,
            NetworkCapabilities capabilities) {
        network.getClass();
        // The capabilities are only null-checked; the lambda receives just the network.
        capabilities.getClass();
        try {
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new NetworkEventLambda(network, null, 1));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public final void onLost(Network network) {
        network.getClass();
        try {
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new NetworkEventLambda(network, null, 2));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
