package app.vpn;

/** A VpnEvent about the default network's state changing while it stays up (NetworkHolder). */
public abstract class NetworkState extends VpnEvent {
}
