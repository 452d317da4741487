package app.vpn;

import java.io.IOException;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/** Continuation for {@link VpnController#connect}. */
public final class VpnConnectContinuation extends ContinuationImpl {

    /**
     * Resume point of VpnController.connect. invokeSuspend re-enters connect with false and null; the call's
     * state travels in this object.
     */
    public int label;

    public int attempts;

    public Object result;

    public boolean vpn;

    public final VpnController controller;

    public VpnConnectContinuation(VpnController controller, Continuation completion) {
        super(completion);
        this.controller = controller;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // high bit marks this call as a resumption
        this.label |= Integer.MIN_VALUE;
        return controller.connect(false, null, this);
    }
}
