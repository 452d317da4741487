package vpn.probe;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.ixronex.ixronex_app.WatchdogReceiver;

import app.model.SocksAccount;

import app.core.VlessConfigEditor;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

public abstract class ConnectivityWatchdog {
    /**
     * Separate request codes for the alarm PendingIntent and the network-callback PendingIntent;
     * with FLAG_UPDATE_CURRENT, a repeated call with the same code and intent updates the existing
     * PendingIntent instead of adding another.
     */
    private static final int    REQUEST_CODE_DOG = 7412, REQUEST_CODE_NET = 7413;
    /**
     * Probed in array order by checkInternetViaCore; the first endpoint that answers 200 or 204
     * ends the check, so the second is only tried after the first fails.
     */
    public static final Pair[] PROBE_ENDPOINTS = {
            new Pair("connectivitycheck.gstatic.com", "/generate_204"),
            new Pair("cp.cloudflare.com", "/generate_204")
    };
    // Delay before the next watchdog alarm, in ms.
    private static final long   WATCHDOG_INTERVAL_MS = 150_000L;

    // Requests host + path through the core's local SOCKS5 proxy and returns the HTTP status code.
    public static int fetchStatusViaSocks(SocksAccount account, String host,
                                          String path, int ioTimeoutMs) throws IOException {
        // Try-with-resources closes the socket on every return and exception. ioTimeoutMs bounds
        // the connect and each single read, so a silent proxy ends in SocketTimeoutException
        // instead of hanging, but the whole exchange can take longer than ioTimeoutMs.
        try (Socket socket = new Socket()) {
            socket.setSoTimeout(ioTimeoutMs);
            socket.connect(new InetSocketAddress("127.0.0.1", 10808), ioTimeoutMs);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());

            // SOCKS5 greeting; the proxy must pick username/password (0x02).
            out.write(new byte[] { 0x05, 0x01, 0x02 });
            out.flush();
            // The reply is two bytes, version then chosen method; any other method, including 0xFF
            // for no acceptable method, aborts before credentials are sent.
            int ver = in.readUnsignedByte();
            int method = in.readUnsignedByte();
            if (ver != 0x05 || method != 0x02)
                throw new IOException("socks greeting ver=" + ver + " method=" + method);

            // RFC 1929 username/password authentication.
            byte[] user = account.user.getBytes(Charsets.UTF_8);
            byte[] password = account.password.getBytes(Charsets.UTF_8);
            // Subnegotiation frame: version 1, a length byte, the user bytes, a length byte, the
            // password bytes; user "ab" and password "xyz" give 01 02 61 62 03 78 79 7A.
            ByteArrayOutputStream auth = new ByteArrayOutputStream();
            auth.write(0x01);
            auth.write(user.length ); auth.write(user );
            auth.write(password.length); auth.write(password);
            out.write(auth.toByteArray());
            out.flush();
            // Status 0 is the only accepted success.
            int authVer = in.readUnsignedByte();
            int status = in.readUnsignedByte();
            if (authVer != 0x01 || status != 0x00)
                throw new IOException("socks auth rejected ver=" + authVer + " status=" + status);

            // CONNECT to the probe host:80 (ATYP 0x03 — the core resolves the domain).
            byte[] hostBytes = host.getBytes(Charsets.UTF_8);
            ByteArrayOutputStream req = new ByteArrayOutputStream();
            // Request header: version 5, command 1 (CONNECT), reserved 0, address type 3 (domain
            // name), then the host's byte length.
            req.write(new byte[] { 0x05, 0x01, 0x00, 0x03, (byte) hostBytes.length });
            req.write(hostBytes);
            req.write(new byte[] { 0x00, 0x50 });                  // port 80
            out.write(req.toByteArray());
            out.flush();
            // reply: 4-byte header, then an address + port of ATYP-dependent length.
            int rver = in.readUnsignedByte();
            int rep = in.readUnsignedByte();
            // Reserved byte, read only to keep the stream aligned.
            in.readUnsignedByte();
            int atyp = in.readUnsignedByte();
            // The bound address is read and discarded. IPv4 leaves 4 + 2 port bytes, and IPv6
            // leaves 16 + 2. A domain first has its length byte read here, then that length + 2.
            // For ATYP 1, readFully consumes 6 more bytes.
            int skip = switch (atyp) {
                case 1 -> 4;
                case 3 -> in.readUnsignedByte();
                case 4 -> 16;
                default -> throw new IOException("socks reply atyp=" + atyp);
            };
            in.readFully(new byte[skip + 2]);
            // Checked only after the whole reply is consumed; rep 0 means success, and any other
            // code, such as 5 (connection refused), raises IOException.
            if (rver != 0x05 || rep != 0x00)
                throw new IOException("socks connect rep=" + rep);

            // Plain HTTP/1.1 request for the probe path.
            String http = "GET " + path + " HTTP/1.1\r\n" +
                    "Host: " + host + "\r\n" +
                    "User-Agent: Lumen\r\n" +
                    "Connection: close\r\n\r\n";
            out.write(http.getBytes(Charsets.UTF_8));
            out.flush();
            StringBuilder builder = new StringBuilder();
            // Read the status line, at most 256 characters.
            while (builder.length() < 256) {
                int b = in.read();
                if (b < 0 || b == '\n') break;
                if (b != '\r') builder.append((char) b);
            }
            // e.g. "HTTP/1.1 204 No Content": the second token is the status code.
            String statusLine = builder.toString();
            List<String> parts = StringsKt.split(statusLine, new char[]{' '}, false, 0);
            String code = CollectionsKt.getOrNull(parts, 1);
            Integer httpStatus;
            // An empty line splits into [""] and has no second token, so it raises IOException; a
            // non-numeric second token does the same.
            if (code == null || (httpStatus = StringsKt.toIntOrNull(code)) == null)
                throw new IOException("no HTTP status (\"" + statusLine + "\")");
            return httpStatus;
        }
    }

    /**
     * Строит PendingIntent на сторожа для колбэка смены сети.
     */
    public static PendingIntent createWatchdogIntent(Context context) {
        // On API 31 and later the PendingIntent is created mutable, below that immutable;
        // FLAG_UPDATE_CURRENT makes repeated calls reuse the same PendingIntent for this request
        // code and action.
        int mutability = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE
                : PendingIntent.FLAG_IMMUTABLE);
        // Targets WatchdogReceiver explicitly, with the NET_CHANGED action, distinct from the
        // alarm's WATCHDOG_TICK action.
        return PendingIntent.getBroadcast(context, REQUEST_CODE_NET,
                new Intent(context, WatchdogReceiver.class).setAction("com.ixronex.ixronex_app.NET_CHANGED"),
                mutability);
    }

    /**
     * Checks whether the Internet is reachable through the running core, probing each endpoint in turn.
     *
     * @return 1 if a probe answered with HTTP 200 or 204, 0 if no probe succeeded or there are no core credentials,
     * -1 if no ConnectivityManager or VPN network is available.
     */
    public static int checkInternetViaCore(Context context, int timeoutMs) {
        // A missing or differently typed "connectivity" service yields -1.
        Object service = context.getSystemService("connectivity");
        ConnectivityManager cm = service instanceof ConnectivityManager ? (ConnectivityManager) service : null;
        if (cm == null) return -1;
        // Wait up to 2 s for a VPN network to show up.
        long waitUntil = System.nanoTime() + 2_000_000_000L;
        Network vpn;
        while (true) {
            vpn = null;
            try {
                for (Network netId : cm.getAllNetworks()) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(netId);
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        vpn = netId;
                        break;
                    }
                }
            } catch (Exception ignored) { }
            if (vpn != null || System.nanoTime() >= waitUntil) break;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                break;
            }
        }
        // The VPN network only proves that a tunnel is up; the probes still go through the local
        // SOCKS proxy, not through a socket bound to that network.
        if (vpn == null) return -1;

        // Credentials come from static state; null means no core set them in this process, which
        // is reported as 0 rather than -1.
        SocksAccount account = VlessConfigEditor.currentAccount;
        if (account == null) {
            Log.w("Lumen/Probe", "no core credentials: our core is not running in this process");
            return 0;
        }
        for (Pair ep : PROBE_ENDPOINTS) {
            String host = (String) ep.getFirst(), path = (String) ep.getSecond();
            long started = System.nanoTime();
            try {
                // timeoutMs applies per endpoint and per socket operation, so a run where every
                // probe fails can exceed timeoutMs times the endpoint count.
                int httpStatus = fetchStatusViaSocks(account, host, path, timeoutMs);
                // Only 200 and 204 count; any other status, such as a redirect or 5xx, is logged
                // and the next endpoint is tried.
                if (httpStatus == HttpURLConnection.HTTP_OK
                        || httpStatus == HttpURLConnection.HTTP_NO_CONTENT)
                    return 1;
                Log.w("Lumen/Probe", host + " via core -> HTTP " + httpStatus);
            } catch (Exception e) {
                // The logged elapsed milliseconds tell a timeout-length failure apart from an
                // immediate refusal.
                Log.w("Lumen/Probe", host + " via core failed after "
                        + ((System.nanoTime() - started) / 1_000_000) + " ms: " + e.getClass().getSimpleName() + ": "
                        + e.getMessage());
            }
        }
        return 0;
    }

    /**
     * Schedules the next watchdog check in ~2.5 min and makes sure the network callback is registered.
     */
    public static void scheduleWatchdogAlarm(Context context) {
        // Without an AlarmManager nothing is scheduled, and registerNetworkWatch is not reached
        // either.
        Object service = context.getSystemService("alarm");
        AlarmManager alarms = service instanceof AlarmManager ? (AlarmManager) service : null;
        if (alarms == null) return;
        // elapsedRealtime keeps counting during sleep, so the alarm is due 150 000 ms (2.5 min)
        // after this call even if the device slept, and the WAKEUP type wakes it.
        long nextRun = SystemClock.elapsedRealtime() + WATCHDOG_INTERVAL_MS;
        try {
            PendingIntent dogPi = PendingIntent.getBroadcast(context, REQUEST_CODE_DOG,
                    new Intent(context, WatchdogReceiver.class)
                            .setAction("com.ixronex.ixronex_app.WATCHDOG_TICK"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // setAndAllowWhileIdle lets the alarm fire in Doze. It sets one alarm, not a repeating
            // one, so each later tick needs another call to this method.
            alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextRun, dogPi);
            Log.i("IxroNex", "Сторож: следующая проверка через ~2.5 мин");
        } catch (Exception e) {
            Log.e("IxroNex", "Сторож: не смог поставить будильник: " + e.getMessage());
        }
        // Runs even when setting the alarm threw, so a failed alarm still leaves the network
        // callback in place.
        registerNetworkWatch(context);
    }

    /**
     * Subscribes the watchdog to network changes, once per process (API 26+).
     */
    public static void registerNetworkWatch(Context context) {
        // registerNetworkCallback with a PendingIntent needs API 26. The static active flag is set
        // only after a successful registration, so a failed attempt is retried on the next call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || WatchdogReceiver.active) return;
        Object service = context.getSystemService("connectivity");
        ConnectivityManager cm = service instanceof ConnectivityManager ? (ConnectivityManager) service : null;
        if (cm == null) return;
        // Any network with the INTERNET capability matches, VPN or not.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        try {
            cm.registerNetworkCallback(request, createWatchdogIntent(context));
            WatchdogReceiver.active = true;
            Log.i("IxroNex", "Сторож: слежу за сменой сети");
        } catch (Exception e) {
            Log.e("IxroNex", "Сторож: не смог подписаться на сеть: " + e.getMessage());
        }
    }
}
