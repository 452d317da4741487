/*
 * One coroutine class with two bodies. Kind 0 awaits VpnController.start. Any other kind only
 * launches a kind 0 copy and stores the job in controller.startJob, so the controller keeps hold
 * of the running start. The launched copy has a null continuation, so it runs as its own top-level
 * body under launch. label matters only for kind 0: it is 0 on first entry and 1 after start
 * suspended.
 */
package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

/**
 * Coroutine body of a service start, chosen by kind. Kind 0 runs VpnController.start (the launched
 * start). Kind 1 (a reload, run inside runBlocking on the main thread) launches a kind 0 on the IO
 * dispatcher and returns at once, so the main thread is not held.
 */
public final class ServiceCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final VpnController controller;
    public final int kind;
    public int label;

    public ServiceCoroutine(VpnController controller, Continuation continuation, int kind) {
        super(2, continuation);
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ServiceCoroutine(controller, continuation, kind);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ServiceCoroutine) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Any non-zero kind takes this path, not only 1. It never suspends, so label stays 0.
        if (kind != 0) {
            ResultKt.throwOnFailure(result);
            // The new job replaces whatever startJob held before; the start runs on the IO
            // dispatcher while this body returns at once.
            controller.startJob = BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT,
                    new ServiceCoroutine(controller, null, 0));
            return Unit.INSTANCE;
        }
        switch (label) {
            case 0:
                ResultKt.throwOnFailure(result);
                // label is set before the call, so a suspension inside start resumes at case 1
                // instead of starting again.
                label = 1;
                if (VpnController.start(controller, this) == suspended) {
                    return suspended;
                }
                return Unit.INSTANCE;
            // Entered with start's outcome after it suspended; a failure is rethrown here,
            // otherwise the body ends.
            case 1:
                ResultKt.throwOnFailure(result);
                return Unit.INSTANCE;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
    }
}
