/*
 * Runs one VPN or proxy session from start to stop for the service it is given. start() on the
 * main thread moves the status to Starting, shows the notification, registers the receiver and
 * launches a coroutine on the IO dispatcher. The static start then reads the config path and
 * engine into configPath and singbox, calls prepare to load libraries and the config, calls
 * connect to build the tunnel and run xray, and stores the resulting Session. A failure becomes a
 * ServiceEvent for shutdown(event, message), which stops the cores through execute and ends the
 * service on the main thread. stop() and shutdown(boolean, boolean) share startJob, status,
 * session and receiverRegistered with that path, so both can run while a start is still in
 * progress.
 */
package app.vpn;

import android.app.Service;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.channel.AppSettings;
import app.core.CoreWorkDir;
import app.core.SingboxProcessState;
import app.core.VlessConfigEditor;
import app.model.ServiceEvent;
import app.model.ServiceStatus;
import app.model.SocksAccount;
import app.session.Session;
import app.vpn.bridge.BridgeUtils;
import app.xray.NativeLibLoader;
import app.xray.XrayCore;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.DelayKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.InterruptibleKt;
import kotlinx.coroutines.Job;

/**
 * Runs the chosen core for a VPN or proxy service (the service is its platform: VPNService builds
 * the TUN interface, ProxyService has none) and reports status, logs and alerts to the service's
 * clients through binder. The suspending steps are written as the state machines their
 * continuations (VpnStartContinuation, PrepareContinuation, VpnConnectContinuation,
 * ShutdownContinuation, ResumableCall) re-enter.
 */
public final class VpnController extends BoxService implements PendingOperation {
    /**
     * Clients bound to the service receive this binder, and writeLog pushes log lines through its
     * launch method.
     */
    public final ServiceStub binder = new ServiceStub(status);
    public final ServiceReceiver receiver = new ServiceReceiver(0, this);
    /**
     * Guards unregisterReceiver so a second shutdown does not unregister a receiver that is no
     * longer registered, which Android rejects with an exception.
     */
    public boolean receiverRegistered;
    public final String logTag = "V2Ray/BoxService";
    public final ServiceNotification notification;
    public final XrayCore xrayCore = new XrayCore();
    /**
     * The coroutine launched by start(); stop() cancels it so a start still inside prepare or
     * connect ends early.
     */
    public volatile Job startJob;
    /**
     * Only set after connect returns; closeSession reads and clears it before closing, so a later
     * call finds null.
     */
    public volatile Session session;
    // The config this start runs and its core, set by the static start before prepare.
    public volatile String configPath;
    /**
     * True when the AppSettings engine equals "singbox"; connect reads this field, not an
     * argument.
     */
    public volatile boolean singbox;

    public VpnController(Service service, VpnCallback platform) {
        super(service, platform);
        this.notification = new ServiceNotification(service);
    }

    /** A start that fails for a known reason, reported to the clients as that alert. */
    public static final class StartFailure extends RuntimeException {
        public final ServiceEvent event;

        public StartFailure(ServiceEvent event, String message) {
            super(message);
            this.event = event;
        }
    }

    /** Called on the main thread by onStartCommand; does nothing while a start or run is under way. */
    public final void start() {
        // Any status other than Stopped (Starting, Started, Stopping) returns here, so repeated
        // start commands never launch a second coroutine.
        ServiceStatus current = status.getValue();
        if (current != ServiceStatus.Stopped) {
            return;
        }
        // AppSettings gets the application context if it has none yet, before the coroutine calls
        // getConfigPath and getEngine.
        if (AppSettings.context == null) {
            AppSettings.attach(service.getApplicationContext());
        }
        // Starting is set before the launch so that a second start() call arriving meanwhile
        // returns at the check above.
        status.setValue(ServiceStatus.Starting);
        logger.reset();
        notification.show();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.v2ray_box.SERVICE_CLOSE");
        filter.addAction("com.example.v2ray_box.SERVICE_RELOAD");
        filter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these close, reload and idle-mode
        // broadcasts.
        BridgeUtils.registerReceiverCompat(service, receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        receiverRegistered = true;
        CoreWorkDir.removeLegacyExternalFiles(service);
        // launch returns at once; the start sequence runs on IO and leaves the main thread free.
        startJob = BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT,
                new ServiceCoroutine(this, null, 0));
    }

    /** A normal stop (Stop action, plugin stop, onDestroy): no alert. Safe to call again. */
    @Override
    public final void stop() {
        // Cancelling first makes a start still running throw CancellationException, whose handler
        // stops any cores it had begun.
        Job job = startJob;
        if (job != null) {
            job.cancel(null);
        }
        ServiceStatus current = status.getValue();
        // Stopping is set only from Starting or Started; a controller already Stopped or Stopping
        // keeps its status.
        if (current == ServiceStatus.Starting || current == ServiceStatus.Started) {
            status.setValue(ServiceStatus.Stopping);
        }
        // stopService true tears the service down here, and wait false leaves the core stops to
        // background threads.
        shutdown(true, false);
    }

    /**
     * Stops the cores and closes the TUN interface; wait stops them on this thread, else in the
     * background. With stopService it also ends the service: receiver, interface, notification
     * and log closed, status Stopped, stopSelf.
     */
    @Override
    public final void shutdown(boolean stopService, boolean wait) {
        // With stopService false only the cores and the session are released; the receiver,
        // interface and notification stay.
        stopCores(wait);
        if (!stopService) {
            return;
        }
        if (receiverRegistered) {
            service.unregisterReceiver(receiver);
            receiverRegistered = false;
        }
        // For VPNService this unregisters the underlying-network callback.
        platform.close();
        notification.close();
        logger.close();
        // Avoids posting Stopped again when the status is already Stopped.
        if (status.getValue() != ServiceStatus.Stopped) {
            status.setValue(ServiceStatus.Stopped);
        }
        service.stopSelf();
    }

    /**
     * With wait, xray and then sing-box stop on the calling thread; otherwise each stops on its
     * own non-daemon thread, and the session is closed right away, possibly before the cores
     * finish.
     */
    private void stopCores(boolean wait) {
        if (wait) {
            new ServiceTask(0, xrayCore).invoke();
            new ProcessStopTask().run();
        } else {
            ThreadsKt.thread(true, false, null, "xray-stop", -1, new ServiceTask(0, xrayCore));
            new Thread(new ProcessStopTask(), "singbox-stop").start();
        }
        closeSession();
    }

    private void closeSession() {
        // The noted SOCKS account is cleared together with the session.
        VlessConfigEditor.currentAccount = null;
        Session current = session;
        session = null;
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
                // A close failure is only logged, so the rest of the shutdown still runs.
                Log.w(logTag, "Error closing the tunnel", e);
            }
        }
    }

    /** Sends a line to the clients' logs when forward is set. */
    @Override
    public final void writeLog(String line, boolean forward) {
        // With forward false the line is dropped here.
        if (forward) {
            binder.launch(new CallbackAdapter(0, line));
        }
    }

    /**
     * The start: logs "Starting..." (and clears the clients' logs), takes the written config,
     * starts the core (prepare), brings the tunnel up (connect), then reports Started and
     * "Connected". A failure ends in shutdown with its alert.
     */
    public static Object start(VpnController controller, Continuation cont) {
        VpnStartContinuation c;
        // A set high bit in state marks a resume of this same frame; it is cleared and the switch
        // re-enters at the saved step, otherwise a fresh frame keeps the controller and the
        // caller's continuation.
        if (cont instanceof VpnStartContinuation && (((VpnStartContinuation) cont).state & Integer.MIN_VALUE) != 0) {
            c = (VpnStartContinuation) cont;
            c.state -= Integer.MIN_VALUE;
        } else {
            c = new VpnStartContinuation(controller, cont);
        }
        Object result = c.result;
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        controller = c.controller;
        ServiceEvent event;
        String message;
        try {
            // Each case falls through to the next when its call did not suspend; a call that
            // suspends returns and later resumes at the saved state.
            switch (c.state) {
                case 0:
                    ResultKt.throwOnFailure(result);
                    c.state = 1;
                    result = BuildersKt.withContext(Dispatchers.getMain(), new VpnStartLambda(controller, null, 1), c);
                    if (result == suspended) {
                        return suspended;
                    }
                case 1:
                    ResultKt.throwOnFailure(result);
                    c.configPath = AppSettings.getConfigPath();
                    // A null or blank path, for example "  " which trims to "", ends the start
                    // with the EmptyConfiguration alert.
                    if (c.configPath == null || c.configPath.trim().isEmpty()) {
                        throw new StartFailure(ServiceEvent.EmptyConfiguration, "no config written");
                    }
                    // Both fields must be set before prepare and connect, because connect reads
                    // controller.configPath and controller.singbox.
                    controller.configPath = c.configPath;
                    controller.singbox = "singbox".equals(AppSettings.getEngine());
                    // Set before prepare so that a cancellation during prepare or connect stops
                    // whatever cores may have been started.
                    c.started = true;
                    c.state = 2;
                    result = controller.prepare(controller.singbox, c.configPath, c);
                    if (result == suspended) {
                        return suspended;
                    }
                case 2:
                    ResultKt.throwOnFailure(result);
                    c.state = 3;
                    // VPN mode follows the service type: VPNService extends
                    // android.net.VpnService, so it gets a TUN interface, and any other service
                    // does not.
                    result = controller.connect(controller.service instanceof android.net.VpnService, null, c);
                    if (result == suspended) {
                        return suspended;
                    }
                case 3:
                    ResultKt.throwOnFailure(result);
                    c.session = (Session) result;
                    controller.session = c.session;
                    // postValue because this step may run on an IO thread.
                    controller.status.postValue(ServiceStatus.Started);
                    c.state = 4;
                    result = BuildersKt.withContext(Dispatchers.getMain(), new VpnStartLambda(controller, null, 2), c);
                    if (result == suspended) {
                        return suspended;
                    }
                case 4:
                    ResultKt.throwOnFailure(result);
                    c.finished = true;
                    return Unit.INSTANCE;
                // Reached only when shutdown(event, message) suspended after a failure; the start
                // then completes normally.
                case 5:
                    ResultKt.throwOnFailure(result);
                    return Unit.INSTANCE;
                default:
                    throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
            }
        } catch (java.util.concurrent.CancellationException e) {
            // A stop cancelled this start; cores it was starting are stopped here too.
            if (c.started) {
                controller.stopCores(false);
            }
            // Rethrown so the coroutine ends as cancelled, without an alert.
            throw e;
        } catch (StartFailure e) {
            event = e.event;
            message = e.getMessage();
        } catch (RuntimeException e) {
            event = ServiceEvent.StartCommand;
            message = e.getMessage();
        }
        Log.w(controller.logTag, "start failed: " + event + " " + message);
        // State 5 is stored before calling shutdown so a resume lands in case 5.
        c.state = 5;
        result = controller.shutdown(event, message, c);
        return result == suspended ? suspended : Unit.INSTANCE;
    }

    /**
     * Loads the xray library, checks the config, notes the account of its local SOCKS inbound and,
     * for sing-box, starts its process and gives it a moment to fail on a bad config.
     */
    public final Object prepare(boolean singboxCore, String path, Continuation cont) {
        PrepareContinuation c;
        if (cont instanceof PrepareContinuation && (((PrepareContinuation) cont).label & Integer.MIN_VALUE) != 0) {
            c = (PrepareContinuation) cont;
            c.label -= Integer.MIN_VALUE;
        } else {
            c = new PrepareContinuation(this, cont);
        }
        Object result = c.result;
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (c.label) {
            case 0:
                ResultKt.throwOnFailure(result);
                // The library is loaded and its working dir set to the core dir for both engines;
                // a missing library throws IllegalStateException, which start reports as
                // StartCommand.
                NativeLibLoader.load(service, CoreWorkDir.getCoreDir(service).getPath());
                // readConfig throws StartFailure when the file is unreadable or is not a JSON
                // object.
                JsonObject config = readConfig(new File(path));
                // The xray format keys the port as "port", sing-box as "listen_port".
                VlessConfigEditor.currentAccount = localAccount(config, singboxCore);
                // For xray nothing runs yet; connect starts the core.
                if (!singboxCore) {
                    return Unit.INSTANCE;
                }
                // The listener is in place before the process starts, so its earliest output
                // reaches it.
                SingboxProcessState.logListener = new StatusListener(this, 0);
                try {
                    SingboxProcessState.start(service, path);
                } catch (IOException e) {
                    throw new StartFailure(ServiceEvent.StartCommand, "sing-box: " + e.getMessage());
                }
                c.label = 1;
                // After 300 ms the process must still be running; a resume lands in case 1 and
                // falls through to the same check.
                if (DelayKt.delay(300L, c) == suspended) {
                    return suspended;
                }
                break;
            case 1:
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        if (!SingboxProcessState.isRunning()) {
            throw new StartFailure(ServiceEvent.StartCommand, "sing-box exited at start");
        }
        return Unit.INSTANCE;
    }

    /**
     * Waits (up to 5 s) for sing-box's SOCKS inbound to accept, establishes the TUN interface in VPN
     * mode, then runs xray: on the config itself, or for sing-box in VPN mode on the TUN bridge
     * config pointed at sing-box's local VLESS inbound. Returns the Session.
     */
    public final Object connect(boolean vpn, Object unused, Continuation cont) {
        VpnConnectContinuation c;
        if (cont instanceof VpnConnectContinuation && (((VpnConnectContinuation) cont).label & Integer.MIN_VALUE) != 0) {
            c = (VpnConnectContinuation) cont;
            c.label -= Integer.MIN_VALUE;
        } else {
            c = new VpnConnectContinuation(this, cont);
        }
        Object result = c.result;
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (c.label) {
            case 0:
                ResultKt.throwOnFailure(result);
                // vpn and attempts live in the frame because the wait below can suspend; attempts
                // resets only on the first entry.
                c.vpn = vpn;
                c.attempts = 0;
                break;
            case 1:
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        // On a resume the argument is not the original value, so vpn is taken back from the frame.
        vpn = c.vpn;
        String path = configPath;
        // Only sing-box has an inbound to wait for; the config is read again on every entry,
        // including each resume.
        InetSocketAddress inbound = singbox ? socksInbound(readConfig(new File(path))) : null;
        // Each failed check first requires the process to still run, then counts: attempts 1 to 50
        // sleep 100 ms (5 s in total) and the 51st throws, while each accepts call can wait up to
        // 200 ms more.
        while (inbound != null && !accepts(inbound)) {
            if (!SingboxProcessState.isRunning()) {
                throw new StartFailure(ServiceEvent.StartCommand, "sing-box exited at start");
            }
            if (++c.attempts > 50) {
                throw new StartFailure(ServiceEvent.StartCommand, "sing-box inbound " + inbound + " not reachable");
            }
            c.label = 1;
            if (DelayKt.delay(100L, c) == suspended) {
                return suspended;
            }
        }
        ParcelFileDescriptor tun = null;
        if (vpn) {
            // The reason gains a RuntimeException's message; an interrupt leaves only the base
            // text.
            String reason = "VPN interface not established";
            try {
                tun = platform.establish();
            } catch (InterruptedException e) {
                // The interrupt flag is restored; tun stays null and is reported below.
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                reason = reason + ": " + e.getMessage();
            }
            if (tun == null) {
                // Builder.establish returns null when the app lacks VPN consent, hence the
                // RequestVPNPermission alert.
                throw new StartFailure(ServiceEvent.RequestVPNPermission, reason);
            }
        }
        try {
            if (!singbox) {
                // In proxy mode the fd is -1, and XrayCore then sets no tun fd.
                xrayCore.start(path, tun != null ? tun.getFd() : -1);
            } else if (vpn) {
                File bridge = new File(CoreWorkDir.getCoreDir(service), "active_config.json");
                String bridgeConfig = new String(Files.readAllBytes(bridge.toPath()), StandardCharsets.UTF_8);
                Files.write(bridge.toPath(), VlessConfigEditor.applyVlessOverride(bridgeConfig, VlessConfigEditor.currentTarget)
                        .getBytes(StandardCharsets.UTF_8));
                xrayCore.start(bridge.getAbsolutePath(), tun.getFd());
            }
        } catch (IOException | RuntimeException e) {
            // No Session owns the interface yet, so it is closed here before the failure is
            // rethrown.
            closeQuietly(tun);
            throw new StartFailure(ServiceEvent.StartCommand, e.getMessage());
        }
        // The session holds the TUN descriptor, which is null in proxy mode.
        return new Session(tun, path, singbox);
    }

    /** Stops the cores off the caller's thread (xray) and then sing-box, and closes the tunnel. */
    @Override
    public final Object execute(Continuation cont) {
        ResumableCall c;
        if (cont instanceof ResumableCall && (((ResumableCall) cont).label & Integer.MIN_VALUE) != 0) {
            c = (ResumableCall) cont;
            c.label -= Integer.MIN_VALUE;
        } else {
            c = new ResumableCall(this, cont);
        }
        Object result = c.result;
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (c.label) {
            case 0:
                ResultKt.throwOnFailure(result);
                c.label = 1;
                // xray stops on the IO dispatcher; if that suspends, the resume lands in case 1.
                if (InterruptibleKt.runInterruptible(Dispatchers.getIO(), new ServiceTask(0, xrayCore), c) == suspended) {
                    return suspended;
                }
                break;
            case 1:
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        // sing-box stops only after xray has stopped, and the session is closed last.
        new ProcessStopTask().run();
        closeSession();
        return Unit.INSTANCE;
    }

    /** Stop with an alert: stops the cores, then StopVpnLambda ends the service on the main thread. */
    public final Object shutdown(ServiceEvent event, String message, Continuation cont) {
        ShutdownContinuation c;
        if (cont instanceof ShutdownContinuation && (((ShutdownContinuation) cont).label & Integer.MIN_VALUE) != 0) {
            c = (ShutdownContinuation) cont;
            c.label -= Integer.MIN_VALUE;
        } else {
            c = new ShutdownContinuation(this, cont);
        }
        Object result = c.result;
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (c.label) {
            case 0:
                ResultKt.throwOnFailure(result);
                // Event and message are kept in the frame because execute may suspend before they
                // are used.
                c.event = event;
                c.message = message;
                c.label = 1;
                // When execute completes after suspending, this frame resumes at label 1.
                if (execute(c) == suspended) {
                    return suspended;
                }
                break;
            case 1:
                ResultKt.throwOnFailure(result);
                break;
            case 2:
                ResultKt.throwOnFailure(result);
                return Unit.INSTANCE;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        c.label = 2;
        // Label 2 is stored first, so a resume after the main-thread step simply returns.
        Object stopped = BuildersKt.withContext(Dispatchers.getMain(), new StopVpnLambda(this, c.event, c.message, null), c);
        return stopped == suspended ? suspended : Unit.INSTANCE;
    }

    /**
     * A read error gives the EmptyConfiguration alert; a parse error or a non-object root
     * (getAsJsonObject throws) gives StartCommand.
     */
    private static JsonObject readConfig(File file) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new StartFailure(ServiceEvent.EmptyConfiguration, "config not readable: " + file);
        } catch (RuntimeException e) {
            throw new StartFailure(ServiceEvent.StartCommand, "config is not a JSON object: " + file);
        }
    }

    /** The account of the config's SOCKS inbound on 127.0.0.1:10808, or null. */
    private static SocksAccount localAccount(JsonObject config, boolean singboxCore) {
        // Returns at the first local SOCKS inbound even when it has no accounts, so later inbounds
        // are never checked.
        JsonArray inbounds = config.getAsJsonArray("inbounds");
        if (inbounds == null) {
            return null;
        }
        for (JsonElement element : inbounds) {
            JsonObject inbound = element.getAsJsonObject();
            if (!VlessConfigEditor.isLocalSocksInbound(inbound, singboxCore ? "listen_port" : "port")) {
                continue;
            }
            JsonArray accounts = singboxCore ? inbound.getAsJsonArray("users")
                    : inbound.has("settings") ? inbound.getAsJsonObject("settings").getAsJsonArray("accounts") : null;
            if (accounts == null || accounts.isEmpty()) {
                return null;
            }
            // Only the first account is used; for example xray settings
            // {"accounts":[{"user":"a","pass":"b"}]} give SocksAccount("a", "b"), while sing-box
            // reads "username" and "password" from "users".
            JsonObject account = accounts.get(0).getAsJsonObject();
            return singboxCore
                    ? new SocksAccount(account.get("username").getAsString(), account.get("password").getAsString())
                    : new SocksAccount(account.get("user").getAsString(), account.get("pass").getAsString());
        }
        return null;
    }

    /** The first socks or mixed inbound of a sing-box config, or null. */
    private static InetSocketAddress socksInbound(JsonObject config) {
        JsonArray inbounds = config.getAsJsonArray("inbounds");
        if (inbounds == null) {
            return null;
        }
        for (JsonElement element : inbounds) {
            JsonObject inbound = element.getAsJsonObject();
            // A missing type becomes "", so that inbound is skipped, as is a socks or mixed
            // inbound without listen_port.
            String type = inbound.has("type") ? inbound.get("type").getAsString() : "";
            if ((type.equals("socks") || type.equals("mixed")) && inbound.has("listen_port")) {
                String listen = inbound.has("listen") ? inbound.get("listen").getAsString() : "127.0.0.1";
                return new InetSocketAddress(listen, inbound.get("listen_port").getAsInt());
            }
        }
        return null;
    }

    /**
     * A refused connection or the 200 ms timeout both count as not yet accepting; the socket is
     * closed either way.
     */
    private static boolean accepts(InetSocketAddress address) {
        try (Socket socket = new Socket()) {
            socket.connect(address, 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Null is a no-op, and close errors are ignored so the original failure is the one reported.
     */
    private static void closeQuietly(ParcelFileDescriptor tun) {
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException ignored) {
            }
        }
    }
}
