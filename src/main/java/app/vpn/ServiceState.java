package app.vpn;

/**
 * The key a listener of the network actor joins (StateHandlerEvent) and leaves (StateEvent) under:
 * an app.model.ServiceStatus.
 */
public interface ServiceState {
}
