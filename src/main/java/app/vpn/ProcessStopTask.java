/*
 * Runnable form of stopping the core process, so a stop can be posted or scheduled.
 */
package app.vpn;

import android.util.Log;

import app.core.SingboxProcessState;

/**
 * kind 0 stops the sing-box process. kind 1, built from a source object it ignores, does nothing when run.
 */
public final class ProcessStopTask implements Runnable {
    public final int kind;

    public ProcessStopTask() {
        this.kind = 0;
    }

    public ProcessStopTask(Object source) {
        this.kind = 1;
    }

    private final void cleanup() {
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // An exception from SingboxProcessState.stop() is logged as a warning rather than
                // rethrown, so the thread running this task does not see it.
                try {
                    SingboxProcessState.stop();
                    Log.d("V2Ray/BoxService", "sing-box process stopped");
                    return;
                } catch (Exception ex) {
                    Log.w("V2Ray/BoxService", "Error stopping sing-box process", ex);
                    return;
                }
            default:
                return;
        }
    }
}
