/*
 * Delivers one successful ping result to the ping stream as a map of link and latency. The result
 * is dropped when the run token it was created with is no longer current or no listener is
 * attached.
 */
package app.channel;


import kotlin.collections.MapsKt;
import io.flutter.plugin.common.EventChannel;
import kotlin.Pair;

public final class LatencyPoster implements Runnable {
    public final V2rayBoxPlugin host;
    public final long token;
    public final PingEntry entry;
    public final long latency;

    public LatencyPoster(V2rayBoxPlugin host, long token, PingEntry entry, long latency) {
        this.host = host;
        this.token = token;
        this.entry = entry;
        this.latency = latency;
    }

    @Override
    public final void run() {
        if (!this.host.isCurrent(this.token)) return;
        EventChannel.EventSink sink = this.host.pingSink;
        if (sink != null) {
            sink.success(
                    MapsKt.mapOf(
                            new Pair("link", this.entry.link),
                            new Pair("latency", Long.valueOf(this.latency))));
        }
    }
}
