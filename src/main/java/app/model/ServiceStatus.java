package app.model;

import app.vpn.ServiceState;

/**
 * State of the VPN or proxy service. The ordinal crosses the binder (IServiceCallback.onStatusChanged,
 * IService.getState) and the name goes to the status stream.
 */
public enum ServiceStatus implements ServiceState {
    Stopped,
    Starting,
    Started,
    Stopping
}
