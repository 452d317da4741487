/*
 * Runs the plugin's serviceAction for one command as a launchable coroutine block, then binds the
 * service when the command is 2. invoke makes a fresh copy through create and starts
 * invokeSuspend, whose label goes from 0 to 1 across the suspending call.
 */
package app.channel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Coroutine block that runs serviceAction(command) of the plugin (ServiceActionCoroutine.kt):
 * 0 and 1 restart the status and log controllers, 2 starts the service. After a start the plugin
 * binds the service, so that its status and logs come back.
 */
public final class ServiceActionCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final V2rayBoxPlugin host;
    public final int command;
    public int label;

    public ServiceActionCoroutine(V2rayBoxPlugin host, Continuation completion, int command) {
        super(2, completion);
        this.host = host;
        this.command = command;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ServiceActionCoroutine(this.host, completion, this.command);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ServiceActionCoroutine) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (this.label) {
            case 0:
                ResultKt.throwOnFailure(result);
                // Set before the call so that a resume lands in case 1 and does not run the action
                // a second time.
                this.label = 1;
                if (ServiceActionCoroutineKt.serviceAction(this.host, this.command, this) == suspended) {
                    return suspended;
                }
                break;
            case 1:
                // A failure handed to resume is rethrown here, so connectService is skipped when
                // the action failed.
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        // Reached both when the action completes at once and after a resume, so a start is
        // followed by binding in either case. Other commands never bind.
        if (this.command == 2) {
            this.host.connectService();
        }
        return Unit.INSTANCE;
    }
}
