package app.vpn;

public final class ResumableCall extends t2.c_2 {
    public Object result;
    public int label;
    public final PendingOperation owner;

    public ResumableCall(PendingOperation operation, t2.c_2 completion) {
        super(completion);
        this.owner = operation;
    }

    @Override
    public final Object l(Object obj) {
        this.result = obj;
        // Sets the sign bit of label before re-entering owner.execute with this object.
        this.label |= Integer.MIN_VALUE;
        return this.owner.execute(this);
    }
}
