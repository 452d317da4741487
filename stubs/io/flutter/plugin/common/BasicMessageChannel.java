// Stands in for io.flutter.plugin.common.BasicMessageChannel (Flutter embedding). Messages in both directions go
// through the channel's codec (encoded and decoded again, as between the two sides of a real engine); the handler is
// kept by the engine's DartSide, and send() goes to DartSide's listener.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartSide;

public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;
    private final MessageCodec<T> codec;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this(messenger, name, codec, null);
    }

    public BasicMessageChannel(
            BinaryMessenger messenger, String name, MessageCodec<T> codec, BinaryMessenger.TaskQueue taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void send(T message, Reply<T> callback) {
        DartSide.of(messenger).fromPlatform(name, codec, message, callback);
    }

    public void setMessageHandler(MessageHandler<T> handler) {
        DartSide.of(messenger).setMessageHandler(name, codec, handler);
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
