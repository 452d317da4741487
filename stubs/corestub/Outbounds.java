// Outbounds of the core stand-ins (libXray.LibXray, singbox.SingboxMain). The stand-ins cannot speak
// the proxy protocols (vless, vmess, trojan, shadowsocks, hysteria...), so a proxy outbound is a plain
// pass-through: a connection succeeds only when the outbound's server accepts a TCP connection, and
// then goes to the requested target directly, not through that server.
package corestub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class Outbounds {
    private Outbounds() {
    }

    public static Socks5Server.Outbound direct(int timeoutMs) {
        return (host, port) -> open(host, port, timeoutMs);
    }

    public static Socks5Server.Outbound passThrough(String server, int serverPort, int timeoutMs) {
        return (host, port) -> {
            open(server, serverPort, timeoutMs).close();
            return open(host, port, timeoutMs);
        };
    }

    public static Socks5Server.Outbound block(String tag) {
        return (host, port) -> {
            throw new IOException("blocked by outbound " + tag);
        };
    }

    static Socket open(String host, int port, int timeoutMs) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }
}
