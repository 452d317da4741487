package app.vpn;

/**
 * Coroutine step for the VPN controller, chosen by type. Type 0 logs start. Type 1 also sends
 * VpnCallbackFunction(0) through the plugin. Any other type logs connected.
 */
public final class VpnStartLambda extends t2.h_2 implements y2.p_2 {
    public final int type;
    public final VpnController controller;

    public VpnStartLambda(VpnController vpnController, r2.d continuation, int n) {
        this.type = n;
        this.controller = vpnController;
        super(2, continuation);
    }

    /**
     * Every branch does the same thing: it makes a fresh copy through h and runs it at once with
     * Unit.
     */
    @Override
    public final Object d(Object object, Object object2) {
        f3.w_2 coroutineScope = (f3.w_2)object;
        r2.d continuation = (r2.d)object2;
        switch (this.type) {
            default: {
                VpnStartLambda vpnStartLambda3 = (VpnStartLambda)this.h(coroutineScope, continuation);
                p2.g_2 unit = p2.g_2.a;
                vpnStartLambda3.l(unit);
                return unit;
            }
            case 1: {
                VpnStartLambda vpnStartLambda2 = (VpnStartLambda)this.h(coroutineScope, continuation);
                p2.g_2 unit = p2.g_2.a;
                vpnStartLambda2.l(unit);
                return unit;
            }
            case 0:
        }
        VpnStartLambda vpnStartLambda = (VpnStartLambda)this.h(coroutineScope, continuation);
        p2.g_2 unit = p2.g_2.a;
        vpnStartLambda.l(unit);
        return unit;
    }

    @Override
    public final r2.d h(Object object, r2.d continuation) {
        switch (this.type) {
            default: {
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
    public final Object l(Object object) {
        p2.g_2 unit = p2.g_2.a;
        VpnController vpnController = this.controller;
        switch (this.type) {
            default: {
                o3.a_2.S(object);
                vpnController.logger.debug(vpnController.logTag, "Connected");
                break;
            }
            case 1: {
                o3.a_2.S(object);
                vpnController.logger.debug(vpnController.logTag, "Starting...");
                // VpnCallbackFunction(0) casts its argument to EventSink and emits on it.
                vpnController.plugin.send(new VpnCallbackFunction(0));
                break;
            }
            case 0: {
                o3.a_2.S(object);
                vpnController.logger.debug(vpnController.logTag, "Starting...");
            }
        }
        return unit;
    }
}
