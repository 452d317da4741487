/*
 * Carries one Network as a NetworkState, stored unchanged at construction.
 */
package app.vpn;

import android.net.Network;

public final class NetworkHolder extends NetworkState {
    public final Network network;

    public NetworkHolder(Network network) {
        this.network = network;
    }
}
