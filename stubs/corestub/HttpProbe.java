// Client side of the core stand-ins' delay test (libXray.LibXray.ping): an HTTP GET sent through a
// SOCKS5 inbound (RFC 1928 CONNECT, no authentication), timed from the connect to the status line.
package corestub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public final class HttpProbe {
    private HttpProbe() {
    }

    /** Milliseconds until the response's status line arrived; throws on any failure. */
    public static long measure(String proxyHost, int proxyPort, String url, int timeoutMs) throws IOException {
        URI uri = URI.create(url);
        if (!"http".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            throw new IOException("only http:// urls can be measured: " + url);
        }
        int port = uri.getPort() > 0 ? uri.getPort() : 80;
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            path = path + "?" + uri.getRawQuery();
        }
        long start = System.nanoTime();
        try (java.net.Socket socket = Outbounds.open(proxyHost, proxyPort, timeoutMs)) {
            socket.setSoTimeout(timeoutMs);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out.write(new byte[]{5, 1, 0});
            out.flush();
            if (in.readUnsignedByte() != 5 || in.readUnsignedByte() != 0) {
                throw new IOException("socks inbound refused the greeting");
            }
            byte[] name = uri.getHost().getBytes(StandardCharsets.US_ASCII);
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            request.write(new byte[]{5, 1, 0, 3, (byte) name.length});
            request.write(name);
            request.write(port >> 8);
            request.write(port & 0xFF);
            out.write(request.toByteArray());
            out.flush();
            byte[] head = new byte[4];
            in.readFully(head);
            if (head[1] != 0) {
                throw new IOException("socks connect failed with status " + head[1]);
            }
            in.readFully(new byte[head[3] == 4 ? 18 : head[3] == 3 ? in.readUnsignedByte() + 2 : 6]);
            String get = "GET " + path + " HTTP/1.1\r\nHost: " + uri.getHost() + "\r\nConnection: close\r\n\r\n";
            out.write(get.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            String status = readLine(in);
            if (!status.startsWith("HTTP/")) {
                throw new IOException("no http response");
            }
        }
        return (System.nanoTime() - start) / 1_000_000L;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
