package app.vpn;

/**
 * A message to the network actor of AppScope: a network change (NetworkAvailableEvent,
 * NetworkHolder, NetworkLostEvent) or a listener joining (StateHandlerEvent) or leaving (StateEvent).
 */
public abstract class VpnEvent {
}
