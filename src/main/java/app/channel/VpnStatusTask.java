/*
 * Coroutine body for four VPN-related channel calls, selected by the variant: report the core
 * engine and version, ask for VPN consent, check whether consent is held, and stop the running
 * service. It reads the plugin's activity and the static appContext, and settings such as core,
 * engine and service mode from AppSettings. As in the other tasks, invoke runs a fresh copy built
 * by create synchronously. Many failures are swallowed, so some paths send no reply.
 */
package app.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import com.example.v2ray_box.bg.ProxyService;
import com.example.v2ray_box.bg.VPNService;

import java.util.Map;

import app.core.CoreWorkDir;
import app.core.SingboxProcessState;
import app.vpn.bridge.BridgeUtils;
import app.xray.NativeLibLoader;
import app.xray.XrayResponse;
import libXray.LibXray;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

public final class VpnStatusTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result callback;
    public final V2rayBoxPlugin plugin;
    // selects which channel call this task runs
    public final int variant;

    /**
     * Arity 2 matches Function2.
     */
    public VpnStatusTask(MethodChannel.Result callback, V2rayBoxPlugin plugin, Continuation continuation, int variant) {
        super(2, continuation);
        this.variant = variant;
        this.callback = callback;
        this.plugin = plugin;
    }

    /**
     * Each case creates a copy bound to the continuation and runs its body at once.
     */
    @Override
    public final Object invoke(Object scope, Object continuation) {
        switch (this.variant) {
            case 0: {
                VpnStatusTask task = (VpnStatusTask) create(scope, (Continuation) continuation);
                task.invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
            case 1: {
                VpnStatusTask task = (VpnStatusTask) create(scope, (Continuation) continuation);
                task.invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
            case 2: {
                VpnStatusTask task = (VpnStatusTask) create(scope, (Continuation) continuation);
                task.invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
            default: {
                VpnStatusTask task = (VpnStatusTask) create(scope, (Continuation) continuation);
                task.invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Any variant above 2 is normalised to 3.
     */
    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        switch (this.variant) {
            case 0:
                return new VpnStatusTask(this.callback, this.plugin, continuation, 0);
            case 1:
                return new VpnStatusTask(this.callback, this.plugin, continuation, 1);
            case 2:
                return new VpnStatusTask(this.callback, this.plugin, continuation, 2);
            default:
                return new VpnStatusTask(this.callback, this.plugin, continuation, 3);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int i = this.variant;
        Unit unit = Unit.INSTANCE;
        V2rayBoxPlugin v2rayBoxPlugin = this.plugin;
        MethodChannel.Result methodResult = this.callback;
        switch (i) {
            case 0:
                BridgeUtils.throwIfFailure(result);
                try {
                    // Starts a mutable map with core and active_runtime_engine; the branches below
                    // add engine and version keys.
                    Pair[] pairs = new Pair[2];
                    String core = AppSettings.getCore();
                    pairs[0] = new Pair("core", core);
                    pairs[1] = new Pair("active_runtime_engine", AppSettings.getEngine());
                    Map info = MapsKt.mutableMapOf(pairs);
                    if (core.equals("singbox")) {
                        info.put("engine", "sing-box");
                        // version_source is set before the version read, so it is present even
                        // when reading fails.
                        info.put("version_source", "libsingbox.so");
                        try {
                            Context context = V2rayBoxPlugin.appContext;
                            if (context != null) {
                                String versionRaw = SingboxProcessState.readVersion(context);
                                // An empty version string leaves out both the version_raw and
                                // version keys.
                                if (versionRaw.length() > 0) {
                                    info.put("version_raw", versionRaw);
                                    info.put("version", V2rayBoxPlugin.formatSingboxVersion(v2rayBoxPlugin, versionRaw));
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    } else {
                        info.put("engine", "xray-core");
                        try {
                            Context context = V2rayBoxPlugin.appContext;
                            // The native library is loaded only when a context exists, but LibXray
                            // is queried either way.
                            if (context != null) {
                                String absolutePath = CoreWorkDir.getCoreDir(context).getAbsolutePath();
                                NativeLibLoader.load(context, absolutePath);
                            }
                            String xrayVersion = LibXray.xrayVersion();
                            XrayResponse response = BridgeUtils.parseBase64Response(xrayVersion);
                            // A response that is not successful gives "", so no version keys are
                            // added.
                            String versionRaw = StringsKt.trim(response.success ? response.value() : "").toString();
                            if (versionRaw.length() > 0) {
                                info.put("version_raw", versionRaw);
                                info.put("version", V2rayBoxPlugin.formatXrayVersion(v2rayBoxPlugin, versionRaw));
                            }
                            // Unlike the sing-box branch, this key is added only if nothing above
                            // threw.
                            info.put("version_source", "libxray.aar");
                        } catch (Exception ignored) {
                        }
                    }
                    // Version lookup errors are swallowed inside each branch, so the map still
                    // carries at least core, active_runtime_engine and engine.
                    methodResult.success(info);
                } catch (Throwable ignored) {
                }
                return unit;
            case 1:
                BridgeUtils.throwIfFailure(result);
                try {
                    Activity activity = v2rayBoxPlugin.activity;
                    // Without an activity no consent dialog can be shown, so methodResult.error
                    // receives the no_activity code.
                    if (activity == null) {
                        methodResult.error("no_activity", "Activity not available", null);
                    } else {
                        // prepare returns an Intent while the user's consent is still needed and
                        // null once it has been granted.
                        Intent prepareIntent = VpnService.prepare(activity);
                        if (prepareIntent != null) {
                            // Shows the consent screen and replies false at once; the user's
                            // choice is not reported through this reply.
                            activity.startActivityForResult(prepareIntent, V2rayBoxPlugin.VPN_REQUEST_CODE);
                            methodResult.success(Boolean.FALSE);
                        } else {
                            methodResult.success(Boolean.TRUE);
                        }
                    }
                } catch (Throwable ignored) {
                }
                return unit;
            case 2:
                BridgeUtils.throwIfFailure(result);
                try {
                    Activity activity = v2rayBoxPlugin.activity;
                    if (activity == null) {
                        // With no activity this check replies false, whereas the consent request
                        // replies with an error.
                        methodResult.success(Boolean.FALSE);
                    } else {
                        // Replies true only when prepare returns null.
                        methodResult.success(Boolean.valueOf(VpnService.prepare(activity) == null));
                    }
                } catch (Throwable ignored) {
                }
                return unit;
            default:
                BridgeUtils.throwIfFailure(result);
                try {
                    // Logs the stop request as an event and as a status line before acting.
                    V2rayBoxPlugin.logEvent(v2rayBoxPlugin, "stop requested");
                    v2rayBoxPlugin.logStatus("vpn stop requested");
                    try {
                        Context context = V2rayBoxPlugin.appContext;
                        if (context == null) {
                            // A null context skips the stop and the broadcast, but the call still
                            // replies true.
                            Log.w("V2rayBoxPlugin", "application context is null while stopping service");
                        } else {
                            try {
                                // Stops VPNService when the service mode is "vpn" and ProxyService
                                // otherwise; a stop failure is ignored so that the close broadcast
                                // is still sent.
                                context.stopService(new Intent(context, AppSettings.getServiceMode().equals("vpn") ? VPNService.class : ProxyService.class));
                            } catch (Throwable ignored) {
                            }
                            try {
                                // setPackage limits the close broadcast to this app's own
                                // receivers.
                                context.sendBroadcast(new Intent("com.example.v2ray_box.SERVICE_CLOSE").setPackage(context.getPackageName()));
                            } catch (Throwable e) {
                                // If the broadcast throws, invokeSuspend returns without
                                // calling methodResult.success.
                                return unit;
                            }
                        }
                        // The running check only logs a warning, and the reply is true either way.
                        if (!V2rayBoxPlugin.isRunning(v2rayBoxPlugin)) {
                            Log.w("V2rayBoxPlugin", "service is not running");
                        }
                        methodResult.success(Boolean.TRUE);
                    } catch (Throwable ignored) {
                    }
                } catch (Throwable ignored) {
                }
                return unit;
        }
    }
}
