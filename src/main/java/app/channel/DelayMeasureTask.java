/*
 * Measures the outbound delay for one link and configuration against a test URL within a timeout,
 * and returns the delay as a Long. It sets up the working directory from the static app context
 * before calling the native library. Any exception becomes a logged error and a result of -1.
 */
package app.channel;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.Callable;

import app.vpn.bridge.BridgeUtils;
import app.xray.NativeLibLoader;

public final class DelayMeasureTask implements Callable {
    public final String link;
    public final String config;
    public final int timeout;
    public final String url;

    public DelayMeasureTask(V2rayBoxPlugin outer, String link, String config, int timeout, String url) {
        this.link = link;
        this.config = config;
        this.timeout = timeout;
        this.url = url;
    }

    @Override
    public final Object call() {
        String link = this.link;
        String config = this.config;
        int timeout = this.timeout;
        String url = this.url;
        Context ctx = V2rayBoxPlugin.appContext;
        try {
            BridgeUtils.setUpWorkingDir(ctx);
            return Long.valueOf(NativeLibLoader.measureOutboundDelay(link, config, timeout, url));
        } catch (Exception e) {
            String msg = e.getMessage();
            Log.e("V2rayBoxPlugin", "measureOutboundDelay failed: " + msg);
            return Long.valueOf(-1L);
        }
    }
}
