package app.vpn;

import android.app.Service;

import app.service.ServiceHandler;
import app.service.ServiceParams;
import app.state.ServiceAction;
import app.state.VpnState;

/**
 * Type 0 tears down the VPN service of a controller. Type 1 passes ServiceParams and tag to the
 * ServiceHandler it is given as receiver.
 */
public final class StopVpnLambda extends t2.h_2 implements y2.p_2 {

    /**
     * Not final: type 1 copies get their ServiceHandler here after construction, in h.
     */
    public Object context;
    public final Object target;
    public final String tag;

    public final int type;

    public StopVpnLambda(VpnController vpnController, ServiceAction serviceAction, String string,
            r2.d continuation) {
        this.type = 0;
        this.context = vpnController;
        this.target = serviceAction;
        this.tag = string;
        super(2, continuation);
    }

    /**
     * context stays null until h sets it.
     */
    public StopVpnLambda(ServiceParams serviceParams, String string,
            r2.d continuation) {
        this.type = 1;
        this.target = serviceParams;
        this.tag = string;
        super(2, continuation);
    }

    @Override
    public final Object d(Object object, Object object2) {
        switch (this.type) {
            case 0: {
                StopVpnLambda stopVpnLambda = (StopVpnLambda)this.h((f3.w_2)object, (r2.d)object2);
                p2.g_2 unit = p2.g_2.a;
                stopVpnLambda.l(unit);
                return unit;
            }
            default: {
                StopVpnLambda stopVpnLambda = (StopVpnLambda)this.h((ServiceHandler)object, (r2.d)object2);
                p2.g_2 unit = p2.g_2.a;
                stopVpnLambda.l(unit);
                return unit;
            }
        }
    }

    @Override
    public final r2.d h(Object object, r2.d continuation) {
        switch (this.type) {
            default: {
                // The copy takes the handler passed to h as its context.
                StopVpnLambda stopVpnLambda = new StopVpnLambda((ServiceParams)this.target, this.tag, continuation);
                stopVpnLambda.context = object;
                return stopVpnLambda;
            }
            case 0:
        }
        return new StopVpnLambda((VpnController)this.context, (ServiceAction)this.target, this.tag, continuation);
    }

    @Override
    public final Object l(Object object) {
        p2.g_2 unit = p2.g_2.a;
        switch (this.type) {
            default: {
                ServiceHandler serviceHandler = (ServiceHandler)this.context;
                o3.a_2.S(object);
                serviceHandler.handle((ServiceParams)this.target, this.tag);
                return unit;
            }
            case 0:
        }
        o3.a_2.S(object);
        VpnController vpnController = (VpnController)this.context;
        Service service = vpnController.service;
        // The flag keeps unregisterReceiver from running twice; the platform throws
        // IllegalArgumentException for a receiver that is not registered.
        if (vpnController.receiverRegistered) {
            service.unregisterReceiver(vpnController.receiver);
            vpnController.receiverRegistered = false;
        }
        // Order: close logger, notify plugin, mark Stopped, and stopSelf last.
        vpnController.logger.close();
        ServiceAction serviceAction = (ServiceAction)this.target;
        vpnController.plugin.send(new PromptResultHandler(0, serviceAction, this.tag));
        vpnController.stateStore.set(VpnState.Stopped);
        service.stopSelf();
        return unit;
    }
}
