package app.task;

import android.net.ConnectivityManager;

import app.network.NetworkMonitor;

/**
 * Delayed re-check of the network-capability stream after a network was lost: sends the
 * capabilities of whatever network is the default now ("none" when there is none). kind is the
 * task's variant; 6 is the only one.
 */
public final class RetryTask implements Runnable {
    public final int kind;
    public final NetworkMonitor monitor;

    public RetryTask(int kind, NetworkMonitor monitor) {
        this.kind = kind;
        this.monitor = monitor;
    }

    @Override
    public void run() {
        ConnectivityManager manager = monitor.services.connectivityManager;
        if (monitor.sink != null) {
            monitor.sink.success(NetworkMonitor.capabilityTypes(manager.getNetworkCapabilities(manager.getActiveNetwork())));
        }
    }
}
