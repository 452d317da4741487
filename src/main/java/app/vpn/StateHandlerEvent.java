package app.vpn;

import app.model.ServiceStatus;

/**
 * Pairs a ServiceState with a VpnCallbackFunction.
 */
public final class StateHandlerEvent extends VpnEvent {

    public final ServiceStatus state;
    public final VpnCallbackFunction handler;

    public StateHandlerEvent(ServiceStatus state, VpnCallbackFunction handler) {
        this.state = state;
        this.handler = handler;
    }
}
