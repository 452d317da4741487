/*
 * Single Runnable type whose kind picks one of seven deliveries. Kinds 0 to 3 push plugin events
 * (state, log, alert, status) into the matching Flutter event sink and skip silently when no
 * listener is attached. Kind 4 forwards a web page message to the Dart side over a message
 * channel, and kind 5 hands a loaded typeface to its listener. Any other kind sends a list to a
 * network monitor's sink. The runtime types of owner and value depend on kind, so a mismatched
 * pair fails with a ClassCastException when run.
 */
package app.channel;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import app.vpn.VpnCallbackFunction;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import app.compat.ReplyAdapter;
import kotlin.ResultKt;
import app.compat.TypefaceListener;
import app.model.ServiceEvent;
import app.model.ServiceStatus;
import app.network.NetworkMonitor;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import app.platform.DisplayWatcher;
import app.platform.InstanceHost;
import app.platform.InstanceRegistry;
import app.platform.JsMessageChannel;
import app.platform.ChannelError;
import io.flutter.plugin.common.EventChannel;
import kotlin.Pair;

public final class EventDispatcher implements Runnable {
    public final int kind; // selects the event routing branch
    /**
     * Plugin, message channel, typeface listener or network monitor, depending on kind.
     */
    public final Object owner;
    /**
     * Payload whose type also depends on kind: a state object passed through as is, a log string,
     * a StatusEvent, a ServiceStatus, a message string, a Typeface or an ArrayList.
     */
    public final Object value;

    public EventDispatcher(int kind, Object owner, Object value) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: { // state emitter
                EventChannel.EventSink sink = ((V2rayBoxPlugin) owner).stateSink;
                if (sink != null) {
                    sink.success(value);
                }
                return;
            }
            case 1: { // log emitter
                V2rayBoxPlugin self = (V2rayBoxPlugin) owner;
                String msg = (String) value;
                EventChannel.EventSink sink = self.logSink;
                if (sink != null) {
                    sink.success(Collections.singletonMap("message", msg));
                }
                return;
            }
            case 2: { // alert emitter, null values are left out
                V2rayBoxPlugin self = (V2rayBoxPlugin) owner;
                StatusEvent event = (StatusEvent) value;
                EventChannel.EventSink sink = self.alertSink;
                if (sink != null) {
                    // Alert events always carry the status Stopped, whatever the alert.
                    Pair status = new Pair("status", "Stopped");
                    ServiceEvent alert = event.alert;
                    String alertName = alert != null ? alert.name() : null;
                    Pair[] pairs = new Pair[3];
                    pairs[0] = status;
                    pairs[1] = new Pair("alert", alertName);
                    pairs[2] = new Pair("message", event.message);
                    Map<String, String> mapped = MapsKt.mapOf(pairs);
                    // Entries with null values are dropped while insertion order is kept. For
                    // example, an event with no alert and message "timeout" is sent as
                    // {status=Stopped, message=timeout}.
                    LinkedHashMap<String, String> cleaned = new LinkedHashMap<>();
                    for (Map.Entry<String, String> e : mapped.entrySet()) {
                        String v = e.getValue();
                        if (v != null) {
                            cleaned.put(e.getKey(), v);
                        }
                    }
                    sink.success(cleaned);
                }
                return;
            }
            case 3: { // status emitter
                V2rayBoxPlugin self = (V2rayBoxPlugin) owner;
                ServiceStatus event = (ServiceStatus) value;
                EventChannel.EventSink sink = self.statusSink;
                if (sink != null) {
                    sink.success(Collections.singletonMap("status", event.name()));
                }
                return;
            }
            case 4: { // forwards a web message over the message channel
                JsMessageChannel self = (JsMessageChannel) owner;
                String message = (String) value;
                DisplayWatcher manager = self.watcher;
                VpnCallbackFunction callback = new VpnCallbackFunction(3);
                InstanceHost instanceHost = manager.host;
                // If the channel object is no longer registered, the callback gets a failure
                // result with a missing-instance-error code and nothing is sent.
                if (!((InstanceRegistry) instanceHost.registry).contains(self)) {
                    callback.invoke(ReplyAdapter.box(ResultKt.createFailure(new ChannelError("missing-instance-error",
                            "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.",
                            ""))));
                } else {
                    BinaryMessenger messenger = (BinaryMessenger) instanceHost.messenger;
                    MessageCodec<Object> codec = instanceHost.codec();
                    // Sends the channel object and the message as a two-element list; the Dart
                    // reply is routed through ReplyAdapter into the same callback.
                    new BasicMessageChannel<Object>(messenger, "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", codec)
                            .send(CollectionsKt.listOf(self, message), new ReplyAdapter(callback));
                }
                return;
            }
            case 5: { // typeface loaded
                TypefaceListener self = (TypefaceListener) owner;
                self.onLoaded((Typeface) value);
                return;
            }
            default: { // list result emitter
                NetworkMonitor self = (NetworkMonitor) owner;
                ArrayList<?> items = (ArrayList<?>) value;
                // Unlike the plugin sinks above, the monitor's sink is called without a null
                // check, so it has to be set before this kind runs.
                self.sink.success(items);
                return;
            }
        }
    }
}
