/*
 * Kotlin coroutine continuation that holds the suspended state of ProxyController.runStop between
 * resumptions.
 */
package app.core;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StopContinuation extends ContinuationImpl {

    public Object result;

    public int label;

    public final ProxyController controller;

    public StopContinuation(ProxyController proxyController, Continuation completion) {
        super(completion);
        this.controller = proxyController;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit marks this continuation as resumed, so runStop reuses it and
        // continues from the stored label.
        this.label |= Integer.MIN_VALUE;
        return ProxyController.runStop(this.controller, this);
    }
}
