/*
 * Pings one entry of a batch. It builds a proxy configuration with a fresh random SOCKS account
 * and port, measures the delay against the configured test URL, stores the normalized result in
 * the shared map keyed by link, and posts it to the ping stream on the handler. Stale runs and
 * failures record -1 instead. The latch is counted down on every path, so a waiter on the batch is
 * released once all entries finish.
 */
package app.channel;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import app.core.VlessConfigEditor;
import app.model.SocksAccount;
import kotlin.text.StringsKt;

public final class PingTask implements Runnable {
    public final V2rayBoxPlugin host;
    public final long token;
    public final ConcurrentHashMap results;
    public final PingEntry entry;
    public final int attempts;
    public final Handler handler;
    public final CountDownLatch doneLatch;

    public PingTask(V2rayBoxPlugin host, long token,
                    ConcurrentHashMap results, PingEntry entry,
                    int attempts, Handler handler, CountDownLatch doneLatch) {
        this.host = host;
        this.token = token;
        this.results = results;
        this.entry = entry;
        this.attempts = attempts;
        this.handler = handler;
        this.doneLatch = doneLatch;
    }

    @Override
    public final void run() {
        V2rayBoxPlugin host = this.host;
        long token = this.token;
        ConcurrentHashMap results = this.results;
        PingEntry entry = this.entry;
        int attempts = this.attempts;
        Handler handler = this.handler;
        CountDownLatch doneLatch = this.doneLatch;
        try {
            boolean current = host.isCurrent(token);
            Long fallback = Long.valueOf(-1L);
            if (!current) {
                // putIfAbsent leaves any result already stored for this link untouched, and the
                // return still passes through finally, so the latch is counted down.
                results.putIfAbsent(entry.link, fallback);
                return;
            }
            int port = V2rayBoxPlugin.getSocksPort();
            SocksAccount credentials = VlessConfigEditor.newRandomAccount();
            Map<String, Object> options = entry.options;
            String link = entry.link;
            String config = V2rayBoxPlugin.buildConfig(options, port, credentials);
            SharedPreferences prefs = AppSettings.getPreferences();
            // The test URL comes from the Flutter-side setting when present, otherwise from the
            // default shown.
            String url = prefs.getString("flutter.ping_test_url", "https://www.gstatic.com/generate_204");
            String checkConfig = V2rayBoxPlugin.buildCheckConfig(port, credentials);
            long raw = host.measureDelay(config, url, attempts, token, checkConfig);
            // Checked again because the run can stop being current during the measurement; such a
            // result is discarded and -1 is recorded instead.
            if (!host.isCurrent(token)) {
                results.putIfAbsent(link, fallback);
                return;
            }
            long normalized = V2rayBoxPlugin.normalizeDelay(raw);
            String shortLink = StringsKt.take(link, 48);
            Log.d("V2rayBoxPlugin", "Ping batch result normalized=" + normalized
                    + " raw=" + raw + " link=" + shortLink);
            results.put(link, Long.valueOf(normalized));
            handler.post(new LatencyPoster(host, token, entry, normalized));
        } catch (Exception e) {
            Log.e("V2rayBoxPlugin", "Ping failed for " + entry.link + ": " + e.getMessage());
            // Unlike the stale path, a failure overwrites any stored value with -1, and kind 2
            // reports it to the stream.
            results.put(entry.link, Long.valueOf(-1L));
            handler.post(new LatencyReporter(host, token, entry, 2));
        } finally {
            doneLatch.countDown();
        }
    }
}
