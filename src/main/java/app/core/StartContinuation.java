/*
 * Kotlin coroutine continuation that holds the suspended state of ProxyController.runStart between
 * resumptions.
 */
package app.core;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StartContinuation extends ContinuationImpl {

    /**
     * Keeps an int local across a suspension point.
     */
    public int savedInt;

    public Object result;

    public int label;

    public final ProxyController controller;

    public StartContinuation(ProxyController proxyController, Continuation completion) {
        super(completion);
        this.controller = proxyController;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit marks this continuation as resumed, so runStart reuses it and
        // continues from the stored label instead of starting over.
        this.label |= Integer.MIN_VALUE;
        return ProxyController.runStart(this.controller, this);
    }
}
