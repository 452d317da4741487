package app.core;

public final class VlessTarget {

    public final String id;

    public final int port;

    public VlessTarget(String str, int i) {
        this.id = str;
        this.port = i;
    }

    /**
     * Both constructors set the same fields; only the argument order differs.
     */
    public VlessTarget(int i, String str) {
        this.port = i;
        this.id = str;
    }
}
