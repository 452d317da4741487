package app.service;

/** What StopVpnLambda type 1 hands to a ServiceHandler with its tag: an app.model.ServiceEvent. */
public interface ServiceParams {
}
