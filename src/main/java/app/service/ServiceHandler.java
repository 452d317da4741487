package app.service;

/** Receiver of StopVpnLambda type 1: handles a stop reason with its tag. */
public interface ServiceHandler {
    void handle(ServiceParams params, String tag);
}
