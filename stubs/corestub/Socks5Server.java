// Loopback part shared by the core stand-ins (libXray.LibXray and singbox.SingboxMain): the xray and
// sing-box cores cannot be had here, so this serves one SOCKS5 inbound for real (RFC 1928, CONNECT
// only; username/password sub-negotiation per RFC 1929 when an account is given) and hands each
// CONNECT to an Outbound that opens the onward connection.
package corestub;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Consumer;

public final class Socks5Server implements Closeable {

    /** Opens the connection for a CONNECT request; throws when the target cannot be reached. */
    public interface Outbound {
        Socket open(String host, int port) throws IOException;
    }

    private final ServerSocket serverSocket;
    private final Map<String, String> accounts;
    private final Outbound outbound;
    private final Consumer<String> log;
    private final String tag;

    /**
     * Binds listen:port (port 0 picks a free one). accounts maps user to password; when it is empty
     * no authentication is asked for.
     */
    public Socks5Server(String tag, String listen, int port, Map<String, String> accounts, Outbound outbound,
            Consumer<String> log) throws IOException {
        this.tag = tag;
        this.accounts = accounts;
        this.outbound = outbound;
        this.log = log;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName(listen), port));
        Thread acceptor = new Thread(this::acceptLoop, "socks-" + tag);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            Socket client;
            try {
                client = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            Thread handler = new Thread(() -> handle(client), "socks-" + tag + "-conn");
            handler.setDaemon(true);
            handler.start();
        }
    }

    private void handle(Socket client) {
        Socket remote = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 5) {
                client.close();
                return;
            }
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            int wanted = accounts.isEmpty() ? 0 : 2;
            boolean offered = false;
            for (byte method : methods) {
                offered |= method == wanted;
            }
            if (!offered) {
                out.write(new byte[]{5, (byte) 0xFF});
                out.flush();
                client.close();
                return;
            }
            out.write(new byte[]{5, (byte) wanted});
            out.flush();
            if (wanted == 2) {
                // RFC 1929: VER 1, ULEN, UNAME, PLEN, PASSWD; status 0 is success.
                in.readUnsignedByte();
                byte[] user = new byte[in.readUnsignedByte()];
                in.readFully(user);
                byte[] pass = new byte[in.readUnsignedByte()];
                in.readFully(pass);
                String expected = accounts.get(new String(user, StandardCharsets.UTF_8));
                if (expected == null || !expected.equals(new String(pass, StandardCharsets.UTF_8))) {
                    out.write(new byte[]{1, 1});
                    out.flush();
                    log.accept("[" + tag + "] socks authentication failed");
                    client.close();
                    return;
                }
                out.write(new byte[]{1, 0});
                out.flush();
            }
            // Unlike RFC 1928, the request's VER byte is not checked, and neither is the RFC 1929
            // version byte read before the user name; the RSV byte is skipped.
            in.readUnsignedByte();
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            String host = readAddress(in);
            int port = in.readUnsignedShort();
            if (command != 1) {
                reply(out, 7);
                client.close();
                return;
            }
            try {
                remote = outbound.open(host, port);
            } catch (IOException e) {
                log.accept("[" + tag + "] connection to " + host + ":" + port + " failed: " + e.getMessage());
                // Every outbound failure is answered with status 5 (connection refused), including
                // an unreachable host, a timeout or a blocked outbound, although RFC 1928 has
                // separate codes for "not allowed by ruleset", unreachable network or host, and
                // TTL expired.
                reply(out, 5);
                client.close();
                return;
            }
            log.accept("[" + tag + "] connection to " + host + ":" + port);
            reply(out, 0);
            Socket target = remote;
            Thread upstream = new Thread(() -> pump(client, target), "socks-" + tag + "-up");
            upstream.setDaemon(true);
            upstream.start();
            pump(target, client);
        } catch (IOException e) {
            closeQuietly(client);
            closeQuietly(remote);
        }
    }

    private static String readAddress(DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        if (type == 1 || type == 4) {
            byte[] address = new byte[type == 1 ? 4 : 16];
            in.readFully(address);
            return InetAddress.getByAddress(address).getHostAddress();
        }
        if (type == 3) {
            byte[] name = new byte[in.readUnsignedByte()];
            in.readFully(name);
            return new String(name, StandardCharsets.US_ASCII);
        }
        throw new IOException("unknown address type " + type);
    }

    private static void reply(OutputStream out, int status) throws IOException {
        out.write(new byte[]{5, (byte) status, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    /**
     * Copies from one socket to the other until the source ends, then half-closes the target; the
     * direction that ends last (or any error) closes both sockets.
     */
    static void pump(Socket from, Socket to) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
            if (from.isOutputShutdown()) {
                closeQuietly(from);
                closeQuietly(to);
            }
        } catch (IOException e) {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
