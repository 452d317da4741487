package app.service;

import app.model.ServiceEvent;

/** Receiver of StopVpnLambda type 1: handles a stop reason with its tag. */
public interface ServiceHandler {
    void handle(ServiceEvent params, String tag);
}
