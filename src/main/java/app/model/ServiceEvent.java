package app.model;

/**
 * Why a service start ended in a stop. The ordinal crosses the binder (IServiceCallback.onEvent)
 * and the name goes to the alert stream.
 */
public enum ServiceEvent {
    // no config path was written, or the file is missing
    EmptyConfiguration,
    // the VPN interface could not be established (consent missing or revoked)
    RequestVPNPermission,
    // the core could not be started
    StartCommand,
    // any other failure while starting the service
    StartService
}
