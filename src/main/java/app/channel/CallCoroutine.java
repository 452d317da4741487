/*
 * Wraps one method-channel call in a coroutine block that the plugin can launch on a dispatcher.
 * invoke makes a fresh copy through create and runs its invokeSuspend, which calls restartService
 * when kind is 0 and switchCore for any other kind, passing itself as the continuation. label
 * tracks progress: 0 before that call, 1 after it, so a resume after suspension only rethrows a
 * failure and finishes.
 */
package app.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Coroutine block that answers one channel call with a suspending function of the plugin: kind 0
 * restartService (RestartServiceCoroutine.kt), kind 1 switchCore (SwitchCoreCoroutine.kt).
 */
public final class CallCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final V2rayBoxPlugin host;
    public final MethodCall call;
    public final MethodChannel.Result result;
    public final int kind;
    /**
     * State of the block. create gives each run a new object that starts at 0.
     */
    public int label;

    public CallCoroutine(V2rayBoxPlugin host, MethodCall call, MethodChannel.Result result, int kind, Continuation completion) {
        super(2, completion);
        this.host = host;
        this.call = call;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new CallCoroutine(this.host, this.call, this.result, this.kind, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((CallCoroutine) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object outcome) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (this.label) {
            case 0:
                ResultKt.throwOnFailure(outcome);
                // Set before the call so that a later resume of this object takes case 1 instead
                // of calling again.
                this.label = 1;
                Object done = this.kind == 0
                        ? RestartServiceCoroutineKt.restartService(this.host, this.call, this.result, this)
                        : SwitchCoreCoroutineKt.switchCore(this.host, this.call, this.result, this);
                // The callee has suspended and will resume this block with its outcome. Returning
                // the marker tells the caller that the block is not finished yet.
                if (done == suspended) {
                    return suspended;
                }
                break;
            case 1:
                ResultKt.throwOnFailure(outcome);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        return Unit.INSTANCE;
    }
}
