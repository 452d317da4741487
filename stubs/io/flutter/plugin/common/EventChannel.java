// Stands in for io.flutter.plugin.common.EventChannel (Flutter embedding). The stream handler is kept by the engine's
// DartSide, which calls onListen/onCancel when the Dart side listens or cancels and hands events to the Dart listener.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartSide;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        DartSide.of(messenger).setStreamHandler(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
