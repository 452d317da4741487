// Stands in for io.flutter.embedding.engine.FlutterEngine (Flutter embedding). No Dart VM: the engine has a
// DartExecutor (the in-process messenger with its DartSide, and the record of the entrypoint run), its plugin
// registry, and the "flutter/platform" channel. Unlike Flutter's, it starts no FlutterLoader, and plugins are
// registered only by whoever calls GeneratedPluginRegistrant.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface;
import io.flutter.embedding.engine.systemchannels.PlatformChannel;

public class FlutterEngine {
    private final DartExecutor dartExecutor;
    private final FlutterEngineConnectionRegistry pluginRegistry;
    private final PlatformChannel platformChannel;

    public FlutterEngine(Context context) {
        dartExecutor = new DartExecutor();
        platformChannel = new PlatformChannel(dartExecutor);
        pluginRegistry = new FlutterEngineConnectionRegistry(context.getApplicationContext(), this);
    }

    /** Detaches every plugin and the messenger; the engine is not usable afterwards. */
    public void destroy() {
        pluginRegistry.destroy();
        dartExecutor.onDetachedFromJNI();
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return pluginRegistry;
    }

    public ActivityControlSurface getActivityControlSurface() {
        return pluginRegistry;
    }

    public PlatformChannel getPlatformChannel() {
        return platformChannel;
    }
}
