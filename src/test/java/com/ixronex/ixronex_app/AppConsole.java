/*
 * Runs MainActivity with its real plugin registration inside Robolectric and lets an outside
 * process play the Dart side. Each line read from standard input is one command, and every reply,
 * event or host-to-Dart message is printed as one JSON line. run first sets up the device: an
 * Android id, the sing-box binary, Wi-Fi up without VPN consent, and a local check server. It then
 * loops over commands, calling idle after each so looper work and ServiceHost steps run before the
 * next line. target picks the engine dart() talks to, while busyPorts and the static networksUp
 * keep port and network state between commands.
 */
package com.ixronex.ixronex_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host's part of a run: MainActivity through its lifecycle with the real plugin registration, then the Dart side
 * from standard input, one command a line; every reply and event is printed as one JSON line.
 * <pre>
 * call CHANNEL METHOD [JSON]     invoke a method (arguments as JSON; none = null)
 * listen CHANNEL [JSON]          listen to an event stream; cancel CHANNEL stops it
 * send CHANNEL JSON              a message to a BasicMessageChannel
 * engine main|boot|watchdog      the engine the next commands talk to (default main)
 * entrypoint boot|watchdog       the Dart entrypoint a background engine ran
 * pref KEY JSON                  write a FlutterSharedPreferences value (true, 5, "text")
 * broadcast ACTION               send a broadcast to this app's receivers
 * consent grant|deny             the user's VPN consent (also the answer to an open consent dialog)
 * install PACKAGE LABEL          install a launcher app
 * network vpn|wifi up|down       the device's VPN network (as when the tunnel is established) or its own Wi-Fi
 * port PORT busy|free             another app on the device listens on 127.0.0.1:PORT, or stops
 * notification [ACTION]          the running services' notifications; with ACTION, taps that action
 * wait MS                        let the main looper run for MS milliseconds
 * quit
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {ShadowVpnBuilder.class, ShadowConnectivity.class})
public final class AppConsole {
    // serializeNulls keeps null fields in the output so each kind of line has the same keys;
    // disableHtmlEscaping prints characters such as < and = as they are.
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private ActivityController<MainActivity> controller;
    // The engine that call, listen, cancel and send go to; it is null when the chosen receiver
    // holds no engine.
    private FlutterEngine target;

    @Test
    public void run() throws Exception {
        // A device has an Android id; Robolectric's settings provider starts without one.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, Long.toHexString(new java.util.Random().nextLong()));
        ServiceHost.installSingbox(RuntimeEnvironment.getApplication());
        // The device is online on its Wi-Fi, and has not given VPN consent yet.
        setNetwork(RuntimeEnvironment.getApplication(), "wifi", true);
        // A non-null prepare result means the user's consent is still needed.
        ShadowVpnService.setPrepareResult(new Intent("android.net.VpnService"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        startCheckServer();
        target = controller.get().getFlutterEngine();
        print(map("started", "MainActivity"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // Reads until end of input or a "quit" line; blank lines and lines starting with # are
        // skipped.
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            try {
                command(line);
            } catch (Exception e) {
                print(map("command", line, "failed", String.valueOf(e)));
            }
            idle();
        }
        // Takes the activity through the rest of its lifecycle and stops whatever services
        // ServiceHost still runs.
        controller.pause().stop().destroy();
        ServiceHost.stopAll();
    }

    private void command(String line) throws Exception {
        // Split into at most four parts so the JSON of a call may hold spaces: "call ch m {"a":
        // 1}" keeps {"a": 1} whole. Commands whose last argument is the third token split the line
        // again with a limit of three.
        String[] p = line.split("\\s+", 4);
        Application app = RuntimeEnvironment.getApplication();
        switch (p[0]) {
            case "call": {
                String channel = p[1], method = p[2];
                Object args = p.length > 3 ? parse(p[3]) : null;
                // The reply comes back asynchronously through Printer, which prints it with the
                // channel and method.
                dart().invokeMethod(channel, method, args, new Printer(map("channel", channel, "method", method)));
                break;
            }
            case "listen": {
                String channel = p[1];
                Object args = p.length > 2 ? parse(line.split("\\s+", 3)[2]) : null;
                // The listen call's own reply is printed at once; later events arrive through
                // EventPrinter.
                print(map("listen", channel, "reply", reply(dart().listen(channel, args, new EventPrinter(channel)))));
                break;
            }
            case "cancel":
                print(map("cancel", p[1], "reply", reply(dart().cancel(p[1], null))));
                break;
            case "send": {
                String channel = p[1];
                Object message = parse(line.split("\\s+", 3)[2]);
                dart().send(channel, message, r -> print(map("channel", channel, "messageReply", r)));
                break;
            }
            case "engine":
                // Any name other than main or boot picks the watchdog engine. The receivers'
                // static fields are null while they hold no engine.
                target = "main".equals(p[1]) ? controller.get().getFlutterEngine()
                        : "boot".equals(p[1]) ? BootReceiver.engine : WatchdogReceiver.engine;
                // identityHashCode lets a reader see whether two prints refer to the same engine
                // instance.
                print(map("engine", p[1], "present", target != null, "id",
                        target == null ? null : System.identityHashCode(target)));
                break;
            case "entrypoint": {
                FlutterEngine engine = "boot".equals(p[1]) ? BootReceiver.engine : WatchdogReceiver.engine;
                // Null when the engine is absent or has run no entrypoint.
                Object entry = engine == null ? null : engine.getDartExecutor().getExecutedEntrypoint();
                print(map("engine", p[1], "entrypoint",
                        entry == null ? null : engine.getDartExecutor().getExecutedEntrypoint().dartEntrypointFunctionName,
                        "id", engine == null ? null : System.identityHashCode(engine)));
                break;
            }
            case "pref": {
                SharedPreferences.Editor editor =
                        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit();
                Object value = parse(line.split("\\s+", 3)[2]);
                // Booleans, longs and doubles go to their typed putters, with doubles narrowed to
                // float; any other value is stored as its String.valueOf.
                if (value instanceof Boolean) editor.putBoolean(p[1], (Boolean) value);
                else if (value instanceof Long) editor.putLong(p[1], (Long) value);
                else if (value instanceof Double) editor.putFloat(p[1], ((Double) value).floatValue());
                else editor.putString(p[1], String.valueOf(value));
                editor.commit();
                print(map("pref", p[1], "value", value));
                break;
            }
            case "broadcast":
                app.sendBroadcast(new Intent(p[1]).setPackage(app.getPackageName()));
                print(map("broadcast", p[1]));
                break;
            case "consent": {
                boolean grant = "grant".equals(p[1]);
                // Granting makes prepare return null from now on; denying restores the consent
                // intent.
                ShadowVpnService.setPrepareResult(grant ? null : new Intent("android.net.VpnService"));
                // An open consent dialog gets the answer.
                org.robolectric.shadows.ShadowActivity.IntentForResult asked =
                        shadowOf(controller.get()).peekNextStartedActivityForResult();
                // Only a pending start whose action is the VPN consent intent is answered: it is
                // taken off the queue and its result is delivered as OK or CANCELED. Any other
                // pending start is left alone and printed as null.
                if (asked != null && "android.net.VpnService".equals(asked.intent.getAction())) {
                    shadowOf(controller.get()).getNextStartedActivityForResult();
                    shadowOf(controller.get()).receiveResult(asked.intent,
                            grant ? android.app.Activity.RESULT_OK : android.app.Activity.RESULT_CANCELED, null);
                } else asked = null;
                print(map("consent", p[1], "answeredRequest", asked == null ? null : asked.requestCode));
                break;
            }
            case "install": {
                String pkg = p[1];
                // The label is everything after the package, spaces included; without one, the
                // package name is used.
                String label = line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : pkg;
                install(app, pkg, label);
                print(map("installed", pkg, "label", label));
                break;
            }
            case "network": {
                boolean up = "up".equals(p[2]);
                setNetwork(app, p[1], up);
                print(map("network", p[1], "up", up));
                break;
            }
            case "port": {
                int port = Integer.parseInt(p[1]);
                // Any socket already held for the port is closed first, so "busy" twice rebinds
                // and "free" releases.
                java.net.ServerSocket held = busyPorts.remove(port);
                if (held != null) held.close();
                if ("busy".equals(p[2])) busyPorts.put(port, new java.net.ServerSocket(port, 50,
                        java.net.InetAddress.getByName("127.0.0.1")));
                print(map("port", port, "busy", busyPorts.containsKey(port)));
                break;
            }
            case "notification":
                // Prints one line per service from ServiceHost. An action whose title equals the
                // optional argument is tapped by sending its PendingIntent.
                if (ServiceHost.notifications().isEmpty()) print(map("notification", null, "service", "none running"));
                for (Map.Entry<String, android.app.Notification> e : ServiceHost.notifications().entrySet()) {
                    android.app.Notification n = e.getValue();
                    java.util.List<String> actions = new java.util.ArrayList<>();
                    // A missing notification or action array counts as no actions.
                    for (android.app.Notification.Action a : n == null || n.actions == null
                            ? new android.app.Notification.Action[0] : n.actions) {
                        actions.add(a.title.toString());
                        if (a.title.toString().equals(p.length > 1 ? p[1] : null)) a.actionIntent.send();
                    }
                    print(map("service", e.getKey(), "notification", n == null ? null
                            : map("title", String.valueOf(n.extras.get(android.app.Notification.EXTRA_TITLE)), "actions", actions),
                            "tapped", p.length > 1 ? p[1] : null));
                }
                break;
            case "wait": {
                // MS is wall-clock time; each 20 ms step also runs idle, so ServiceHost keeps
                // stepping while the clock advances.
                long end = System.currentTimeMillis() + Long.parseLong(p[1]);
                while (System.currentTimeMillis() < end) {
                    // The device's clock runs with the wait, so timers and throttles see the time pass.
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
                    idle();
                    Thread.sleep(20);
                }
                print(map("waited", Long.parseLong(p[1])));
                break;
            }
            default:
                print(map("command", line, "failed", "unknown command"));
        }
    }

    /** A launcher app the package manager lists, as the device's installer would leave it. */
    public static void install(Context context, String pkg, String label) {
        // The label goes on both the application and the activity, so package lookups and launcher
        // queries both show it.
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.name = label;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        pi.requestedPermissions = new String[]{"android.permission.INTERNET"};
        shadowOf(context.getPackageManager()).installPackage(pi);
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".MainActivity";
        activity.applicationInfo = ai;
        activity.nonLocalizedLabel = label;
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = activity;
        ri.nonLocalizedLabel = label;
        // Registered for the MAIN/LAUNCHER intent, so queries for launchable apps return this
        // entry.
        Intent launcher = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(launcher, ri);
        // Gives the package a blank 48x48 ARGB icon.
        shadowOf(context.getPackageManager()).setApplicationIcon(pkg, new android.graphics.drawable.BitmapDrawable(
                context.getResources(), android.graphics.Bitmap.createBitmap(48, 48, android.graphics.Bitmap.Config.ARGB_8888)));
    }

    // Sockets held open by "port busy", keyed by port, until "port PORT free" closes them.
    private final Map<Integer, java.net.ServerSocket> busyPorts = new java.util.HashMap<>();

    // Static, so setNetwork, which has no AppConsole instance, still sees which of "vpn" and
    // "wifi" are up.
    private static final Map<String, android.net.NetworkInfo> networksUp = new java.util.HashMap<>();

    /**
     * Adds or removes the device's VPN network or its own Wi-Fi (validated internet); the VPN is the default network
     * while it is up.
     */
    static void setNetwork(Context context, String type, boolean up) {
        android.net.ConnectivityManager cm = context.getSystemService(android.net.ConnectivityManager.class);
        boolean vpn = "vpn".equals(type);
        // Robolectric finds the active network by its legacy type, so each network's id is its type.
        int legacy = vpn ? android.net.ConnectivityManager.TYPE_VPN : android.net.ConnectivityManager.TYPE_WIFI;
        // The same id is rebuilt when the network goes down, so removeNetwork finds the one added
        // earlier.
        android.net.Network network = org.robolectric.shadows.ShadowNetwork.newInstance(legacy);
        if (up) {
            android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(vpn ? android.net.NetworkCapabilities.TRANSPORT_VPN
                    : android.net.NetworkCapabilities.TRANSPORT_WIFI);
            // Internet (beside unrestricted and trusted); the Wi-Fi's is also validated and not VCN-managed.
            for (int capability : vpn ? new int[]{12} : new int[]{12, 16, 28}) shadowOf(caps).addCapability(capability);
            // Without NOT_VPN the network reads as a VPN to any check on that capability.
            if (vpn) shadowOf(caps).removeCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
            networksUp.put(type, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, legacy, 0, true, android.net.NetworkInfo.State.CONNECTED));
            shadowOf(cm).addNetwork(network, networksUp.get(type));
            shadowOf(cm).setNetworkCapabilities(network, caps);
        } else {
            networksUp.remove(type);
            shadowOf(cm).removeNetwork(network);
        }
        // While the VPN is up it is the active network, else Wi-Fi, else nothing. With vpn down
        // and wifi up the Wi-Fi info is active; with both down the active info is null.
        shadowOf(cm).setActiveNetworkInfo(networksUp.getOrDefault("vpn", networksUp.get("wifi")));
        ShadowConnectivity.changed();
    }

    /**
     * The connectivity-check servers the probe asks for (mapped to this machine by the run's hosts file): a loopback
     * HTTP server on port 80 that answers 204.
     */
    static void startCheckServer() {
        // Binding port 80 can fail, for example without the rights to a low port. The failure is
        // printed and the run continues without the server.
        try {
            com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                    new java.net.InetSocketAddress("127.0.0.1", 80), 0);
            server.createContext("/", exchange -> {
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            });
            server.start();
        } catch (java.io.IOException e) {
            print(map("checkServer", "port 80 unavailable: " + e.getMessage()));
        }
    }

    private DartSide dart() {
        if (target == null) throw new IllegalStateException("no such engine running");
        DartSide side = target.getDartExecutor().getDartSide();
        // Installed on every call so host-to-Dart traffic on the current engine is printed and
        // answered with null, giving each host call a reply.
        side.setPlatformListener(new DartSide.PlatformListener() {
            @Override
            public void onMethodCall(String channel, MethodCall call, MethodChannel.Result result) {
                print(map("toDart", channel, "method", call.method, "arguments", call.arguments));
                result.success(null);
            }

            @Override
            public void onMessage(String channel, Object message, BasicMessageChannel.Reply<Object> reply) {
                print(map("toDart", channel, "message", message));
                reply.reply(null);
            }
        });
        return side;
    }

    private static void idle() {
        // Idles both before and after ServiceHost.step so work the step posts to the main looper
        // also runs before the next command.
        shadowOf(Looper.getMainLooper()).idle();
        ServiceHost.step(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object parse(String json) {
        // Gson reads objects as maps, arrays as lists and every number as a double; toPlain then
        // reshapes them.
        return toPlain(GSON.fromJson(JsonParser.parseString(json), Object.class));
    }

    /** Gson reads every number as a Double; Dart would send whole numbers as ints. */
    @SuppressWarnings("unchecked")
    private static Object toPlain(Object value) {
        // {"instance": N} is an instance that both sides know, as the Dart side writes it.
        if (value instanceof Map && ((Map<?, ?>) value).size() == 1 && ((Map<?, ?>) value).get("instance") instanceof Double) {
            // For example, {"instance": 3} becomes Instance(3); any other one-key map stays a map.
            return new DartSide.Instance(((Double) ((Map<?, ?>) value).get("instance")).longValue());
        }
        // Whole doubles become int when in int range, otherwise long: 5.0 gives 5 and 3.0E9 gives
        // 3000000000L, while 2.5 stays a double.
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            double d = (Double) value;
            return d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE ? (Object) (int) d : (Object) (long) d;
        }
        // Maps and lists are rewritten in place, so nested numbers and instances are converted
        // too.
        if (value instanceof Map) ((Map<String, Object>) value).replaceAll((k, v) -> toPlain(v));
        if (value instanceof java.util.List) ((java.util.List<Object>) value).replaceAll(AppConsole::toPlain);
        return value;
    }

    private static Map<String, Object> reply(DartSide.MethodReply r) {
        // Keeps only the fields for the reply's kind: value for success; code, message and details
        // for error; just kind otherwise.
        Map<String, Object> m = map("kind", r.kind);
        if ("success".equals(r.kind)) m.put("value", r.value);
        if ("error".equals(r.kind)) {
            m.put("code", r.code);
            m.put("message", r.message);
            m.put("details", r.details);
        }
        return m;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Takes key/value pairs in order, and a trailing key without a value is dropped, so
        // map("a", 1, "b") gives {a=1}. LinkedHashMap keeps the JSON fields in call order.
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    // Synchronized so lines printed from callback threads never interleave, and flushed so a
    // reading process sees each line at once.
    private static synchronized void print(Object o) {
        System.out.println(GSON.toJson(o));
        System.out.flush();
    }

    // Adds a reply field to the head built by the call command and prints it when the result
    // arrives.
    private static final class Printer implements MethodChannel.Result {
        private final Map<String, Object> head;

        Printer(Map<String, Object> head) {
            this.head = head;
        }

        @Override
        public void success(Object result) {
            head.put("reply", map("kind", "success", "value", result));
            print(head);
        }

        @Override
        public void error(String code, String message, Object details) {
            head.put("reply", map("kind", "error", "code", code, "message", message, "details", details));
            print(head);
        }

        @Override
        public void notImplemented() {
            head.put("reply", map("kind", "notImplemented"));
            print(head);
        }
    }

    // Prints each event, error or end of stream of a listened channel together with the channel
    // name.
    private static final class EventPrinter implements EventChannel.EventSink {
        private final String channel;

        EventPrinter(String channel) {
            this.channel = channel;
        }

        @Override
        public void success(Object event) {
            print(map("event", channel, "data", event));
        }

        @Override
        public void error(String code, String message, Object details) {
            print(map("event", channel, "error", map("code", code, "message", message, "details", details)));
        }

        @Override
        public void endOfStream() {
            print(map("event", channel, "endOfStream", true));
        }
    }
}
