/*
 * Turns one default-network change into a VpnEvent and sends it to AppScope.networkEvents,
 * suspending while the channel cannot take it yet. create keeps network and kind, so each invoke
 * runs a fresh copy that starts at label 0.
 */
package app.vpn;

import android.net.Network;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Sends a default-network change to the network actor (AppScope.networkEvents): kind 0 available, 1
 * changed, 2 lost. DefaultNetworkCallback runs it inside runBlocking, so the change is handed over
 * before the callback returns.
 */
public final class NetworkEventLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Network network;
    public final int kind;
    public int label;

    public NetworkEventLambda(Network network, Continuation continuation, int kind) {
        super(2, continuation);
        this.network = network;
        this.kind = kind;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new NetworkEventLambda(network, continuation, kind);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((NetworkEventLambda) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (label) {
            case 0:
                ResultKt.throwOnFailure(result);
                // Only 0 and 1 are tested, so any other kind, not just 2, becomes a
                // NetworkLostEvent.
                VpnEvent event = kind == 0 ? new NetworkAvailableEvent(network)
                        : kind == 1 ? new NetworkHolder(network) : new NetworkLostEvent(network);
                // label is set before send, so if send suspends, the resumption goes to case 1 and
                // does not build or send the event again.
                label = 1;
                if (AppScope.networkEvents.send(event, this) == suspended) {
                    return suspended;
                }
                return Unit.INSTANCE;
            // Reached after a suspended send completes, which means the event is already in the
            // channel; only a failure is left to rethrow.
            case 1:
                ResultKt.throwOnFailure(result);
                return Unit.INSTANCE;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
    }
}
