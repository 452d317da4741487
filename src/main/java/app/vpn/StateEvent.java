/*
 * Immutable VpnEvent carrying a new ServiceState value.
 */
package app.vpn;

public final class StateEvent extends VpnEvent {

    public final ServiceState state;

    public StateEvent(ServiceState state) {
        this.state = state;
    }
}
