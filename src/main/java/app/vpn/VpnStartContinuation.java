package app.vpn;

import app.session.Session;

/** Continuation for {@link VpnController#start}. */
public final class VpnStartContinuation extends t2.c_2 {

    /**
     * Resume point of VpnController.start; start's locals (session, address, started, finished)
     * are kept in the fields below across suspension.
     */
    public int state;

    public Session session;
    public String address;

    public boolean started;
    public Object result;

    public boolean finished;

    public final VpnController controller;

    /**
     * Holds the controller so l can re-enter start with this same object.
     */
    public VpnStartContinuation(VpnController controller, t2.c_2 completion) {
        super(completion);
        this.controller = controller;
    }

    @Override
    public final Object l(Object result) {
        this.result = result;
        // high bit marks this call as a resumption
        this.state |= Integer.MIN_VALUE;
        return VpnController.start(controller, this);
    }
}
