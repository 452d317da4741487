/*
 * Main Flutter screen that, once its engine is configured, exposes native calls to Dart by
 * attaching a NativeCallHandler to the ixronex/device method channel.
 */
package com.ixronex.ixronex_app;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import app.platform.NativeCallHandler;

public final class MainActivity extends FlutterActivity {
    public static final int counter = 0;
    /**
     * Same channel name WatchdogReceiver registers NativeCallHandler on.
     */
    public final String channelName = "ixronex/device";

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Runs the base engine setup first, then adds the channel on top of it.
        super.configureFlutterEngine(flutterEngine);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), channelName)
                .setMethodCallHandler(new NativeCallHandler(0, this));
    }
}
