/*
 * Immutable VpnEvent carrying the network that became available.
 */
package app.vpn;

import android.net.Network;

public final class NetworkAvailableEvent extends VpnEvent {

    public final Network network;

    public NetworkAvailableEvent(Network network) {
        this.network = network;
    }
}
