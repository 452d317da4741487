// Stands in for io.flutter.plugin.common.MethodChannel (Flutter embedding). Calls are not encoded: the handler is
// kept by the engine's DartSide, which hands it the Dart side's calls, and invokeMethod goes to DartSide's listener.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartSide;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        DartSide.of(messenger).setMethodCallHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        DartSide.of(messenger).fromPlatform(name, new MethodCall(method, arguments), callback);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
