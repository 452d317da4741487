package app.channel;

import android.content.Context;
import android.util.Log;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.vpn.bridge.BridgeUtils;

/**
 * Variant 0 pings one link, 1 pings a list, 2 selects an outbound in a group and any other value
 * sets the routing mode.
 */
public final class ProxyTestTask extends t2.h_2 implements y2.p_2 {
    public final f2.m_2 callback;
    public final e0.q_2 call;
    public final V2rayBoxPlugin plugin;
    // selects which channel call this task runs
    public final int variant;

    public ProxyTestTask(int i, V2rayBoxPlugin v2rayBoxPlugin, e0.q_2 methodCall, f2.m_2 methodResult, r2.d continuation) {
        super(2, continuation);
        this.variant = i;
        this.callback = methodResult;
        this.call = methodCall;
        this.plugin = v2rayBoxPlugin;
    }

    @Override
    public final Object d(Object scope, Object continuation) {
        switch (this.variant) {
            case 0: {
                ProxyTestTask task = (ProxyTestTask) h(scope, (r2.d) continuation);
                task.l(p2.g_2.a);
                return p2.g_2.a;
            }
            case 1: {
                ProxyTestTask task = (ProxyTestTask) h(scope, (r2.d) continuation);
                task.l(p2.g_2.a);
                return p2.g_2.a;
            }
            case 2: {
                ProxyTestTask task = (ProxyTestTask) h(scope, (r2.d) continuation);
                task.l(p2.g_2.a);
                return p2.g_2.a;
            }
            default: {
                ProxyTestTask task = (ProxyTestTask) h(scope, (r2.d) continuation);
                task.l(p2.g_2.a);
                return p2.g_2.a;
            }
        }
    }

    @Override
    public final r2.d h(Object scope, r2.d continuation) {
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
    public final Object l(Object result) {
        int i = this.variant;
        p2.g_2 unit = p2.g_2.a;
        V2rayBoxPlugin v2rayBoxPlugin = this.plugin;
        e0.q_2 methodCall = this.call;
        f2.m_2 methodResult = this.callback;
        switch (i) {
            case 0:
                BridgeUtils.throwIfFailure(result);
                try {
                    Map map = (Map) methodCall.h;
                    String link = (String) map.get("link");
                    Object timeoutValue = map.get("timeout");
                    Context context = V2rayBoxPlugin.appContext;
                    Number number = timeoutValue instanceof Number ? (Number) timeoutValue : null;
                    // A missing or non-numeric timeout falls back to 7000, then is clamped to
                    // 1000..30000. For example, 500 becomes 1000 and 60000 becomes 30000.
                    int timeout = number != null ? number.intValue() : 7000;
                    if (timeout < 1000) {
                        timeout = 1000;
                    }
                    if (timeout > 30000) {
                        timeout = 30000;
                    }
                    // Each call takes a new session id from the shared counter, which is also
                    // written to the log.
                    long sessionId = v2rayBoxPlugin.pingCounter.incrementAndGet();
                    v2rayBoxPlugin.log("starting new ping session " + sessionId);
                    try {
                        methodResult.d(new Long(V2rayBoxPlugin.ping(v2rayBoxPlugin, link, timeout, sessionId)));
                    } catch (Exception e2) {
                        Log.e("V2rayBoxPlugin", "URL test failed: " + e2.getMessage());
                        methodResult.d(new Long(-1L));
                    }
                } catch (Throwable ignored) {
                }
                return unit;
            case 1:
                BridgeUtils.throwIfFailure(result);
                try {
                    Map map2 = (Map) methodCall.h;
                    List links = (List) map2.get("links");
                    Object timeoutValue2 = map2.get("timeout");
                    Context context2 = V2rayBoxPlugin.appContext;
                    Number number2 = timeoutValue2 instanceof Number ? (Number) timeoutValue2 : null;
                    // The fallback and clamping match variant 0.
                    int timeout2 = number2 != null ? number2.intValue() : 7000;
                    if (timeout2 < 1000) {
                        timeout2 = 1000;
                    }
                    if (timeout2 > 30000) {
                        timeout2 = 30000;
                    }
                    long sessionId2 = v2rayBoxPlugin.pingCounter.incrementAndGet();
                    v2rayBoxPlugin.log("starting new ping session " + sessionId2);
                    methodResult.d(V2rayBoxPlugin.pingAll(v2rayBoxPlugin, links, timeout2, sessionId2));
                } catch (Throwable ignored) {
                }
                return unit;
            case 2:
                BridgeUtils.throwIfFailure(result);
                try {
                    Map map3 = (Map) methodCall.h;
                    Object groupTagValue = map3.get("groupTag");
                    String groupTag = groupTagValue instanceof String ? (String) groupTagValue : null;
                    // Missing or non-string tags become "" before the check below.
                    if (groupTag == null) {
                        groupTag = "";
                    }
                    Object outboundTagValue = map3.get("outboundTag");
                    String outboundTag = outboundTagValue instanceof String ? (String) outboundTagValue : null;
                    if (outboundTag == null) {
                        outboundTag = "";
                    }
                    if (e3.h_2.l0(groupTag) || e3.h_2.l0(outboundTag)) {
                        methodResult.d(Boolean.FALSE);
                    } else if (!AppSettings.getEngine().equals("singbox")) {
                        methodResult.d(Boolean.TRUE);
                    } else {
                        // URLEncoder uses form encoding, so a group "My Group" becomes
                        // "/proxies/My+Group". The body carries outboundTag under "name".
                        methodResult.d(V2rayBoxPlugin.request(v2rayBoxPlugin, "/proxies/" + URLEncoder.encode(groupTag, e3.a_2.a.name()), "PUT", V2rayBoxPlugin.codec.g(Collections.singletonMap("name", outboundTag))));
                    }
                } catch (Throwable ignored) {
                }
                return unit;
            default:
                BridgeUtils.throwIfFailure(result);
                try {
                    Object arguments = methodCall.h;
                    // A non-string argument ends up as "", which fails the mode check.
                    String mode = arguments instanceof String ? (String) arguments : null;
                    if (mode != null) {
                        mode = e3.h_2.x0(mode).toString();
                        if (mode != null) {
                            mode = mode.toLowerCase(Locale.ROOT);
                        }
                    }
                    if (mode == null) {
                        mode = "";
                    }
                    // Only rule, global and direct are accepted. The comparison runs after
                    // lower-casing, so case in the argument does not matter.
                    if (!BridgeUtils.setOf(new String[]{"rule", "global", "direct"}).contains(mode)) {
                        methodResult.d(Boolean.FALSE);
                    } else if (!AppSettings.getEngine().equals("singbox")) {
                        methodResult.d(Boolean.TRUE);
                    } else {
                        h1.d codec = V2rayBoxPlugin.codec;
                        Map modeMap = Collections.singletonMap("mode", mode);
                        // For singbox, the mode is sent as a PATCH to /configs with the body
                        // {"mode": mode}.
                        methodResult.d(V2rayBoxPlugin.request(v2rayBoxPlugin, "/configs", "PATCH", codec.g(modeMap)));
                    }
                } catch (Throwable ignored) {
                }
                return unit;
        }
    }
}
