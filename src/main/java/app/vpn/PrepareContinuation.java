package app.vpn;

import java.io.FileNotFoundException;

/** Continuation for {@link VpnController#prepare}. */
public final class PrepareContinuation extends t2.c_2 {

    /**
     * Resume point of VpnController.prepare. l re-enters prepare with false, null and this object.
     */
    public int label;

    public Object result;

    public final VpnController controller;

    public PrepareContinuation(VpnController controller, t2.c_2 completion) {
        super(completion);
        this.controller = controller;
    }

    @Override
    public final Object l(Object result)
            throws FileNotFoundException, InterruptedException {
        this.result = result;
        // high bit marks this call as a resumption
        this.label |= Integer.MIN_VALUE;
        return controller.prepare(false, null, this);
    }
}
