package app.model;

/**
 * The username and password of the local SOCKS5 inbound (127.0.0.1:10808) of the running core,
 * made by VlessConfigEditor.newRandomAccount().
 */
public final class UuidSet {
    /** The username. */
    public final Object payload;

    /** The password. */
    public final Object extra;

    public UuidSet(String user, String pass) {
        this.payload = user;
        this.extra = pass;
    }
}
