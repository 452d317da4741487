package app.model;

import app.service.ServiceParams;
import app.state.ServiceAction;

/**
 * Why a service start ended in a stop. The ordinal crosses the binder (IServiceCallback.onEvent)
 * and the name goes to the alert stream.
 */
public enum ServiceEvent implements ServiceAction, ServiceParams {
    // no config path was written, or the file is missing
    EmptyConfiguration,
    // the VPN interface could not be established (consent missing or revoked)
    RequestVPNPermission,
    // the core could not be started or the tunnel not brought up
    StartCommand
}
