/*
 * Suspend lambda that writes a start-up log step for a VpnController under its log tag. The type
 * is kept across create and selects the step. Type 0 logs "Starting...". Type 1 logs "Starting..."
 * and then sends a type 0 VpnCallbackFunction through the binder, which passes an empty log list
 * to the IServiceCallback it is applied to. Any other type logs "Connected". invokeSuspend runs
 * straight through with no suspension, so the copy that invoke starts finishes before invoke
 * returns.
 */
package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class VpnStartLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * 0, 1, or any other value for the "Connected" step; create maps every value other than 0 and
     * 1 to 2.
     */
    public final int type;
    public final VpnController controller;

    public VpnStartLambda(VpnController controller, Continuation continuation, int type) {
        super(2, continuation);
        this.type = type;
        this.controller = controller;
    }

    /**
     * Every branch does the same thing: it makes a fresh copy through create and runs it at once with
     * Unit.
     */
    @Override
    public final Object invoke(Object object, Object object2) {
        // The casts happen before the switch, so a wrong argument type fails the same way for
        // every type.
        CoroutineScope coroutineScope = (CoroutineScope)object;
        Continuation continuation = (Continuation)object2;
        switch (this.type) {
            default: {
                VpnStartLambda vpnStartLambda = (VpnStartLambda)this.create(coroutineScope, continuation);
                Unit unit = Unit.INSTANCE;
                vpnStartLambda.invokeSuspend(unit);
                return unit;
            }
            case 1: {
                VpnStartLambda vpnStartLambda = (VpnStartLambda)this.create(coroutineScope, continuation);
                Unit unit = Unit.INSTANCE;
                vpnStartLambda.invokeSuspend(unit);
                return unit;
            }
            case 0:
        }
        VpnStartLambda vpnStartLambda = (VpnStartLambda)this.create(coroutineScope, continuation);
        Unit unit = Unit.INSTANCE;
        vpnStartLambda.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object object, Continuation continuation) {
        switch (this.type) {
            default: {
                // An unknown type becomes 2 on copy, and 2 still takes the default branch.
                return new VpnStartLambda(this.controller, continuation, 2);
            }
            case 1: {
                return new VpnStartLambda(this.controller, continuation, 1);
            }
            case 0:
        }
        return new VpnStartLambda(this.controller, continuation, 0);
    }

    @Override
    public final Object invokeSuspend(Object object) {
        Unit unit = Unit.INSTANCE;
        VpnController vpnController = this.controller;
        switch (this.type) {
            default: {
                // Each branch rethrows a failed resume before it logs anything.
                ResultKt.throwOnFailure(object);
                vpnController.logger.debug(vpnController.logTag, "Connected");
                break;
            }
            case 1: {
                ResultKt.throwOnFailure(object);
                vpnController.logger.debug(vpnController.logTag, "Starting...");
                // Sent after the log line, so the debug entry is written before the empty list
                // goes out.
                vpnController.binder.send(new VpnCallbackFunction(0));
                break;
            }
            case 0: {
                ResultKt.throwOnFailure(object);
                vpnController.logger.debug(vpnController.logTag, "Starting...");
            }
        }
        return unit;
    }
}
