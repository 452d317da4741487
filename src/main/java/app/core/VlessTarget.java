/*
 * Immutable pair of a user id and a port, used to rewrite local VLESS server entries.
 */
package app.core;

public final class VlessTarget {

    public final String id;

    public final int port;

    public VlessTarget(String id, int port) {
        this.id = id;
        this.port = port;
    }

    /**
     * Second constructor that takes the same two values in port, id order.
     */
    public VlessTarget(int port, String id) {
        this.port = port;
        this.id = id;
    }
}
