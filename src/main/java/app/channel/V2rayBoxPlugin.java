package app.channel;

/*
 * Channels of the plugin, as the Dart side uses them.
 *
 * Method channel "v2ray_box" (method: arguments -> reply):
 *   requestVpnPermission  -> true when consent is given; false after opening the consent dialog (its
 *                            result comes back to the activity, request code 1001); error no_activity
 *   checkVpnPermission    -> bool (false without an activity)
 *   start                 {link, name} (both optional: without a link the saved config is used) -> true;
 *                            errors no_context, invalid_config
 *   stop                  -> true
 *   restart               {link, name} -> true (only saves the config when the service is not started);
 *                            errors no_context, restart_error
 *   switchCore            "xray" | "singbox" -> true; errors no_context, invalid_engine, switch_core_error
 *   getCoreInfo           -> {core, active_runtime_engine, engine, version_source?, version_raw?, version?}
 *   getInstalledApps      -> JSON string: [{packageName, name, systemApp}] sorted by name; error apps_error
 *   loadCore              -> ""
 *   getConfig             -> text of the current config file, or ""
 *   ping                  {link, timeout?} -> delay in ms, -1 on failure (timeout 7000, clamped 1000..30000)
 *   pingAll               {links: [String], timeout?} -> {link: ms or -1}; each result also on v2ray_box/ping
 *                            (ping and pingAll: error ping_error when they fail, e.g. without arguments)
 *   measureOutboundDelay  {link, config, timeout?, url?} -> ms, -1 on failure
 *   selectOutbound        {groupTag, outboundTag} -> bool (sing-box clash API; true on xray); error
 *                            select_outbound_error
 *   setRoutingMode        "rule" | "global" | "direct" -> bool (sing-box clash API; true on xray); error
 *                            routing_mode_error
 *   getLogs               -> [String], the last 300 log lines
 *   clearLogs             -> true; {cleared: true} on v2ray_box/logs
 *   any other method      -> not implemented
 * Event channels:
 *   v2ray_box/status  {status: Stopped | Starting | Started | Stopping}, the current one on listen
 *   v2ray_box/alerts  {status: "Stopped", alert?: EmptyConfiguration | RequestVPNPermission | StartCommand,
 *                     message?}
 *   v2ray_box/state   {uploadSpeed, downloadSpeed, uploadTotal, downloadTotal} once a second (bytes)
 *   v2ray_box/ping    {link, latency}
 *   v2ray_box/logs    {message} per log line, {cleared: true}
 */

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.example.v2ray_box.bg.ProxyService;
import com.example.v2ray_box.bg.VPNService;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.CoreConfigs;
import config.ConfigBuilder;
import app.core.ProxyController;
import app.core.VlessConfigEditor;
import app.model.ServiceEvent;
import app.model.ServiceStatus;
import app.model.SocksAccount;
import app.vpn.CallbackStub;
import app.vpn.bridge.BridgeUtils;
import app.xray.NativeLibLoader;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

/**
 * The VPN plugin: answers the "v2ray_box" method channel, feeds the five event streams, and binds
 * the running VPN or proxy service to hear its status, alerts and log lines.
 */
public final class V2rayBoxPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
        PluginRegistry.ActivityResultListener {
    private static final String TAG = "V2rayBoxPlugin";
    public static final String CHANNEL = "v2ray_box";
    public static final String[] EVENT_CHANNELS = {"status", "alerts", "state", "ping", "logs"};
    public static final int VPN_REQUEST_CODE = 1001;
    private static final String DEFAULT_PING_URL = "https://www.gstatic.com/generate_204";
    private static final Pattern VERSION = Pattern.compile("\\d+\\.\\d+(\\.\\d+)?");

    // Set when a plugin attaches; shared by every engine's plugin and by the services.
    public static volatile Context appContext;
    // The same context under the name the Kotlin coroutines use.
    public static volatile Context applicationContext;
    public static volatile PackageManager packageManager;
    public static volatile PowerManager powerManager;
    public static Gson codec = new Gson();

    public final MutableLiveData<ServiceStatus> status = new MutableLiveData<>(ServiceStatus.Stopped);
    public final Function0<Object> statusSupplier = () -> this.status.getValue();
    public final ProcessState processState = () -> this.status.getValue();
    public final ArrayDeque<String> logs = new ArrayDeque<>();
    public final Object logLock = new Object();
    public volatile EventChannel.EventSink statusSink;
    public volatile EventChannel.EventSink alertSink;
    public volatile EventChannel.EventSink stateSink;
    public volatile EventChannel.EventSink pingSink;
    public volatile EventChannel.EventSink logSink;
    // The log listener that has been sent the lines buffered before it came (ProxyController).
    public volatile Object logBacklogSink;
    public volatile ProxyController statusController;
    public volatile ProxyController logController;
    public volatile Activity activity;
    public int startedActivities;
    public final AtomicLong pingCounter = new AtomicLong();
    public final AtomicLong restartCounter = new AtomicLong();
    public volatile ServiceSession serviceSession;
    public final CallbackStub callback = new CallbackStub(this);

    private final AtomicInteger threadCounter = new AtomicInteger();
    private final ExecutorService workExecutor = Executors.newCachedThreadPool(new NamedThreadFactory("v2ray-box", threadCounter));
    private final ExecutorService pingExecutor = Executors.newFixedThreadPool(8, new NamedThreadFactory("v2ray-box-ping", threadCounter));
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ResultHandler alertHandler = new ResultHandler(this, 1);
    private final FunctionObserver statusObserver = new FunctionObserver(new ResultHandler(this, 0));
    private final ActivityTracker activityTracker = new ActivityTracker(this);
    private final MemoryTrimListener trimListener = new MemoryTrimListener(this);
    private MethodChannel channel;
    private final List<EventChannel> eventChannels = new ArrayList<>();
    private ActivityPluginBinding activityBinding;
    // A start held back until the user answers the consent dialog.
    private volatile boolean startAwaitingConsent;

    /** The service's current status, as the Kotlin coroutines read it. */
    public interface ProcessState {
        ServiceStatus current();
    }

    // ---- FlutterPlugin

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Context context = binding.getApplicationContext();
        appContext = context;
        applicationContext = context;
        AppSettings.attach(context);
        packageManager = context.getPackageManager();
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        BinaryMessenger messenger = binding.getBinaryMessenger();
        this.channel = new MethodChannel(messenger, CHANNEL);
        this.channel.setMethodCallHandler(this);
        for (int kind = 0; kind < EVENT_CHANNELS.length; kind++) {
            EventChannel events = new EventChannel(messenger, CHANNEL + "/" + EVENT_CHANNELS[kind]);
            events.setStreamHandler(new StreamHandler(this, kind));
            this.eventChannels.add(events);
        }
        this.status.observeForever(this.statusObserver);
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this.activityTracker);
        }
        context.registerComponentCallbacks(this.trimListener);
        connectService();
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Context context = binding.getApplicationContext();
        this.channel.setMethodCallHandler(null);
        for (EventChannel events : this.eventChannels) {
            events.setStreamHandler(null);
        }
        this.eventChannels.clear();
        this.status.removeObserver(this.statusObserver);
        if (context instanceof Application) {
            ((Application) context).unregisterActivityLifecycleCallbacks(this.activityTracker);
        }
        context.unregisterComponentCallbacks(this.trimListener);
        ServiceSession session = this.serviceSession;
        if (session != null) {
            session.detach();
        }
        for (ProxyController controller : new ProxyController[]{this.statusController, this.logController}) {
            if (controller != null) {
                controller.stop();
            }
        }
        this.workExecutor.shutdown();
        this.pingExecutor.shutdown();
    }

    // ---- ActivityAware

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        this.activityBinding = binding;
        this.activity = binding.getActivity();
        binding.addActivityResultListener(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        if (this.activityBinding != null) {
            this.activityBinding.removeActivityResultListener(this);
        }
        this.activityBinding = null;
        this.activity = null;
    }

    /** The answer to the VPN consent dialog: a start that waited for it goes on when it is given. */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != VPN_REQUEST_CODE) {
            return false;
        }
        boolean granted = resultCode == Activity.RESULT_OK;
        log("VPN permission " + (granted ? "granted" : "denied"));
        boolean startWaiting = this.startAwaitingConsent;
        this.startAwaitingConsent = false;
        if (granted && startWaiting) {
            startEngine();
        }
        return true;
    }

    // ---- method channel

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        CoroutineDispatcher io = Dispatchers.getIO();
        switch (call.method) {
            case "requestVpnPermission":
                launch(Dispatchers.getMain(), new VpnStatusTask(result, this, null, 1));
                break;
            case "checkVpnPermission":
                launch(Dispatchers.getMain(), new VpnStatusTask(result, this, null, 2));
                break;
            case "getCoreInfo":
                launch(io, new VpnStatusTask(result, this, null, 0));
                break;
            case "stop":
                launch(io, new VpnStatusTask(result, this, null, 3));
                break;
            case "start":
                this.workExecutor.execute(() -> start(call, result));
                break;
            case "restart":
                launch(io, new CallCoroutine(this, call, result, 0, null));
                break;
            case "switchCore":
                launch(io, new CallCoroutine(this, call, result, 1, null));
                break;
            case "getInstalledApps":
                launch(io, new InstalledAppsTask(result, null, 0));
                break;
            case "loadCore":
                launch(io, new InstalledAppsTask(result, null, 1));
                break;
            case "getConfig":
                launch(io, new InstalledAppsTask(result, null, 2));
                break;
            case "ping":
                launch(io, new ProxyTestTask(0, this, call, result, null));
                break;
            case "pingAll":
                launch(io, new ProxyTestTask(1, this, call, result, null));
                break;
            case "selectOutbound":
                launch(io, new ProxyTestTask(2, this, call, result, null));
                break;
            case "setRoutingMode":
                launch(io, new ProxyTestTask(3, this, call, result, null));
                break;
            case "measureOutboundDelay":
                this.workExecutor.execute(() -> result.success(new DelayMeasureTask(this, call.argument("link"),
                        call.argument("config"), timeoutArgument(call), urlArgument(call)).call()));
                break;
            case "getLogs":
                synchronized (this.logLock) {
                    result.success(new ArrayList<>(this.logs));
                }
                break;
            case "clearLogs":
                synchronized (this.logLock) {
                    this.logs.clear();
                }
                this.mainHandler.post(new ClearedNotifier(this, 1));
                result.success(Boolean.TRUE);
                break;
            default:
                result.notImplemented();
        }
    }

    private static void launch(CoroutineDispatcher dispatcher, SuspendLambda task) {
        BuildersKt.launch(GlobalScope.INSTANCE, dispatcher, CoroutineStart.DEFAULT, (kotlin.jvm.functions.Function2) task);
    }

    private static int timeoutArgument(MethodCall call) {
        Object value = call.argument("timeout");
        int timeout = value instanceof Number ? ((Number) value).intValue() : 7000;
        return Math.max(1000, Math.min(30000, timeout));
    }

    private static String urlArgument(MethodCall call) {
        Object value = call.argument("url");
        return value instanceof String && !((String) value).isEmpty()
                ? (String) value
                : AppSettings.getPreferences().getString("flutter.ping_test_url", DEFAULT_PING_URL);
    }

    /** Writes the config of the given link (if any) and starts the service with it. */
    private void start(MethodCall call, MethodChannel.Result result) {
        Context context = appContext;
        if (context == null) {
            result.error("no_context", "Application context not available", null);
            return;
        }
        Object arguments = call.arguments;
        Map<?, ?> map = arguments instanceof Map ? (Map<?, ?>) arguments : new HashMap<>();
        String link = map.get("link") instanceof String ? (String) map.get("link") : "";
        if (!link.isEmpty()) {
            try {
                String engine = CoreConfigs.resolve(AppSettings.engine(), link);
                AppSettings.setActiveEngine(engine);
                AppSettings.setConfigPath(BridgeUtils.writeConfigAndGetPath(context, link, engine));
                AppSettings.setProfileName(map.get("name") instanceof String ? (String) map.get("name") : "");
            } catch (Exception e) {
                result.error("invalid_config", e.getMessage(), null);
                return;
            }
        }
        startEngine();
        result.success(Boolean.TRUE);
    }

    // ---- service control (also used by the Kotlin coroutines)

    /** Starts the service (serviceAction 2), then binds it. */
    public void startEngine() {
        launch(Dispatchers.getIO(), new ServiceActionCoroutine(this, null, 2));
    }

    /** The service for the current mode: VPNService for "vpn", ProxyService otherwise. */
    public Intent vpnServiceIntent(Context context) {
        return new Intent(context, serviceClass());
    }

    private static Class<?> serviceClass() {
        return "vpn".equals(AppSettings.getMode()) ? VPNService.class : ProxyService.class;
    }

    /**
     * Binds the service of the current mode unless it is bound already. The binding does not create
     * the service: it connects whenever the service runs.
     */
    public synchronized void connectService() {
        Context context = appContext;
        if (context == null) {
            return;
        }
        Class<?> target = serviceClass();
        ServiceSession session = this.serviceSession;
        // A session that is still waiting for its service is bound again.
        if (session != null && !session.closed && session.target == target && session.service != null) {
            return;
        }
        if (session != null) {
            session.close();
        }
        session = new ServiceSession(this, context, target);
        this.serviceSession = session;
        if (!context.bindService(new Intent(context, target), session, 0)) {
            Log.w(TAG, "cannot bind " + target.getName());
        }
    }

    /**
     * Asks for VPN consent where it is missing. Returns true when it is given; otherwise the dialog
     * is opened (if an activity is attached) and the start waits for its answer.
     */
    public boolean requestVpnPermission() {
        Activity current = this.activity;
        Context context = current != null ? current : appContext;
        if (context == null) {
            return false;
        }
        Intent consent = VpnService.prepare(context);
        if (consent == null) {
            return true;
        }
        if (current != null) {
            this.startAwaitingConsent = true;
            current.startActivityForResult(consent, VPN_REQUEST_CODE);
        }
        return false;
    }

    /** Waits until the service reports Stopped, at most timeoutMs. */
    public void waitForStop(long timeoutMs) {
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        while (this.status.getValue() != ServiceStatus.Stopped && System.nanoTime() < deadline) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public static boolean isCurrentRestart(V2rayBoxPlugin plugin, long restartId) {
        return restartId == plugin.restartCounter.get();
    }

    public static boolean isRunning(V2rayBoxPlugin plugin) {
        return plugin.status.getValue() == ServiceStatus.Started;
    }

    /** Whether the service still runs in some state and must be stopped first. */
    public static boolean isServiceActive(V2rayBoxPlugin plugin) {
        ServiceStatus current = plugin.status.getValue();
        return current != null && current != ServiceStatus.Stopped;
    }

    public static void logStopRequest(V2rayBoxPlugin plugin, String reason) {
        plugin.log("stop requested: " + reason);
    }

    /** An alert from the service (binder onEvent) goes to the alert stream. */
    public void onServiceEvent(ServiceEvent event, String message) {
        this.alertHandler.invoke(new StatusEvent(event, message));
    }

    // ---- log lines of the plugin itself

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void logMessage(String message) {
        log(message);
    }

    public void logStatus(String message) {
        log(message);
    }

    public void postStatus(String message) {
        log(message);
    }

    public static void logEvent(V2rayBoxPlugin plugin, String message) {
        plugin.log(message);
    }

    // ---- core info

    public static String formatXrayVersion(V2rayBoxPlugin plugin, String raw) {
        return shortVersion(raw);
    }

    public static String formatSingboxVersion(V2rayBoxPlugin plugin, String raw) {
        return shortVersion(raw);
    }

    // The first x.y or x.y.z in the text ("sing-box version 1.11.4 ..." -> "1.11.4"), else the text.
    private static String shortVersion(String raw) {
        Matcher matcher = VERSION.matcher(raw);
        return matcher.find() ? matcher.group() : raw.trim();
    }

    // ---- ping

    public boolean isCurrent(long token) {
        return token == this.pingCounter.get();
    }

    /** Delay of one link through a core started for it; -1 when it fails. */
    public static long ping(V2rayBoxPlugin plugin, String link, int timeoutMs, long sessionId) throws IOException {
        Map<String, Object> options = parseOutbound(link);
        if (options == null) {
            throw new IOException("unsupported link");
        }
        int port = getSocksPort();
        SocksAccount credentials = VlessConfigEditor.newRandomAccount();
        String config = buildConfig(options, port, credentials);
        String url = AppSettings.getPreferences().getString("flutter.ping_test_url", DEFAULT_PING_URL);
        return normalizeDelay(plugin.measureDelay(config, url, timeoutMs, sessionId, buildCheckConfig(port, credentials)));
    }

    /**
     * Pings every link in parallel and returns link -> delay (-1 on failure). Each result is also
     * posted to the ping stream while this run is the current one.
     */
    public static Map<String, Long> pingAll(V2rayBoxPlugin plugin, List<?> links, int timeoutMs, long sessionId)
            throws InterruptedException {
        ConcurrentHashMap<String, Long> results = new ConcurrentHashMap<>();
        List<PingEntry> entries = new ArrayList<>();
        for (Object item : links) {
            String link = (String) item;
            Map<String, Object> options = null;
            try {
                options = parseOutbound(link);
            } catch (RuntimeException e) {
                Log.w(TAG, "cannot parse link for ping: " + e.getMessage());
            }
            if (options == null) {
                results.put(link, -1L);
                plugin.mainHandler.post(new LatencyReporter(plugin, sessionId, link, 4));
            } else {
                entries.add(new PingEntry(link, options));
            }
        }
        CountDownLatch done = new CountDownLatch(entries.size());
        for (PingEntry entry : entries) {
            try {
                plugin.pingExecutor.execute(new PingTask(plugin, sessionId, results, entry, timeoutMs, plugin.mainHandler, done));
            } catch (RejectedExecutionException e) {
                results.put(entry.link, -1L);
                plugin.mainHandler.post(new LatencyReporter(plugin, sessionId, entry, 0));
                done.countDown();
            }
        }
        // Eight run at a time, each bounded by measureDelay.
        long rounds = (entries.size() + 7) / 8;
        if (!done.await(rounds * (timeoutMs + 6000L), TimeUnit.MILLISECONDS)) {
            for (PingEntry entry : entries) {
                if (results.putIfAbsent(entry.link, -1L) == null) {
                    plugin.mainHandler.post(new LatencyReporter(plugin, sessionId, entry, 1));
                }
            }
        }
        return new HashMap<>(results);
    }

    /** The xray outbound of a share link, as the config writer parses it: the library first. */
    private static Map<String, Object> parseOutbound(String link) {
        Map<String, Object> outbound = NativeLibLoader.parseLink(link);
        return outbound != null ? outbound : ConfigBuilder.parse(link);
    }

    /**
     * Runs the measurement (DelayMeasureTask) and waits for it, giving up when the timeout has long
     * passed or a newer ping run has begun. Returns the raw delay, -1 when none.
     */
    public long measureDelay(String config, String url, int timeoutMs, long token, String checkConfig) {
        Future<?> future = this.workExecutor.submit(new DelayMeasureTask(this, checkConfig, config, timeoutMs, url));
        long deadline = System.nanoTime() + (timeoutMs + 5000L) * 1_000_000L;
        while (true) {
            try {
                return (Long) future.get(100, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if (!isCurrent(token) || System.nanoTime() > deadline) {
                    future.cancel(true);
                    return -1L;
                }
            } catch (ExecutionException e) {
                return -1L;
            } catch (InterruptedException e) {
                future.cancel(true);
                Thread.currentThread().interrupt();
                return -1L;
            }
        }
    }

    public static long normalizeDelay(long raw) {
        return raw < 0 ? -1L : raw;
    }

    /** A free port on the loopback interface. */
    public static int getSocksPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** xray config: a SOCKS5 inbound on 127.0.0.1:port with the account, and the link's outbound. */
    public static String buildConfig(Map<String, Object> options, int port, SocksAccount credentials) {
        JsonObject account = new JsonObject();
        account.addProperty("user", credentials.user);
        account.addProperty("pass", credentials.password);
        JsonArray accounts = new JsonArray();
        accounts.add(account);
        JsonObject settings = new JsonObject();
        settings.addProperty("auth", "password");
        settings.add("accounts", accounts);
        settings.addProperty("udp", true);
        JsonObject inbound = new JsonObject();
        inbound.addProperty("tag", "socks-in");
        inbound.addProperty("listen", "127.0.0.1");
        inbound.addProperty("port", port);
        inbound.addProperty("protocol", "socks");
        inbound.add("settings", settings);
        JsonArray inbounds = new JsonArray();
        inbounds.add(inbound);
        JsonElement outbound = codec.toJsonTree(options);
        if (outbound.isJsonObject() && !outbound.getAsJsonObject().has("tag")) {
            outbound.getAsJsonObject().addProperty("tag", "proxy");
        }
        JsonArray outbounds = new JsonArray();
        outbounds.add(outbound);
        JsonObject log = new JsonObject();
        log.addProperty("loglevel", "warning");
        JsonObject config = new JsonObject();
        config.add("log", log);
        config.add("inbounds", inbounds);
        config.add("outbounds", outbounds);
        return codec.toJson(config);
    }

    /** The outbound a check goes out through: SOCKS5 to that inbound, with the same account. */
    public static String buildCheckConfig(int port, SocksAccount credentials) {
        JsonObject user = new JsonObject();
        user.addProperty("user", credentials.user);
        user.addProperty("pass", credentials.password);
        JsonArray users = new JsonArray();
        users.add(user);
        JsonObject server = new JsonObject();
        server.addProperty("address", "127.0.0.1");
        server.addProperty("port", port);
        server.add("users", users);
        JsonArray servers = new JsonArray();
        servers.add(server);
        JsonObject settings = new JsonObject();
        settings.add("servers", servers);
        JsonObject outbound = new JsonObject();
        outbound.addProperty("protocol", "socks");
        outbound.add("settings", settings);
        return codec.toJson(outbound);
    }

    // ---- sing-box clash API

    /**
     * Sends method path with a JSON body to the clash API of the running sing-box (address and
     * secret from experimental.clash_api of its config). True on a 2xx answer.
     */
    public static Boolean request(V2rayBoxPlugin plugin, String path, String method, String body) {
        try {
            JsonObject config = JsonParser.parseString(new String(java.nio.file.Files.readAllBytes(
                    new File(AppSettings.getConfigPath()).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject experimental = config.getAsJsonObject("experimental");
            JsonObject clashApi = experimental != null ? experimental.getAsJsonObject("clash_api") : null;
            if (clashApi == null || !clashApi.has("external_controller")) {
                Log.w(TAG, "sing-box config has no clash API");
                return Boolean.FALSE;
            }
            String address = clashApi.get("external_controller").getAsString();
            String secret = clashApi.has("secret") ? clashApi.get("secret").getAsString() : "";
            int colon = address.lastIndexOf(':');
            String host = address.substring(0, colon);
            if (host.isEmpty() || host.equals("0.0.0.0")) {
                host = "127.0.0.1";
            }
            int port = Integer.parseInt(address.substring(colon + 1));
            byte[] content = body.getBytes(StandardCharsets.UTF_8);
            StringBuilder head = new StringBuilder()
                    .append(method).append(' ').append(path).append(" HTTP/1.1\r\n")
                    .append("Host: ").append(address).append("\r\n")
                    .append("Content-Type: application/json\r\n")
                    .append("Content-Length: ").append(content.length).append("\r\n")
                    .append("Connection: close\r\n");
            if (!secret.isEmpty()) {
                head.append("Authorization: Bearer ").append(secret).append("\r\n");
            }
            head.append("\r\n");
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), 3000);
                socket.setSoTimeout(5000);
                OutputStream out = socket.getOutputStream();
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                out.write(content);
                out.flush();
                String statusLine = readLine(socket.getInputStream());
                String[] parts = statusLine.split(" ");
                boolean ok = parts.length > 1 && parts[1].startsWith("2");
                if (!ok) {
                    Log.w(TAG, "clash API " + method + " " + path + ": " + statusLine);
                }
                return ok;
            }
        } catch (Exception e) {
            Log.w(TAG, "clash API " + method + " " + path + " failed: " + e.getMessage());
            return Boolean.FALSE;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
