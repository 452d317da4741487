package app.model;

/**
 * The username and password of the local SOCKS5 inbound (127.0.0.1:10808) of the running core,
 * made by VlessConfigEditor.newRandomAccount().
 */
public final class SocksAccount {
    public final String user;

    public final String password;

    public SocksAccount(String user, String password) {
        this.user = user;
        this.password = password;
    }
}
