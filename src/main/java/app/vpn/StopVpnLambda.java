/*
 * Suspend lambda with two jobs chosen by type. invoke builds a fresh copy through create, bound to
 * the new continuation, and runs its invokeSuspend with Unit at once. The body has no suspension
 * point, so the work finishes before invoke returns. For type 0 the teardown runs in a fixed
 * order: the receiver is unregistered, the logger is closed, the binder is told of the stop,
 * status is set to Stopped, and only then does the service stop itself.
 */
package app.vpn;

import android.app.Service;

import app.service.ServiceHandler;
import app.service.ServiceParams;
import app.state.ServiceAction;
import app.model.ServiceStatus;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Type 0 tears down the VPN service of a controller. Type 1 passes ServiceParams and message to the
 * ServiceHandler it is given as receiver.
 */
public final class StopVpnLambda extends SuspendLambda implements Function2<Object, Object, Object> {

    /**
     * Not final: type 1 copies get their ServiceHandler here after construction, in create.
     */
    public Object receiver;
    /**
     * Holds a ServiceAction for type 0 and ServiceParams for type 1, hence the Object type.
     */
    public final Object event;
    public final String message;

    /**
     * Set to 0 by the controller constructor and to 1 by the ServiceParams one; the switches treat
     * any value but 0 as type 1.
     */
    public final int type;

    public StopVpnLambda(VpnController vpnController, ServiceAction serviceAction, String string,
            Continuation continuation) {
        super(2, continuation);
        this.type = 0;
        this.receiver = vpnController;
        this.event = serviceAction;
        this.message = string;
    }

    /**
     * receiver stays null until create sets it.
     */
    public StopVpnLambda(ServiceParams serviceParams, String string,
            Continuation continuation) {
        super(2, continuation);
        this.type = 1;
        this.event = serviceParams;
        this.message = string;
    }

    @Override
    public final Object invoke(Object object, Object object2) {
        switch (this.type) {
            case 0: {
                // The scope argument is dropped by create for type 0; only the continuation is
                // carried into the copy.
                StopVpnLambda stopVpnLambda = (StopVpnLambda)this.create((CoroutineScope)object, (Continuation)object2);
                Unit unit = Unit.INSTANCE;
                // The result of invokeSuspend is ignored and Unit is returned, which matches a
                // body that never suspends.
                stopVpnLambda.invokeSuspend(unit);
                return unit;
            }
            default: {
                // Here the first argument must be a ServiceHandler, because create stores it as
                // the copy's receiver.
                StopVpnLambda stopVpnLambda = (StopVpnLambda)this.create((ServiceHandler)object, (Continuation)object2);
                Unit unit = Unit.INSTANCE;
                stopVpnLambda.invokeSuspend(unit);
                return unit;
            }
        }
    }

    @Override
    public final Continuation create(Object object, Continuation continuation) {
        switch (this.type) {
            default: {
                // The copy takes the handler passed to create as its receiver.
                StopVpnLambda stopVpnLambda = new StopVpnLambda((ServiceParams)this.event, this.message, continuation);
                stopVpnLambda.receiver = object;
                return stopVpnLambda;
            }
            case 0:
        }
        return new StopVpnLambda((VpnController)this.receiver, (ServiceAction)this.event, this.message, continuation);
    }

    @Override
    public final Object invokeSuspend(Object object) {
        Unit unit = Unit.INSTANCE;
        switch (this.type) {
            default: {
                ServiceHandler serviceHandler = (ServiceHandler)this.receiver;
                // Rethrows if the coroutine was resumed with a failure, before the handler is
                // called.
                ResultKt.throwOnFailure(object);
                serviceHandler.handle((ServiceParams)this.event, this.message);
                return unit;
            }
            case 0:
        }
        ResultKt.throwOnFailure(object);
        VpnController vpnController = (VpnController)this.receiver;
        Service service = vpnController.service;
        // The flag prevents a second unregister, which the platform rejects with
        // IllegalArgumentException; clearing it makes a repeated teardown skip this step.
        if (vpnController.receiverRegistered) {
            service.unregisterReceiver(vpnController.receiver);
            vpnController.receiverRegistered = false;
        }
        vpnController.logger.close();
        ServiceAction serviceAction = (ServiceAction)this.event;
        // The type 0 PromptResultHandler calls onEvent with the action's ordinal and the message
        // on the IServiceCallback it is applied to.
        vpnController.binder.send(new PromptResultHandler(0, serviceAction, this.message));
        vpnController.status.setValue(ServiceStatus.Stopped);
        // Stopping the service comes last, after the status already reads Stopped.
        service.stopSelf();
        return unit;
    }
}
