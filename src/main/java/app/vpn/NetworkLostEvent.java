/*
 * Immutable VpnEvent carrying the network that was lost.
 */
package app.vpn;

import android.net.Network;

public final class NetworkLostEvent extends VpnEvent {

    public final Network network;

    public NetworkLostEvent(Network network) {
        this.network = network;
    }
}
