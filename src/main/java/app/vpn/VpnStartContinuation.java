package app.vpn;

import app.session.Session;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/** Continuation for {@link VpnController#start}. */
public final class VpnStartContinuation extends ContinuationImpl {

    /**
     * Resume point of VpnController.start; start's locals (session, configPath, started, finished)
     * are kept in the fields below across suspension.
     */
    public int state;

    public Session session;
    public String configPath;

    public boolean started;
    public Object result;

    public boolean finished;

    public final VpnController controller;

    /**
     * Holds the controller so invokeSuspend can re-enter start with this same object.
     */
    public VpnStartContinuation(VpnController controller, Continuation completion) {
        super(completion);
        this.controller = controller;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // high bit marks this call as a resumption
        this.state |= Integer.MIN_VALUE;
        return VpnController.start(controller, this);
    }
}
