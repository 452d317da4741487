/*
 * Tells the log stream listener that the log was cleared by sending a one-entry map with cleared
 * set to true. The kind field is stored, but both switch branches send the same event.
 */
package app.channel;

import java.util.Collections;

import io.flutter.plugin.common.EventChannel;

public final class ClearedNotifier implements Runnable {
    public final int kind;
    public final V2rayBoxPlugin host;

    public ClearedNotifier(V2rayBoxPlugin host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                EventChannel.EventSink sink = host.logSink;
                // The sink is null while no listener is attached, and the event is then dropped.
                if (sink != null) {
                    sink.success(Collections.singletonMap("cleared", Boolean.TRUE));
                }
                return;
            }
            default: {
                EventChannel.EventSink sink = host.logSink;
                if (sink != null) {
                    sink.success(Collections.singletonMap("cleared", Boolean.TRUE));
                }
                return;
            }
        }
    }
}
