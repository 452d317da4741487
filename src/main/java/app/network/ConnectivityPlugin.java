package app.network;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;

/**
 * The network-capability stream's registration: on attach a NetworkMonitor serves the event
 * channel the connectivity plugin's Dart side listens to; on detach it is cancelled and removed.
 */
public final class ConnectivityPlugin implements FlutterPlugin {
    private EventChannel channel;
    private NetworkMonitor monitor;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        monitor = new NetworkMonitor(binding.getApplicationContext());
        channel = new EventChannel(binding.getBinaryMessenger(), "dev.fluttercommunity.plus/connectivity_status");
        channel.setStreamHandler(monitor);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setStreamHandler(null);
        monitor.onCancel(null);
        channel = null;
        monitor = null;
    }
}
