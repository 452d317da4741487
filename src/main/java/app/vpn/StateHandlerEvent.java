/*
 * Immutable VpnEvent pairing a ServiceState with a VpnCallbackFunction handler.
 */
package app.vpn;

public final class StateHandlerEvent extends VpnEvent {

    public final ServiceState state;
    public final VpnCallbackFunction handler;

    public StateHandlerEvent(ServiceState state, VpnCallbackFunction handler) {
        this.state = state;
        this.handler = handler;
    }
}
