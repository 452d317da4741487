package app.vpn;

import app.state.ServiceAction;

/** Continuation for {@link VpnController#shutdown}. */
public final class ConnectContinuation extends t2.c_2 {

    /**
     * Keeps mode and address across suspension. l re-enters shutdown with null arguments and this
     * object.
     */
    public int label;

    public ServiceAction mode;
    public String address;
    public Object result;

    public final VpnController controller;

    public ConnectContinuation(VpnController vpnController,
            t2.c_2 continuation) {
        super(continuation);
        this.controller = vpnController;
    }

    @Override
    public final Object l(Object $result) {
        this.result = $result;
        // high bit marks this call as a resumption
        this.label |= Integer.MIN_VALUE;
        return this.controller.shutdown(null, null, this);
    }
}
