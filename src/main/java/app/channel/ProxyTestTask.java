/*
 * Coroutine body for four proxy-related channel calls, selected by the variant: ping one link,
 * ping a list of links, select an outbound in a group, and set the routing mode. Both ping calls
 * take a new session id from the plugin's shared pingCounter before calling V2rayBoxPlugin.ping or
 * pingAll. The last two calls only contact the core's HTTP API through V2rayBoxPlugin.request when
 * AppSettings reports the "singbox" engine, and answer true otherwise. invoke and create follow
 * the same fresh-copy-then-run pattern as the other channel tasks.
 */
package app.channel;

import android.util.Log;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.vpn.bridge.BridgeUtils;
import com.google.gson.Gson;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class ProxyTestTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result callback;
    /**
     * Arguments are read as a Map in variants 0 to 2 and as a String in the default variant.
     */
    public final MethodCall call;
    public final V2rayBoxPlugin plugin;
    // selects which channel call this task runs
    public final int variant;

    public ProxyTestTask(int variant, V2rayBoxPlugin plugin, MethodCall call, MethodChannel.Result callback, Continuation continuation) {
        super(2, continuation);
        this.variant = variant;
        this.callback = callback;
        this.call = call;
        this.plugin = plugin;
    }

    /**
     * Every case runs the same steps: create a copy bound to the continuation and run its body
     * synchronously.
     */
    @Override
    public final Object invoke(Object scope, Object continuation) {
        switch (this.variant) {
            case 0: {
                ProxyTestTask task = (ProxyTestTask) create(scope, (Continuation) continuation);
                task.invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
            case 1: {
                ProxyTestTask task = (ProxyTestTask) create(scope, (Continuation) continuation);
                task.invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
            case 2: {
                ProxyTestTask task = (ProxyTestTask) create(scope, (Continuation) continuation);
                task.invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
            default: {
                ProxyTestTask task = (ProxyTestTask) create(scope, (Continuation) continuation);
                task.invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Any variant above 2 is normalised to 3, which the default branch handles.
     */
    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        switch (this.variant) {
            case 0:
                return new ProxyTestTask(0, this.plugin, this.call, this.callback, continuation);
            case 1:
                return new ProxyTestTask(1, this.plugin, this.call, this.callback, continuation);
            case 2:
                return new ProxyTestTask(2, this.plugin, this.call, this.callback, continuation);
            default:
                return new ProxyTestTask(3, this.plugin, this.call, this.callback, continuation);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int i = this.variant;
        Unit unit = Unit.INSTANCE;
        V2rayBoxPlugin v2rayBoxPlugin = this.plugin;
        MethodCall methodCall = this.call;
        MethodChannel.Result methodResult = this.callback;
        switch (i) {
            case 0:
                BridgeUtils.throwIfFailure(result);
                try {
                    // A non-map argument throws ClassCastException, which is reported as
                    // ping_error; a missing "link" passes null on to ping.
                    Map map = (Map) methodCall.arguments;
                    String link = (String) map.get("link");
                    Object timeoutValue = map.get("timeout");
                    // A non-numeric timeout, for example the string "5000", is ignored and the
                    // 7000 ms default is used.
                    Number number = timeoutValue instanceof Number ? (Number) timeoutValue : null;
                    int timeout = number != null ? number.intValue() : 7000;
                    // Clamps to 1000 to 30000 ms. For example, 500 becomes 1000, 45000 becomes
                    // 30000, and 7.9 truncates through intValue to 7, which then becomes 1000.
                    if (timeout < 1000) {
                        timeout = 1000;
                    }
                    if (timeout > 30000) {
                        timeout = 30000;
                    }
                    // incrementAndGet gives each session a distinct id from a counter shared by
                    // single and batch pings.
                    long sessionId = v2rayBoxPlugin.pingCounter.incrementAndGet();
                    v2rayBoxPlugin.log("starting new ping session " + sessionId);
                    try {
                        // A failing ping is reported as a delay of -1 rather than as a channel
                        // error.
                        methodResult.success(Long.valueOf(V2rayBoxPlugin.ping(v2rayBoxPlugin, link, timeout, sessionId)));
                    } catch (Exception e2) {
                        Log.e("V2rayBoxPlugin", "URL test failed: " + e2.getMessage());
                        methodResult.success(Long.valueOf(-1L));
                    }
                } catch (Throwable e) {
                    methodResult.error("ping_error", e.getMessage(), null);
                }
                return unit;
            case 1:
                BridgeUtils.throwIfFailure(result);
                try {
                    Map map = (Map) methodCall.arguments;
                    // The list elements are passed unchecked to pingAll, whose return value
                    // becomes the reply unchanged.
                    List links = (List) map.get("links");
                    Object timeoutValue = map.get("timeout");
                    Number number = timeoutValue instanceof Number ? (Number) timeoutValue : null;
                    int timeout = number != null ? number.intValue() : 7000;
                    if (timeout < 1000) {
                        timeout = 1000;
                    }
                    if (timeout > 30000) {
                        timeout = 30000;
                    }
                    long sessionId = v2rayBoxPlugin.pingCounter.incrementAndGet();
                    v2rayBoxPlugin.log("starting new ping session " + sessionId);
                    methodResult.success(V2rayBoxPlugin.pingAll(v2rayBoxPlugin, links, timeout, sessionId));
                } catch (Throwable e) {
                    methodResult.error("ping_error", e.getMessage(), null);
                }
                return unit;
            case 2:
                BridgeUtils.throwIfFailure(result);
                try {
                    Map map = (Map) methodCall.arguments;
                    Object groupTagValue = map.get("groupTag");
                    // A missing or non-string tag becomes "", which the blank check below then
                    // rejects.
                    String groupTag = groupTagValue instanceof String ? (String) groupTagValue : null;
                    if (groupTag == null) {
                        groupTag = "";
                    }
                    Object outboundTagValue = map.get("outboundTag");
                    String outboundTag = outboundTagValue instanceof String ? (String) outboundTagValue : null;
                    if (outboundTag == null) {
                        outboundTag = "";
                    }
                    // Blank means empty or whitespace only, so a group tag of "  " replies false
                    // without any request.
                    if (StringsKt.isBlank(groupTag) || StringsKt.isBlank(outboundTag)) {
                        methodResult.success(Boolean.FALSE);
                    } else if (!AppSettings.getEngine().equals("singbox")) {
                        methodResult.success(Boolean.TRUE);
                    } else {
                        // Sends PUT /proxies/<group> with the body {"name": outboundTag}.
                        // URLEncoder applies form encoding, so "My Group" becomes "My+Group". The
                        // reply is whatever request returns.
                        methodResult.success(V2rayBoxPlugin.request(v2rayBoxPlugin, "/proxies/" + URLEncoder.encode(groupTag, Charsets.UTF_8.name()), "PUT", V2rayBoxPlugin.codec.toJson(Collections.singletonMap("name", outboundTag))));
                    }
                } catch (Throwable e) {
                    methodResult.error("select_outbound_error", e.getMessage(), null);
                }
                return unit;
            default:
                BridgeUtils.throwIfFailure(result);
                try {
                    Object arguments = methodCall.arguments;
                    // A non-string argument becomes null and then "", which fails the mode check.
                    String mode = arguments instanceof String ? (String) arguments : null;
                    if (mode != null) {
                        // Trims and then lower-cases with Locale.ROOT, so " Global " becomes
                        // "global".
                        mode = StringsKt.trim(mode).toString();
                        if (mode != null) {
                            mode = mode.toLowerCase(Locale.ROOT);
                        }
                    }
                    if (mode == null) {
                        mode = "";
                    }
                    // Only rule, global and direct are accepted, and any other mode replies false.
                    if (!BridgeUtils.setOf(new String[]{"rule", "global", "direct"}).contains(mode)) {
                        methodResult.success(Boolean.FALSE);
                    } else if (!AppSettings.getEngine().equals("singbox")) {
                        methodResult.success(Boolean.TRUE);
                    } else {
                        Gson codec = V2rayBoxPlugin.codec;
                        Map modeMap = Collections.singletonMap("mode", mode);
                        // Sends PATCH /configs with the body {"mode": mode} and replies with the
                        // request result.
                        methodResult.success(V2rayBoxPlugin.request(v2rayBoxPlugin, "/configs", "PATCH", codec.toJson(modeMap)));
                    }
                } catch (Throwable e) {
                    methodResult.error("routing_mode_error", e.getMessage(), null);
                }
                return unit;
        }
    }
}
