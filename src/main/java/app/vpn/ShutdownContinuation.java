package app.vpn;

import app.state.ServiceAction;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/** Continuation for {@link VpnController#shutdown}. */
public final class ShutdownContinuation extends ContinuationImpl {

    /**
     * Keeps event and message across suspension. invokeSuspend re-enters shutdown with null arguments and this
     * object.
     */
    public int label;

    public ServiceAction event;
    public String message;
    public Object result;

    public final VpnController controller;

    public ShutdownContinuation(VpnController vpnController,
            Continuation continuation) {
        super(continuation);
        this.controller = vpnController;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        // high bit marks this call as a resumption
        this.label |= Integer.MIN_VALUE;
        return this.controller.shutdown(null, null, this);
    }
}
