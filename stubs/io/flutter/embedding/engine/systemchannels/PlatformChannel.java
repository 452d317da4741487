// Stands in for io.flutter.embedding.engine.systemchannels.PlatformChannel (Flutter embedding): the "flutter/platform"
// method channel. Of its calls only "SystemChrome.setSystemUIChangeListener" is handled here (the one PlatformPlugin
// answers in this app); the platform reports "SystemChrome.systemUIChange" on `channel`.
package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

public class PlatformChannel {
    public final MethodChannel channel;
    private PlatformMessageHandler platformMessageHandler;

    public PlatformChannel(DartExecutor dartExecutor) {
        channel = new MethodChannel(dartExecutor, "flutter/platform");
        channel.setMethodCallHandler((call, result) -> {
            if (platformMessageHandler == null) return;
            if ("SystemChrome.setSystemUIChangeListener".equals(call.method)) {
                platformMessageHandler.setSystemUiChangeListener();
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    public void setPlatformMessageHandler(PlatformMessageHandler platformMessageHandler) {
        this.platformMessageHandler = platformMessageHandler;
    }

    public interface PlatformMessageHandler {
        void setSystemUiChangeListener();
    }
}
