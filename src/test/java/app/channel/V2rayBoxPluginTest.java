/*
 * Robolectric tests of the v2ray_box plugin as the Dart side of the activity's Flutter engine sees
 * it: method calls, their error codes, and the status, state, logs and ping event streams. setUp
 * builds MainActivity and takes its DartSide and the registered V2rayBoxPlugin. Tests bind
 * ServiceStub instances, driven by LiveData they control, to VPNService or ProxyService intents.
 * They then change the service status and watch the events. await, which PingRoutingTest also
 * uses, polls a condition while it runs the main looper, so anything posted to the main thread is
 * delivered between checks.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.example.v2ray_box.bg.ProxyService;
import com.example.v2ray_box.bg.VPNService;
import com.ixronex.ixronex_app.AppConsole;
import com.ixronex.ixronex_app.MainActivity;
import com.ixronex.ixronex_app.ServiceHost;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.core.MessageKind;
import app.core.ProxyController;
import app.model.ServiceStatus;
import app.vpn.ServiceStub;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.plugins.GeneratedPluginRegistrant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/** The plugin channel (job 4) as the Dart side uses it. */
@RunWith(RobolectricTestRunner.class)
public class V2rayBoxPluginTest {
    private MainActivity activity;
    private DartSide dart;
    private V2rayBoxPlugin plugin;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor().getDartSide();
        plugin = (V2rayBoxPlugin) activity.getFlutterEngine().getPlugins().get(V2rayBoxPlugin.class);
    }

    /**
     * Polls every 10 ms and idles the main looper before each check. After 15 s it asserts the
     * condition one last time, so a condition that never holds fails with "timed out".
     */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt while sleeping turns into a test failure rather than being
                // swallowed.
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Unlike PingRoutingTest.call, this does not check the reply kind; tests that expect an error
     * read the reply's code instead.
     */
    private Object value(String method, Object arguments) {
        DartSide.MethodReply reply = dart.invokeMethod("v2ray_box", method, arguments);
        await(reply::isDone);
        return reply.value;
    }

    /**
     * Throws IndexOutOfBoundsException if fewer events have arrived, so callers await the count
     * first.
     */
    static Object eventValue(DartSide.EventLog log, int index) {
        return log.snapshot().get(index).value;
    }

    @Test
    public void statusStreamFollowsTheBoundService() {
        Application app = RuntimeEnvironment.getApplication();
        // The stub reports Started, but listening before any bind gives Stopped as the first
        // event.
        MutableLiveData<ServiceStatus> serviceState = new MutableLiveData<>(ServiceStatus.Started);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, VPNService.class),
                new ComponentName(app, VPNService.class), new ServiceStub(serviceState));
        DartSide.EventLog status = dart.listen("v2ray_box/status", null);
        assertEquals(Collections.singletonMap("status", "Stopped"), eventValue(status, 0));

        // Binding brings the stub's Started as the second event, and each LiveData change after
        // that adds one more event.
        plugin.connectService();
        await(() -> status.snapshot().size() >= 2);
        assertEquals(Collections.singletonMap("status", "Started"), eventValue(status, 1));

        serviceState.setValue(ServiceStatus.Stopping);
        await(() -> status.snapshot().size() >= 3);
        assertEquals(Collections.singletonMap("status", "Stopping"), eventValue(status, 2));
    }

    private static Object lastStatus(DartSide.EventLog log) {
        List<DartSide.MethodReply> events = log.snapshot();
        // Returns the status of the latest event, or null before any event has arrived.
        return events.isEmpty() ? null : ((Map<?, ?>) events.get(events.size() - 1).value).get("status");
    }

    @Test
    public void statusReachesTheBackgroundEngineThatStartedTheServiceAndAnEngineListeningLater() {
        // The activity's plugin bound in vpn mode; autostart's engine (no activity) runs the proxy service.
        Application app = RuntimeEnvironment.getApplication();
        // In proxy mode the stub is registered for ProxyService, the service this mode is expected
        // to bind.
        AppSettings.getPreferences().edit().putString("flutter.service_mode", "proxy").commit();
        MutableLiveData<ServiceStatus> serviceState = new MutableLiveData<>(ServiceStatus.Starting);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ProxyService.class),
                new ComponentName(app, ProxyService.class), new ServiceStub(serviceState));
        // A second engine with no activity, registered with the same generated plugin list as the
        // app.
        FlutterEngine boot = new FlutterEngine(app);
        GeneratedPluginRegistrant.registerWith(boot);
        DartSide.EventLog bootStatus = boot.getDartExecutor().getDartSide().listen("v2ray_box/status", null);
        serviceState.setValue(ServiceStatus.Started);
        await(() -> "Started".equals(lastStatus(bootStatus)));

        // The activity's engine starts listening only after Started was set, yet it must still get
        // Started, and then both engines must get Stopped.
        DartSide.EventLog mainStatus = dart.listen("v2ray_box/status", null);
        await(() -> "Started".equals(lastStatus(mainStatus)));
        serviceState.setValue(ServiceStatus.Stopped);
        await(() -> "Stopped".equals(lastStatus(bootStatus)) && "Stopped".equals(lastStatus(mainStatus)));
    }

    @Test
    public void switchCoreChecksTheEngineAndSavesIt() {
        // "wireguard" is rejected with invalid_engine. " SingBox " is trimmed and lowercased, then
        // saved as both the core and the engine.
        DartSide.MethodReply invalid = dart.invokeMethod("v2ray_box", "switchCore", "wireguard");
        await(invalid::isDone);
        assertEquals("invalid_engine", invalid.code);

        DartSide.MethodReply valid = dart.invokeMethod("v2ray_box", "switchCore", " SingBox ");
        await(valid::isDone);
        assertEquals(Boolean.TRUE, valid.value);
        assertEquals("singbox", AppSettings.getCore());
        assertEquals("singbox", AppSettings.getEngine());
    }

    @Test
    public void callsWithoutTheirArgumentsAnswerAnError() {
        // Each pair is a method and the error code it must answer when its arguments are null.
        for (String[] call : new String[][]{{"switchCore", "switch_core_error"}, {"restart", "restart_error"},
                {"pingAll", "ping_error"}, {"selectOutbound", "select_outbound_error"}}) {
            DartSide.MethodReply reply = dart.invokeMethod("v2ray_box", call[0], null);
            await(reply::isDone);
            assertEquals(call[1], reply.code);
        }
    }

    @Test
    public void aStateListenerStopsTheControllerLeftFromTheServiceStart() {
        dart.listen("v2ray_box/state", null);
        // Setting Started while a state listener exists is expected to leave a controller in
        // statusController after the cancel, and the next listen must cancel that controller's
        // job.
        plugin.status.setValue(ServiceStatus.Started);
        dart.cancel("v2ray_box/state", null);
        await(() -> plugin.statusController != null);
        ProxyController left = plugin.statusController;
        dart.listen("v2ray_box/state", null);
        await(() -> left.job.isCancelled());
        dart.cancel("v2ray_box/state", null);
    }

    @Test
    public void logsAreKeptAndClearedOnTheLogStream() {
        DartSide.EventLog logs = dart.listen("v2ray_box/logs", null);
        // A log line is streamed as {message: line} and is also kept for getLogs.
        plugin.callback.onLogLine("core started");
        await(() -> logs.snapshot().size() >= 1);
        assertEquals(Collections.singletonMap("message", "core started"), eventValue(logs, 0));
        // The value is read straight after invokeMethod, so getLogs is expected to answer within
        // the call.
        assertEquals(Collections.singletonList("core started"), dart.invokeMethod("v2ray_box", "getLogs", null).value);

        // clearLogs streams {cleared: true} and empties the kept lines that getLogs returns.
        DartSide.MethodReply cleared = dart.invokeMethod("v2ray_box", "clearLogs", null);
        await(() -> logs.snapshot().size() >= 2);
        assertEquals(Boolean.TRUE, cleared.value);
        assertEquals(Collections.singletonMap("cleared", Boolean.TRUE), eventValue(logs, 1));
        assertEquals(Collections.emptyList(), dart.invokeMethod("v2ray_box", "getLogs", null).value);
    }

    @Test
    public void startWaitsForVpnConsentThenStartsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric records binds as started services: bind the service first, then forget them.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, VPNService.class),
                new ComponentName(app, VPNService.class), new ServiceStub(new MutableLiveData<>(ServiceStatus.Stopped)));
        plugin.connectService();
        // Waits until the bind has delivered the service, so that clearing started services next
        // removes only the recorded bind.
        await(() -> plugin.serviceSession.service != null);
        shadowOf(app).clearStartedServices();
        Intent consent = new Intent("android.net.VpnService");
        // A non-null prepare result means consent is still needed, so start should launch the
        // consent activity and must not start the service yet.
        ShadowVpnService.setPrepareResult(consent);
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("link", "vless://0b3f1c52-3e1a-4d1e-9a6f-6f9f4c1d2e3a@127.0.0.1:443?type=tcp&security=none#de");
        arguments.put("name", "de");
        DartSide.MethodReply reply = dart.invokeMethod("v2ray_box", "start", arguments);
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(Boolean.TRUE, reply.value);
        // The config file is already written before consent is given.
        assertTrue(new File(AppSettings.getConfigPath()).isFile());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(V2rayBoxPlugin.VPN_REQUEST_CODE, request.requestCode);
        assertNull(shadowOf(app).peekNextStartedService());

        // With prepare now returning null, delivering RESULT_OK for the consent request lets the
        // plugin go on and start VPNService.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(VPNService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aNewLogListenerGetsTheEarlierLinesOnce() throws Exception {
        plugin.callback.onLogLine("early");
        // Idling first lets the line be kept before anyone listens, so it reaches the listener
        // only as backlog.
        shadowOf(Looper.getMainLooper()).idle();
        DartSide.EventLog logs = dart.listen("v2ray_box/logs", null);
        await(() -> logs.snapshot().size() >= 1);
        assertEquals(Collections.singletonMap("message", "early"), eventValue(logs, 0));
        // Started restarts the log controller: the listener has had the backlog already.
        new ProxyController(MessageKind.Log, plugin).start();
        // The sleep and idle give the restarted controller time to resend; exactly one event shows
        // the backlog was not delivered a second time.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logs.snapshot().size());
    }

    @Test
    public void restartOnlySavesTheConfigWhileTheServiceIsStopped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No service is running, so restart must only save the config and the profile name, and
        // must not start a service.
        shadowOf(app).clearStartedServices();
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("link", "vless://0b3f1c52-3e1a-4d1e-9a6f-6f9f4c1d2e3a@127.0.0.1:443?type=tcp&security=none#nl");
        arguments.put("name", "nl");
        DartSide.MethodReply reply = dart.invokeMethod("v2ray_box", "restart", arguments);
        await(reply::isDone);
        assertEquals(Boolean.TRUE, reply.value);
        assertTrue(new File(AppSettings.getConfigPath()).isFile());
        assertEquals("nl", AppSettings.getPreferences().getString("flutter.profile_name", null));
        assertNull(shadowOf(app).peekNextStartedService());
        // getConfig must answer the exact text of the saved config file.
        assertEquals(new String(Files.readAllBytes(new File(AppSettings.getConfigPath()).toPath())), value("getConfig", null));
    }

    @Test
    public void vpnConsentIsAskedThroughTheActivity() {
        // While consent is pending, requestVpnPermission answers false and opens the consent
        // activity with VPN_REQUEST_CODE; checkVpnPermission stays false until prepare returns
        // null.
        ShadowVpnService.setPrepareResult(new Intent("android.net.VpnService"));
        assertEquals(Boolean.FALSE, value("requestVpnPermission", null));
        assertEquals(V2rayBoxPlugin.VPN_REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(Boolean.FALSE, value("checkVpnPermission", null));
        ShadowVpnService.setPrepareResult(null);
        assertEquals(Boolean.TRUE, value("checkVpnPermission", null));

        // Once the activity is detached, requestVpnPermission fails with no_activity, and
        // checkVpnPermission answers false even though prepare returns null.
        plugin.onDetachedFromActivity();
        DartSide.MethodReply none = dart.invokeMethod("v2ray_box", "requestVpnPermission", null);
        await(none::isDone);
        assertEquals("no_activity", none.code);
        assertEquals(Boolean.FALSE, value("checkVpnPermission", null));
    }

    @Test
    public void coreInfoAndInstalledAppsAreRead() {
        Map<?, ?> info = (Map<?, ?>) value("getCoreInfo", null);
        assertEquals("xray-core", info.get("engine"));
        assertEquals("0.0.0", info.get("version"));
        AppConsole.install(activity, "org.example.mail", "Mail");
        // getInstalledApps answers a JSON string, not a list, and includes the app installed just
        // above.
        assertEquals("[{\"packageName\":\"org.example.mail\",\"name\":\"Mail\",\"systemApp\":false}]",
                value("getInstalledApps", null));
    }

    /** The start runs the service through the host's service manager; stop ends it. */
    @Test
    public void startRunsTheServiceUntilStop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings.getPreferences().edit().putString("flutter.service_mode", "proxy").commit();
        DartSide.EventLog status = dart.listen("v2ray_box/status", null);
        // A listening loopback socket gives the link a reachable port, and try-with-resources
        // closes it afterwards.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            Map<String, Object> arguments = new HashMap<>();
            arguments.put("link", "vless://0b3f1c52-3e1a-4d1e-9a6f-6f9f4c1d2e3a@127.0.0.1:" + server.getLocalPort()
                    + "?type=tcp&security=none#de");
            assertEquals(Boolean.TRUE, value("start", arguments));
            await(() -> {
                // Each poll also calls ServiceHost.step so the host's service work moves forward
                // between checks.
                ServiceHost.step(app);
                return status.snapshot().stream().anyMatch(e -> e.value.equals(Map.of("status", "Started")));
            });
            assertEquals(Boolean.TRUE, value("stop", null));
            await(() -> {
                ServiceHost.step(app);
                // Stop counts as complete only when no notification is left and the plugin's
                // status is Stopped.
                return ServiceHost.notifications().isEmpty() && plugin.status.getValue() == ServiceStatus.Stopped;
            });
        } finally {
            // Runs in finally so that a failed assertion leaves no running service for later
            // tests.
            ServiceHost.stopAll();
        }
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // The kind is read without await, so an unknown method is expected to be answered within
        // the call.
        assertEquals("notImplemented", dart.invokeMethod("v2ray_box", "reboot", null).kind);
    }

    @Test
    public void pingAllAnswersMinusOneForUnparsableLinksAndStreamsIt() {
        DartSide.EventLog pings = dart.listen("v2ray_box/ping", null);
        List<String> links = Arrays.asList("not a link", "vless://");
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("links", links);
        arguments.put("timeout", 1000);
        DartSide.MethodReply reply = dart.invokeMethod("v2ray_box", "pingAll", arguments);
        // Waits for both the reply and one event per unparsable link; each link is expected to get
        // -1.
        await(() -> reply.isDone() && pings.snapshot().size() >= 2);
        Map<?, ?> results = (Map<?, ?>) reply.value;
        assertEquals(-1L, results.get("not a link"));
        assertEquals(-1L, results.get("vless://"));
        assertEquals(-1L, ((Map<?, ?>) eventValue(pings, 0)).get("latency"));
    }
}
