package probe;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import vpn.probe.ConnectivityWatchdog;
import vpn.probe.DispatchRunnable;

/**
 * Runs the tunnel probe off the main thread, then answers the channel result on the main looper
 * with the probe code (1 reachable, 0 not reachable, -1 no VPN network).
 */
public final class TunnelProbeTask implements Runnable {
    public final Context context;
    public final int timeoutMs;
    public final MethodChannel.Result result;
    public final int kind;

    public TunnelProbeTask(Context context, int timeoutMs, MethodChannel.Result result, int kind) {
        this.context = context;
        this.timeoutMs = timeoutMs;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        int code = ConnectivityWatchdog.checkInternetViaCore(this.context, this.timeoutMs);
        new Handler(Looper.getMainLooper()).post(new DispatchRunnable(this.result, code, this.kind));
    }
}
