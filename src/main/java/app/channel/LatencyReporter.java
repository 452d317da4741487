/*
 * Posts a failed ping result to the ping stream for one link, but only while its run token is
 * still current and a ping listener is attached. Kinds 0 to 3 all take the link from a PingEntry
 * payload and behave the same. Any other kind takes the payload as the link string itself. The
 * kind decides only how the payload is read.
 */
package app.channel;


import kotlin.collections.MapsKt;
import io.flutter.plugin.common.EventChannel;
import kotlin.Pair;

// Reports a failed ping (latency -1) for the payload's link
public final class LatencyReporter implements Runnable {
    /**
     * Must match the payload's runtime type, or the cast fails when run.
     */
    public final int kind;
    public final V2rayBoxPlugin host;
    /**
     * Token of the ping run this report belongs to, checked against the plugin's current token
     * when run.
     */
    public final long token;
    public final Object payload;

    public LatencyReporter(V2rayBoxPlugin host, long token, Object payload, int kind) {
        this.kind = kind;
        this.host = host;
        this.token = token;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                PingEntry entry = (PingEntry) payload;
                // Checked when run rather than when posted, so a report queued for a run that has
                // since stopped being current is dropped.
                if (!host.isCurrent(token)) return;
                EventChannel.EventSink sink = host.pingSink;
                if (sink != null) {
                    sink.success(
                            MapsKt.mapOf(
                                    new Pair("link", entry.link),
                                    new Pair("latency", Long.valueOf(-1L))));
                }
                return;
            }
            case 1: {
                PingEntry entry = (PingEntry) payload;
                if (!host.isCurrent(token)) return;
                EventChannel.EventSink sink = host.pingSink;
                if (sink != null) {
                    sink.success(
                            MapsKt.mapOf(
                                    new Pair("link", entry.link),
                                    new Pair("latency", Long.valueOf(-1L))));
                }
                return;
            }
            case 2: {
                PingEntry entry = (PingEntry) payload;
                if (!host.isCurrent(token)) return;
                EventChannel.EventSink sink = host.pingSink;
                if (sink != null) {
                    sink.success(
                            MapsKt.mapOf(
                                    new Pair("link", entry.link),
                                    new Pair("latency", Long.valueOf(-1L))));
                }
                return;
            }
            case 3: {
                PingEntry entry = (PingEntry) payload;
                if (!host.isCurrent(token)) return;
                EventChannel.EventSink sink = host.pingSink;
                if (sink != null) {
                    sink.success(
                            MapsKt.mapOf(
                                    new Pair("link", entry.link),
                                    new Pair("latency", Long.valueOf(-1L))));
                }
                return;
            }
            default: { // payload is the link itself
                // Here the payload carries no PingEntry, only the link string that becomes the
                // map's link value.
                String link = (String) payload;
                if (!host.isCurrent(token)) return;
                EventChannel.EventSink sink = host.pingSink;
                if (sink != null) {
                    sink.success(
                            MapsKt.mapOf(
                                    new Pair("link", link),
                                    new Pair("latency", Long.valueOf(-1L))));
                }
                return;
            }
        }
    }
}
