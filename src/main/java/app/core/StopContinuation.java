package app.core;

public final class StopContinuation extends t2.c_2 {

    public Object result;

    public int label;

    public final ProxyController controller;

    public StopContinuation(ProxyController proxyController, t2.c_2 completion) {
        super(completion);
        this.controller = proxyController;
    }

    @Override
    public final Object l(Object result) {
        this.result = result;
        // Only bit 31 is set on resume; the lower bits of label keep their value for runStop.
        this.label |= Integer.MIN_VALUE;
        return ProxyController.runStop(this.controller, this);
    }
}
