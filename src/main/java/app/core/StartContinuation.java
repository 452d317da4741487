package app.core;

public final class StartContinuation extends t2.c_2 {

    public int savedInt;

    public Object result;

    public int label;

    public final ProxyController controller;

    public StartContinuation(ProxyController proxyController, t2.c_2 completion) {
        super(completion);
        this.controller = proxyController;
    }

    @Override
    public final Object l(Object result) {
        this.result = result;
        // Only bit 31 is set on resume; the lower bits of label keep the step that runStart
        // continues from.
        this.label |= Integer.MIN_VALUE;
        return ProxyController.runStart(this.controller, this);
    }
}
