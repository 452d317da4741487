package app.vpn;

import java.io.FileNotFoundException;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/** Continuation for {@link VpnController#prepare}. */
public final class PrepareContinuation extends ContinuationImpl {

    /**
     * Resume point of VpnController.prepare. invokeSuspend re-enters prepare with false, null and this object.
     */
    public int label;

    public Object result;

    public final VpnController controller;

    public PrepareContinuation(VpnController controller, Continuation completion) {
        super(completion);
        this.controller = controller;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // high bit marks this call as a resumption
        this.label |= Integer.MIN_VALUE;
        return controller.prepare(false, null, this);
    }
}
