/*
 * Drives the ixronex/device method channel of a Robolectric-built MainActivity as the Dart side
 * would, then checks each reply. Each test first shapes the device. addNetwork registers fake
 * networks with the ConnectivityManager shadow. VlessConfigEditor.currentAccount holds the
 * credentials the probe logs in with. startSocks runs a one-thread SOCKS5 server on the fixed port
 * 10808 that records each protocol step in seen. tearDown clears the static account and closes
 * that server so the next test can bind the port again.
 */
package app.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import app.core.VlessConfigEditor;
import app.model.SocksAccount;

import com.ixronex.ixronex_app.MainActivity;
import com.ixronex.ixronex_app.WatchdogReceiver;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartSide;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

/** The ixronex/device channel: network checks, the tunnel probe through the core's SOCKS5 inbound, the watchdog. */
@RunWith(RobolectricTestRunner.class)
public class DeviceChannelTest {
    /**
     * Rebuilt for every test in setUp; its Flutter engine carries the channel under test.
     */
    private MainActivity activity;
    /**
     * Set only by startSocks, so it stays null in tests that start no server, which tearDown
     * checks before closing.
     */
    private ServerSocket socks;
    /**
     * Written by the server thread and read by the test thread, hence copy-on-write; each entry is
     * one step the server saw, in order.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // The account is a static field and would carry into later tests if it were not reset
        // here.
        VlessConfigEditor.currentAccount = null;
        if (socks != null) socks.close();
    }

    /**
     * Sends the call from the Dart side, then alternates idling the main looper with 50 ms sleeps
     * so replies produced on other threads can arrive. It gives up after 200 rounds, about ten
     * seconds plus idle time, and returns the reply whether or not it is done. A timeout therefore
     * shows up as a failed assertion on kind or value.
     */
    private DartSide.MethodReply call(String method, Object arguments) throws InterruptedException {
        DartSide.MethodReply reply = activity.getFlutterEngine().getDartExecutor().getDartSide()
                .invokeMethod("ixronex/device", method, arguments);
        for (int i = 0; i < 200 && !reply.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!reply.isDone()) Thread.sleep(50);
        }
        return reply;
    }

    /** A connected, validated network with internet access over the given transport. */
    private void addNetwork(int transport) {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Offsetting the id by the transport keeps a VPN and a Wi-Fi network added in the same
        // test distinct.
        Network network = ShadowNetwork.newInstance(4700 + transport);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The legacy NetworkInfo type follows the transport: TYPE_VPN for the VPN transport,
        // TYPE_WIFI for any other.
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                transport == NetworkCapabilities.TRANSPORT_VPN ? ConnectivityManager.TYPE_VPN
                : ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(network, caps);
    }

    /** A SOCKS5 inbound on 127.0.0.1:10808 (user/pass only) that answers HTTP itself for the CONNECT target. */
    private void startSocks(String user, String pass) throws Exception {
        socks = new ServerSocket(10808, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            // Serves one connection at a time until tearDown closes the socket; accept then throws
            // and the loop ends.
            while (!socks.isClosed()) {
                try (Socket s = socks.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    // The client greeting is version, method count and one method byte, recorded
                    // as read; for example, "greeting 5,1,2" is SOCKS5 offering username/password
                    // only.
                    byte[] greeting = new byte[2 + 1];
                    in.readFully(greeting);
                    seen.add("greeting " + greeting[0] + "," + greeting[1] + "," + greeting[2]);
                    // Selects method 2, username/password, whatever the client offered.
                    s.getOutputStream().write(new byte[] {5, 2});
                    // Skips the sub-negotiation version byte; user and password each follow as a
                    // length byte and that many bytes.
                    in.readUnsignedByte();
                    String u = new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.UTF_8);
                    String p = new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.UTF_8);
                    boolean ok = u.equals(user) && p.equals(pass);
                    s.getOutputStream().write(new byte[] {1, (byte) (ok ? 0 : 1)});
                    // On a refused login, try-with-resources closes this connection and the loop
                    // waits for the next. A refused attempt therefore leaves only its greeting in
                    // seen.
                    if (!ok) continue;
                    // Skips version, command and reserved bytes, then the address type. The code
                    // reads the address as a domain name (length plus bytes), followed by a
                    // two-byte big-endian port.
                    in.readFully(new byte[3]);
                    in.readUnsignedByte();
                    String host = new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.UTF_8);
                    seen.add("connect " + host + ":" + in.readUnsignedShort());
                    s.getOutputStream().write(new byte[] {5, 0, 0, 1, 127, 0, 0, 1, 0, 80});
                    // Only the request line is recorded; the 204 with Connection: close ends the
                    // exchange.
                    seen.add(readLine(in));
                    s.getOutputStream().write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n"
                            .getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // closed by tearDown, or the probe gave up
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static String readLine(InputStream in) throws Exception {
        StringBuilder line = new StringBuilder();
        // Reads byte by byte up to LF or end of stream, dropping CR, so "GET / HTTP/1.1\r\n"
        // yields "GET / HTTP/1.1". Each byte is cast straight to a char, which is enough for ASCII
        // request lines.
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) if (b != '\r') line.append((char) b);
        return line.toString();
    }

    @Test
    public void tunnelReachableProbesThroughTheCoreSocksInbound() throws Exception {
        addNetwork(NetworkCapabilities.TRANSPORT_VPN);
        VlessConfigEditor.currentAccount = new SocksAccount("gvuser", "secret");
        startSocks("gvuser", "secret");
        DartSide.MethodReply reply = call("tunnelReachable", Collections.singletonMap("timeoutMs", 3000));
        assertEquals("success", reply.kind);
        assertEquals(1, reply.value);
        // The exact list pins the order: a single greeting, a CONNECT by host name to port 80,
        // then the generate_204 request. The probe thus succeeded on the first connection that
        // reached the server.
        assertEquals(List.of("greeting 5,1,2", "connect connectivitycheck.gstatic.com:80",
                "GET /generate_204 HTTP/1.1"), seen);
    }

    @Test
    public void underlyingInternetCountsOnlyAValidatedNonVpnNetwork() throws Exception {
        // A VPN network alone answers false even though it is validated; adding a Wi-Fi network
        // turns the answer to true.
        addNetwork(NetworkCapabilities.TRANSPORT_VPN);
        assertEquals(false, call("underlyingInternetOk", null).value);
        addNetwork(NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals(true, call("underlyingInternetOk", null).value);
    }

    @Test
    public void tunnelDownIsMinusOneWithoutVpnNetworkAndZeroWithoutCore() throws Exception {
        // No VPN network at all yields -1; a VPN network with no SOCKS server started yields 0.
        assertEquals(-1, call("tunnelReachable", null).value);
        addNetwork(NetworkCapabilities.TRANSPORT_VPN);
        assertEquals(0, call("tunnelReachable", null).value);
    }

    @Test
    public void tunnelReachableIsZeroWhenTheInboundRefusesTheAccount() throws Exception {
        addNetwork(NetworkCapabilities.TRANSPORT_VPN);
        // The password differs from the one the server accepts, so every login is refused.
        VlessConfigEditor.currentAccount = new SocksAccount("gvuser", "stale");
        startSocks("gvuser", "secret");
        // Each refused attempt adds only its greeting, so seen never holds a connect entry here.
        assertEquals(0, call("tunnelReachable", null).value);
        assertEquals(2, seen.size());   // both endpoints tried, both refused at authentication
    }

    @Test
    public void watchdogStartsAndStops() throws Exception {
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Written under the flutter. prefix in FlutterSharedPreferences, where Flutter's
        // shared_preferences plugin keeps its values.
        activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("flutter.gv_watchdog_active", true).commit();
        // A null prepare result means VPN consent has already been given.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(true, call("startWatchdog", null).value);
        // startWatchdog must leave exactly one PendingIntent-based network callback registered and
        // the receiver's static active flag set.
        assertEquals(1, shadowOf(cm).getNetworkCallbackPendingIntents().size());
        assertTrue(WatchdogReceiver.active);
        // Firing the scheduled alarm's PendingIntent and idling the looper delivers the tick. The
        // receiver then holds a background engine, whose executed entrypoint is checked.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();   // the tick reaches WatchdogReceiver
        shadowOf(Looper.getMainLooper()).idle();
        FlutterEngine engine = WatchdogReceiver.engine;
        assertEquals("watchdogEntry", engine.getDartExecutor().getExecutedEntrypoint().dartEntrypointFunctionName);
        // Stopping must undo each piece: no alarms, no network callback intents, active cleared,
        // and the engine released with its Dart side detached.
        assertEquals(true, call("stopWatchdog", null).value);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(cm).getNetworkCallbackPendingIntents().isEmpty());
        assertFalse(WatchdogReceiver.active);
        assertTrue(WatchdogReceiver.engine == null && engine.getDartExecutor().getDartSide().isDetached());
    }
}
