/*
 * Runs ProxyService and VPNService under Robolectric against configs written into the core
 * directory. Each run is followed through the statuses, events and log lines that a Recorder
 * collects over the service's binder callback. setUp starts a loopback HTTP target that answers
 * 204 and opens a listening socket whose port serves as the outbound server address.
 * getThroughSocks then proves a core is serving by fetching the target through its SOCKS5 inbound.
 * Each test binds its recorder before startCommand, and await idles the main looper while polling
 * so the service's posted work runs.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.example.v2ray_box.bg.ProxyService;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.channel.AppSettings;
import app.channel.IService;
import app.channel.IServiceCallback;
import app.core.CoreWorkDir;
import app.core.SingboxProcessState;
import app.model.ServiceEvent;
import app.model.ServiceStatus;
import app.xray.NativeLibLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The services job (5): ProxyService runs the written config's core and reports over the binder. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private Application app;
    private HttpServer target;
    private ServerSocket proxyServer;

    /** Records what the service reports. */
    static final class Recorder extends Binder implements IServiceCallback {
        /**
         * The Recorder is returned as its own binder, so the service calls it directly. Its lists
         * are copy-on-write because they may be filled on other threads while await reads them.
         */
        final List<ServiceStatus> statuses = new CopyOnWriteArrayList<>();
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<String> logs = new CopyOnWriteArrayList<>();

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void onStatusChanged(int status) {
            // Statuses and event types arrive as ordinals and values()[n] maps them back, so the
            // enum order must match the numbers the service sends.
            statuses.add(ServiceStatus.values()[status]);
        }

        @Override
        public void onEvent(int type, String message) {
            // Stored as "Type:message", for example "EmptyConfiguration:no config written", which
            // the tests match by equality or prefix.
            events.add(ServiceEvent.values()[type] + ":" + message);
        }

        @Override
        public void onLogLine(String line) {
            logs.add(line);
        }

        @Override
        public void onLogLines(List<String> lines) {
            // A batch replaces the whole log rather than appending to it.
            logs.clear();
            logs.addAll(lines);
        }
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // AppSettings keeps the context statically, so it is attached only once and later tests
        // reuse it.
        if (AppSettings.context == null) {
            AppSettings.attach(app);
        }
        // Port 0 picks a free port; the handler answers every path with 204 and no body (length
        // -1).
        target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        target.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        target.start();
        // Never accepts anything; it only keeps a port occupied. That port is the VLESS server
        // address and, in one test, the port a core fails to bind.
        proxyServer = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void tearDown() throws IOException {
        target.stop(0);
        proxyServer.close();
    }

    /**
     * Polls for up to 15 seconds, idling the main looper every 10 ms, and fails with "timed out"
     * if the condition never holds.
     */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static int freePort() throws IOException {
        // Binds an ephemeral port and closes it at once, returning its number for a core to listen
        // on.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private String xrayConfig(int socksPort, int serverPort) {
        return "{\"inbounds\":[{\"tag\":\"socks\",\"protocol\":\"socks\",\"listen\":\"127.0.0.1\",\"port\":" + socksPort
                + ",\"settings\":{\"auth\":\"password\",\"accounts\":[{\"user\":\"u\",\"pass\":\"p\"}]}}],"
                + "\"outbounds\":[{\"tag\":\"proxy\",\"protocol\":\"vless\",\"settings\":{\"vnext\":[{\"address\":\"127.0.0.1\",\"port\":"
                + serverPort + ",\"users\":[{\"id\":\"x\"}]}]}},{\"tag\":\"direct\",\"protocol\":\"freedom\"}]}";
    }

    private void writeConfig(String name, String json) throws IOException {
        File file = new File(CoreWorkDir.getCoreDir(app), name);
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // The service reads the config through this path, so the file must be written before
        // startCommand or a reload.
        AppSettings.setConfigPath(file.getAbsolutePath());
    }

    /** HTTP status line of a GET through a SOCKS5 inbound with username/password. */
    static String getThroughSocks(int socksPort, int targetPort) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", socksPort)) {
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Greeting: SOCKS5, one method, method 2 (username/password).
            out.write(new byte[]{5, 1, 2});
            // readUnsignedShort takes both reply bytes and the mask keeps the low one, the method
            // the server chose.
            assertEquals(2, in.readUnsignedShort() & 0xFF);
            // Sub-negotiation version 1, then "u" and "p", each with length 1, matching the
            // account in xrayConfig.
            out.write(new byte[]{1, 1, 'u', 1, 'p'});
            assertEquals(0, in.readUnsignedShort() & 0xFF);
            out.write(new byte[]{5, 1, 0, 1, 127, 0, 0, 1, (byte) (targetPort >> 8), (byte) targetPort});
            // A reply with an IPv4 bound address is exactly 10 bytes. Byte 1 is the reply code,
            // returned as "socks status N" when it is not 0.
            byte[] reply = new byte[10];
            in.readFully(reply);
            if (reply[1] != 0) {
                return "socks status " + reply[1];
            }
            out.write("GET / HTTP/1.1\r\nHost: t\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            StringBuilder line = new StringBuilder();
            int c;
            // Reads up to the first CR, so only the status line comes back, such as "HTTP/1.1 204
            // No Content".
            while ((c = in.read()) >= 0 && c != '\r') {
                line.append((char) c);
            }
            return line.toString();
        }
    }

    private Recorder bind(android.app.Service service) throws Exception {
        IBinder binder = service.onBind(new Intent(app, service.getClass()));
        // The stub is found by its interface descriptor; the cast holds because the binder is
        // local to this process.
        IService stub = (IService) binder.queryLocalInterface("com.example.v2ray_box.IService");
        Recorder recorder = new Recorder();
        stub.registerCallback(recorder);
        return recorder;
    }

    @Test
    public void proxyServiceRunsTheCoreUntilTheStopAction() throws Exception {
        int socksPort = freePort();
        writeConfig("active_config.json", xrayConfig(socksPort, proxyServer.getLocalPort()));
        ServiceController<ProxyService> controller = Robolectric.buildService(ProxyService.class).create();
        Recorder recorder = bind(controller.get());
        controller.startCommand(0, 1);
        await(() -> recorder.statuses.contains(ServiceStatus.Started) && recorder.logs.contains("Connected"));
        assertEquals(List.of(ServiceStatus.Starting, ServiceStatus.Started), recorder.statuses);
        // A full SOCKS5 login, CONNECT and HTTP exchange through the core reaching the 204 target
        // shows the inbound is live.
        assertEquals("HTTP/1.1 204 No Content", getThroughSocks(socksPort, target.getAddress().getPort()));

        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Stop", notification.actions[0].title.toString());
        // Tapping the foreground notification's first action, Stop, must produce Stopping then
        // Stopped and end with stopSelf.
        notification.actions[0].actionIntent.send();
        await(() -> recorder.statuses.contains(ServiceStatus.Stopped));
        assertEquals(List.of(ServiceStatus.Starting, ServiceStatus.Started, ServiceStatus.Stopping, ServiceStatus.Stopped),
                recorder.statuses);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // The inbound may close after Stopped is reported, so this polls until a connect is
        // refused.
        await(() -> {
            try (Socket ignored = new Socket("127.0.0.1", socksPort)) {
                return false;
            } catch (IOException e) {
                return true;
            }
        });
    }

    @Test
    public void reloadRestartsTheCoreOnTheNewConfig() throws Exception {
        int firstPort = freePort();
        writeConfig("active_config.json", xrayConfig(firstPort, proxyServer.getLocalPort()));
        ServiceController<ProxyService> controller = Robolectric.buildService(ProxyService.class).create();
        Recorder recorder = bind(controller.get());
        controller.startCommand(0, 1);
        await(() -> recorder.statuses.contains(ServiceStatus.Started));
        int secondPort = freePort();
        writeConfig("active_config.json", xrayConfig(secondPort, proxyServer.getLocalPort()));
        // The reload broadcast is limited to this package. The expected statuses show the core
        // restarting with Starting and Started again, with no Stopping or Stopped in between.
        app.sendBroadcast(new Intent("com.example.v2ray_box.SERVICE_RELOAD").setPackage(app.getPackageName()));
        await(() -> recorder.statuses.size() == 4);
        assertEquals(List.of(ServiceStatus.Starting, ServiceStatus.Started, ServiceStatus.Starting, ServiceStatus.Started),
                recorder.statuses);
        // Reaching the target through the second port shows the new config is the one running.
        assertEquals("HTTP/1.1 204 No Content", getThroughSocks(secondPort, target.getAddress().getPort()));
        controller.destroy();
    }

    @Test
    public void missingConfigEndsStoppedWithItsAlert() throws Exception {
        // An empty path counts as no config: the first event is EmptyConfiguration, and the
        // service stops itself without reaching Started.
        AppSettings.setConfigPath("");
        ServiceController<ProxyService> controller = Robolectric.buildService(ProxyService.class).create();
        Recorder recorder = bind(controller.get());
        controller.startCommand(0, 1);
        await(() -> recorder.statuses.contains(ServiceStatus.Stopped));
        assertEquals("EmptyConfiguration:no config written", recorder.events.get(0));
        assertEquals(List.of(ServiceStatus.Starting, ServiceStatus.Stopped), recorder.statuses);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void aCoreThatCannotListenEndsStoppedWithItsAlert() throws Exception {
        // The inbound uses the port proxyServer already holds, so the core cannot bind it and
        // start fails with a StartCommand event.
        writeConfig("active_config.json", xrayConfig(proxyServer.getLocalPort(), proxyServer.getLocalPort()));
        ServiceController<ProxyService> controller = Robolectric.buildService(ProxyService.class).create();
        Recorder recorder = bind(controller.get());
        controller.startCommand(0, 1);
        await(() -> recorder.statuses.contains(ServiceStatus.Stopped));
        assertTrue(recorder.events.get(0), recorder.events.get(0).startsWith("StartCommand:xray start failed"));
        assertEquals(List.of(ServiceStatus.Starting, ServiceStatus.Stopped), recorder.statuses);
    }

    @Test
    public void singboxRunsAsAProcessWithItsClashApi() throws Exception {
        // Installs the sing-box binary for the app, then switches core_engine to singbox and
        // clears active_runtime_engine.
        com.ixronex.ixronex_app.ServiceHost.installSingbox(app);
        assertEquals("sing-box version 0.0.0-loopback-stand-in", SingboxProcessState.readVersion(app));
        AppSettings.getPreferences().edit().putString("flutter.core_engine", "singbox")
                .putString("flutter.active_runtime_engine", "").commit();
        int socksPort = freePort();
        int apiPort = freePort();
        // Sing-box JSON with a mixed inbound for user u/p and a selector named proxy over node and
        // direct. The node is a vless server on a fresh free port nobody listens on, and the Clash
        // API listens on apiPort.
        writeConfig("singbox_config.json", "{\"inbounds\":[{\"type\":\"mixed\",\"tag\":\"in\",\"listen\":\"127.0.0.1\","
                + "\"listen_port\":" + socksPort + ",\"users\":[{\"username\":\"u\",\"password\":\"p\"}]}],"
                + "\"outbounds\":[{\"type\":\"selector\",\"tag\":\"proxy\",\"outbounds\":[\"node\",\"direct\"]},"
                + "{\"type\":\"vless\",\"tag\":\"node\",\"server\":\"127.0.0.1\",\"server_port\":" + freePort() + "},"
                + "{\"type\":\"direct\",\"tag\":\"direct\"}],"
                + "\"experimental\":{\"clash_api\":{\"external_controller\":\"127.0.0.1:" + apiPort + "\"}}}");
        ServiceController<ProxyService> controller = Robolectric.buildService(ProxyService.class).create();
        Recorder recorder = bind(controller.get());
        try {
            controller.startCommand(0, 1);
            await(() -> recorder.statuses.contains(ServiceStatus.Started) && recorder.logs.contains("INFO sing-box started"));
            // With the selector on node, the connect through the unreachable node fails and the
            // inbound answers code 5. Switching proxy to direct through the Clash API then lets
            // the same request reach the target.
            assertEquals("socks status 5", getThroughSocks(socksPort, target.getAddress().getPort()));
            // An unknown selector name gets 404; a successful switch gets 204.
            assertEquals(404, put("http://127.0.0.1:" + apiPort + "/proxies/nothing", "{\"name\":\"direct\"}"));
            assertEquals(204, put("http://127.0.0.1:" + apiPort + "/proxies/proxy", "{\"name\":\"direct\"}"));
            assertEquals("HTTP/1.1 204 No Content", getThroughSocks(socksPort, target.getAddress().getPort()));
        } finally {
            controller.destroy();
            // Restores the xray engine, since shared preferences carry into later tests.
            AppSettings.getPreferences().edit().putString("flutter.core_engine", "xray").commit();
        }
        // The sing-box core runs as a separate process; this waits until it has exited after
        // destroy.
        await(() -> !SingboxProcessState.isRunning());
    }

    private static int put(String url, String body) throws IOException {
        // Sends the body as a PUT and returns only the status code; getResponseCode is what
        // completes the request.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        int code = connection.getResponseCode();
        connection.disconnect();
        return code;
    }

    @Test
    @org.robolectric.annotation.Config(shadows = com.ixronex.ixronex_app.ShadowVpnBuilder.class)
    public void vpnServiceRunsTheCoreOnTheEstablishedInterface() throws Exception {
        int socksPort = freePort();
        writeConfig("active_config.json", xrayConfig(socksPort, proxyServer.getLocalPort()));
        // The ShadowVpnBuilder shadow, applied only to this test, lets VPNService establish its
        // interface. The core then serves the same SOCKS5 inbound as under ProxyService.
        ServiceController<com.example.v2ray_box.bg.VPNService> controller = Robolectric.buildService(com.example.v2ray_box.bg.VPNService.class).create();
        Recorder recorder = bind(controller.get());
        controller.startCommand(0, 1);
        await(() -> recorder.statuses.contains(ServiceStatus.Started));
        assertEquals("HTTP/1.1 204 No Content", getThroughSocks(socksPort, target.getAddress().getPort()));
        // The user revokes the VPN (a binder thread): the service stops on the main thread.
        Thread revoke = new Thread(controller.get()::onRevoke);
        // onRevoke runs on its own thread, which is joined; await then idles the main looper so
        // the stop can run there.
        revoke.start();
        revoke.join();
        await(() -> recorder.statuses.contains(ServiceStatus.Stopped));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void vpnServiceWithoutInterfaceAlerts() throws Exception {
        int socksPort = freePort();
        writeConfig("active_config.json", xrayConfig(socksPort, proxyServer.getLocalPort()));
        ServiceController<com.example.v2ray_box.bg.VPNService> controller = Robolectric.buildService(com.example.v2ray_box.bg.VPNService.class).create();
        // This test runs without ShadowVpnBuilder. The expected outcome is a RequestVPNPermission
        // event saying the interface was not established, and a stop without Started.
        IBinder binder = controller.get().onBind(new Intent());
        Recorder recorder = new Recorder();
        ((IService) binder.queryLocalInterface("com.example.v2ray_box.IService")).registerCallback(recorder);
        controller.startCommand(0, 1);
        await(() -> recorder.statuses.contains(ServiceStatus.Stopped));
        assertEquals(List.of(ServiceStatus.Starting, ServiceStatus.Stopped), recorder.statuses);
        assertTrue(recorder.events.get(0).startsWith("RequestVPNPermission:VPN interface not established"));
        controller.destroy();
    }

    @Test
    public void delayIsMeasuredThroughASecondCore() throws Exception {
        // The delay check runs its own core in the core directory, apart from any service.
        NativeLibLoader.setWorkingDir(app, CoreWorkDir.getCoreDir(app).getPath());
        String url = "http://127.0.0.1:" + target.getAddress().getPort() + "/";
        // Expects a non-negative delay when url is reachable through the config's outbound within
        // the 3000 timeout; the config's socks inbound is on 10808.
        long delay = NativeLibLoader.measureOutboundDelay("vless://x", xrayConfig(10808, proxyServer.getLocalPort()), 3000, url);
        assertTrue(delay >= 0);
        int closedPort = freePort();
        try {
            // With the outbound pointed at a port nobody listens on, the measurement must throw an
            // IOException with a non-empty message.
            NativeLibLoader.measureOutboundDelay("vless://x", xrayConfig(10808, closedPort), 3000, url);
            throw new AssertionError("no failure");
        } catch (IOException expected) {
            assertFalse(expected.getMessage().isEmpty());
        }
    }
}
