/*
 * Robolectric tests that drive the v2ray_box method channel from the Dart side against a local
 * HTTP server. setUp starts an HttpServer on a free loopback port. The server records every
 * request as "METHOD URI BODY", holds /slow for 400 ms and answers 204 with no body. Tests point
 * the ping URL or the sing-box clash API controller at that server, then check both the channel
 * replies and the recorded requests; tearDown stops the server at once.
 */
package app.channel;

import static app.channel.V2rayBoxPluginTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixronex.ixronex_app.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Ping and routing (job 7): delays through the core stand-in, and the sing-box clash API. */
@RunWith(RobolectricTestRunner.class)
public class PingRoutingTest {
    private MainActivity activity;
    private DartSide dart;
    private HttpServer server;
    /**
     * Synchronized because the server's own thread appends while the test thread reads and
     * compares the list.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor().getDartSide();
        // Port 0 lets the OS pick a free port, which the tests read back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is read even when it is empty, so a GET is recorded with a trailing space,
            // for example "GET /generate_204 ".
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    // The 400 ms delay is the floor that the clamp test checks its ping delay
                    // against.
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the server thread can still see it.
                    Thread.currentThread().interrupt();
                }
            }
            // A length of -1 sends no body, which is what a 204 response requires.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Waits for the reply while the main looper runs, and fails unless the reply kind is success;
     * the reply's text is the failure message.
     */
    private Object call(String method, Object arguments) {
        DartSide.MethodReply reply = dart.invokeMethod("v2ray_box", method, arguments);
        await(reply::isDone);
        assertEquals(reply.toString(), "success", reply.kind);
        return reply.value;
    }

    @Test
    public void pingMeasuresTheDelayThroughTheLinksServer() {
        int port = server.getAddress().getPort();
        AppSettings.getPreferences().edit()
                .putString("flutter.ping_test_url", "http://127.0.0.1:" + port + "/generate_204").commit();
        // As on a fresh start: no config written and no core loaded yet.
        app.xray.NativeLibLoader.workingDir = null;
        // Clearing both fields recreates the fresh-start state described above for this test.
        state.VpnState.workingDirReady = false;
        String link = "vless://0b3f1c52-3e1a-4d1e-9a6f-6f9f4c1d2e3a@127.0.0.1:" + port + "?type=tcp&security=none#local";
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("link", link);
        arguments.put("timeout", 5000);
        long delay = (Long) call("ping", arguments);
        assertTrue("delay " + delay, delay >= 0);
        assertTrue(requests.contains("GET /generate_204 "));

        DartSide.EventLog pings = dart.listen("v2ray_box/ping", null);
        arguments.remove("link");
        // Swapping ":<port>?" for ":1?" keeps the link identical except for its port, and the test
        // expects -1 for that port.
        String refused = link.replace(":" + port + "?", ":1?");
        arguments.put("links", List.of(link, refused));
        // pingAll answers a map from each link to its delay and also streams one event per link;
        // the loop checks that each event's latency equals the map entry.
        Map<?, ?> results = (Map<?, ?>) call("pingAll", arguments);
        assertTrue((Long) results.get(link) >= 0);
        assertEquals(-1L, results.get(refused));
        await(() -> pings.snapshot().size() == 2);
        for (DartSide.MethodReply event : pings.snapshot()) {
            Map<?, ?> ping = (Map<?, ?>) event.value;
            assertEquals(results.get(ping.get("link")), ping.get("latency"));
        }
    }

    @Test
    public void aTimeoutBelowTheRangeIsClampedAndANewRunDropsTheLateResults() throws Exception {
        int port = server.getAddress().getPort();
        AppSettings.getPreferences().edit().putString("flutter.ping_test_url", "http://127.0.0.1:" + port + "/slow").commit();
        // Unlike the first test, this one loads the core before it pings.
        call("loadCore", null);
        String link = "vless://0b3f1c52-3e1a-4d1e-9a6f-6f9f4c1d2e3a@127.0.0.1:" + port + "?type=tcp&security=none#local";
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("link", link);
        // Taken as is, -5000 would give up at once; clamped to 1000 it waits for the answer after 400 ms.
        arguments.put("timeout", -5000);
        assertTrue((Long) call("ping", arguments) >= 400);

        DartSide.EventLog pings = dart.listen("v2ray_box/ping", null);
        // Counting requests lets the test wait until the first run has reached /slow before it
        // starts the second run.
        int asked = requests.size();
        DartSide.MethodReply first = dart.invokeMethod("v2ray_box", "pingAll", Map.of("links", List.of(link)));
        await(() -> requests.size() > asked);
        // A second pingAll arrives while the first is still held by /slow. The first run is then
        // expected to answer -1 for its link, and its late result is expected never to be
        // streamed.
        call("pingAll", Map.of("links", List.of("not a link")));
        await(first::isDone);
        assertEquals(Map.of(link, -1L), first.value);
        // Sleeping past the 400 ms hold gives any late event from the first run time to arrive, so
        // the single-event assertion below shows it was dropped.
        Thread.sleep(500);
        await(() -> pings.snapshot().size() >= 1);
        assertEquals(List.of(Map.of("link", "not a link", "latency", -1L)),
                List.of(pings.snapshot().stream().map(e -> e.value).toArray()));
    }

    @Test
    public void routingGoesToTheClashApiOnlyForSingbox() throws Exception {
        // With the default core, the call answers true yet no request reaches the server.
        assertEquals(Boolean.TRUE, call("setRoutingMode", "global"));
        assertTrue(requests.isEmpty());

        File config = new File(activity.getFilesDir(), "singbox_config.json");
        // The clash_api external_controller is set to the test server's address and port, so
        // routing requests land in the list.
        Files.write(config.toPath(), ("{\"experimental\":{\"clash_api\":{\"external_controller\":\"127.0.0.1:"
                + server.getAddress().getPort() + "\"}}}").getBytes(StandardCharsets.UTF_8));
        AppSettings.getPreferences().edit().putString("flutter.config_path", config.getPath())
                .putString("flutter.core_engine", "singbox").commit();

        // " Direct " becomes mode "direct" in the PATCH body, as the final list shows, while an
        // unknown mode answers false and sends nothing.
        assertEquals(Boolean.TRUE, call("setRoutingMode", " Direct "));
        assertEquals(Boolean.FALSE, call("setRoutingMode", "everything"));
        Map<String, Object> select = new HashMap<>();
        select.put("groupTag", "proxy");
        select.put("outboundTag", "de-1");
        assertEquals(Boolean.TRUE, call("selectOutbound", select));
        // A blank outbound tag answers false and sends no request.
        select.put("outboundTag", " ");
        assertEquals(Boolean.FALSE, call("selectOutbound", select));
        // The exact list proves that only two requests were sent, in call order, with the bodies
        // shown.
        assertEquals(List.of("PATCH /configs {\"mode\":\"direct\"}", "PUT /proxies/proxy {\"name\":\"de-1\"}"), requests);
    }
}
