package app.vpn;

import app.model.ServiceStatus;

/**
 * Event holding only a ServiceState, with no callback.
 */
public final class StateEvent extends VpnEvent {

    public final ServiceStatus state;

    public StateEvent(ServiceStatus state) {
        this.state = state;
    }
}
