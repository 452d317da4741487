package app.vpn;

import android.util.Log;

/**
 * The controller's log: each line goes to logcat and, until close(), to the service's clients.
 * reset() opens it again (a reload).
 */
public final class ServiceLogger {
    public final BoxService controller;
    public volatile boolean closed;

    public ServiceLogger(BoxService controller) {
        this.controller = controller;
    }

    public void debug(String tag, String message) {
        Log.d(tag, message);
        controller.writeLog(message, !closed);
    }

    public void close() {
        closed = true;
    }

    public void reset() {
        closed = false;
    }
}
