// Stand-in only (no Flutter class of this name): the Dart half of an engine's in-process messenger, standing in for
// the Dart UI that is not in this repository. Every FlutterEngine has one: engine.getDartExecutor().getDartSide().
//
// Platform half (used by the MethodChannel / EventChannel / BasicMessageChannel stand-ins): it keeps one
// MethodCallHandler, StreamHandler and MessageHandler (with its codec) per channel name, the last one set wins, null
// removes.
//
// Dart half (used by tests and the start console), as Dart's MethodChannel / EventChannel / BasicMessageChannel do:
//   invokeMethod(channel, method, arguments, MethodChannel.Result reply)  -> reply gets success / error /
//       notImplemented (notImplemented also when no handler is set: Dart would see a MissingPluginException; a
//       RuntimeException thrown by the handler comes back as error("error", message, stack trace)).
//   MethodReply invokeMethod(channel, method, arguments)  -> the same, recorded in the returned MethodReply.
//   MethodReply listen(channel, arguments, EventChannel.EventSink events) -> calls the StreamHandler's onListen
//       (after onCancel when a stream was already active); events reach `events`; the reply tells how "listen" went.
//   EventLog listen(channel, arguments) -> the same, events recorded in the returned EventLog.
//   MethodReply cancel(channel, arguments) -> the StreamHandler's onCancel; later events are dropped.
//   send(channel, message, BasicMessageChannel.Reply<Object> reply) -> the MessageHandler, message and reply each
//       encoded and decoded with the handler's codec; reply(null) when no handler is set or it throws. With a
//       standard codec, a new Instance(identifier) in the message is written as Dart writes an instance that both
//       sides know: type 128, then its identifier.
//   setPlatformListener(PlatformListener) -> receives what the platform sends to Dart (MethodChannel.invokeMethod,
//       BasicMessageChannel.send); without a listener a call is answered notImplemented and a message null.
// Example (Robolectric test): MethodReply r = activity.getFlutterEngine().getDartExecutor().getDartSide()
//       .invokeMethod("ixronex/device", "appVersionCode", null); shadowOf(getMainLooper()).idle(); r.value ...
// Replies and events are delivered on the thread that gives them (the real engine wants the main thread).
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DartSide {
    private static final String TAG = "DartSide";

    /** Dart's standard codec with its instance references (type 128, then the identifier). */
    private static final StandardMessageCodec DART_CODEC = new StandardMessageCodec() {
        @Override
        protected void writeValue(ByteArrayOutputStream stream, Object value) {
            if (value instanceof Instance) {
                stream.write(128);
                value = ((Instance) value).identifier;
            }
            super.writeValue(stream, value);
        }
    };

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, MessageEntry> messageHandlers = new ConcurrentHashMap<>();
    private final Map<String, Sink> activeSinks = new ConcurrentHashMap<>();
    private volatile PlatformListener platformListener;
    private volatile boolean detached;

    /** The DartSide behind a messenger handed out by a FlutterEngine. */
    public static DartSide of(BinaryMessenger messenger) {
        if (messenger instanceof DartExecutor) return ((DartExecutor) messenger).getDartSide();
        throw new IllegalArgumentException("Not a FlutterEngine messenger: " + messenger);
    }

    void detach() {
        detached = true;
    }

    public boolean isDetached() {
        return detached;
    }

    // ---- platform half ----

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) methodHandlers.remove(channel);
        else methodHandlers.put(channel, handler);
    }

    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel);
        else streamHandlers.put(channel, handler);
    }

    public <T> void setMessageHandler(String channel, MessageCodec<T> codec, BasicMessageChannel.MessageHandler<T> handler) {
        if (handler == null) messageHandlers.remove(channel);
        else messageHandlers.put(channel, new MessageEntry(codec, handler));
    }

    /** MethodChannel.invokeMethod: a call from the platform to Dart. */
    public void fromPlatform(String channel, MethodCall call, MethodChannel.Result callback) {
        if (detached) {
            Log.w(TAG, "Engine destroyed; dropped call " + call.method + " on " + channel);
            return;
        }
        MethodChannel.Result result = new OnceResult(callback);
        PlatformListener listener = platformListener;
        if (listener == null) result.notImplemented();
        else listener.onMethodCall(channel, call, result);
    }

    /** BasicMessageChannel.send: a message from the platform to Dart. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> void fromPlatform(String channel, MessageCodec<T> codec, T message, BasicMessageChannel.Reply<T> callback) {
        if (detached) {
            Log.w(TAG, "Engine destroyed; dropped message on " + channel);
            return;
        }
        AtomicBoolean replied = new AtomicBoolean();
        BasicMessageChannel.Reply<Object> reply = r -> {
            if (replied.getAndSet(true)) throw new IllegalStateException("Reply already submitted");
            if (callback != null) callback.reply(transfer(codec, (T) r));
        };
        PlatformListener listener = platformListener;
        if (listener == null) reply.reply(null);
        else listener.onMessage(channel, transfer((MessageCodec) codec, message), reply);
    }

    // ---- Dart half ----

    public void setPlatformListener(PlatformListener listener) {
        platformListener = listener;
    }

    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result reply) {
        checkAttached();
        OnceResult result = new OnceResult(reply);
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            Log.e(TAG + "#" + channel, "Failed to handle method call", e);
            result.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
    }

    public MethodReply invokeMethod(String channel, String method, Object arguments) {
        MethodReply reply = new MethodReply();
        invokeMethod(channel, method, arguments, reply);
        return reply;
    }

    public MethodReply listen(String channel, Object arguments, EventChannel.EventSink events) {
        checkAttached();
        MethodReply reply = new MethodReply();
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        if (activeSinks.remove(channel) != null) {
            try {
                handler.onCancel(null);
            } catch (RuntimeException e) {
                Log.e(TAG + "#" + channel, "Failed to close existing event stream", e);
            }
        }
        Sink sink = new Sink(channel, events);
        activeSinks.put(channel, sink);
        try {
            handler.onListen(arguments, sink);
            reply.success(null);
        } catch (RuntimeException e) {
            activeSinks.remove(channel, sink);
            Log.e(TAG + "#" + channel, "Failed to open event stream", e);
            reply.error("error", e.getMessage(), null);
        }
        return reply;
    }

    public EventLog listen(String channel, Object arguments) {
        EventLog log = new EventLog();
        listen(channel, arguments, log);
        return log;
    }

    public MethodReply cancel(String channel, Object arguments) {
        checkAttached();
        MethodReply reply = new MethodReply();
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        if (activeSinks.remove(channel) == null) {
            reply.error("error", "No active stream to cancel", null);
            return reply;
        }
        try {
            handler.onCancel(arguments);
            reply.success(null);
        } catch (RuntimeException e) {
            Log.e(TAG + "#" + channel, "Failed to close event stream", e);
            reply.error("error", e.getMessage(), null);
        }
        return reply;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void send(String channel, Object message, BasicMessageChannel.Reply<Object> reply) {
        checkAttached();
        MessageEntry entry = messageHandlers.get(channel);
        if (entry == null) {
            if (reply != null) reply.reply(null);
            return;
        }
        AtomicBoolean replied = new AtomicBoolean();
        BasicMessageChannel.Reply platformReply = r -> {
            if (replied.getAndSet(true)) throw new IllegalStateException("Reply already submitted");
            if (reply != null) reply.reply(transfer((MessageCodec) entry.codec, r));
        };
        try {
            Object decoded = entry.codec instanceof StandardMessageCodec
                    ? decode(entry.codec, DART_CODEC.encodeMessage(message)) : transfer((MessageCodec) entry.codec, message);
            ((BasicMessageChannel.MessageHandler) entry.handler).onMessage(decoded, platformReply);
        } catch (RuntimeException e) {
            Log.e(TAG + "#" + channel, "Failed to handle message", e);
            platformReply.reply(null);
        }
    }

    private void checkAttached() {
        if (detached) throw new IllegalStateException("The FlutterEngine of this DartSide was destroyed");
    }

    /** Encodes a message with the codec and decodes the bytes again, as the other side of the engine would. */
    private static <T> T transfer(MessageCodec<T> codec, T message) {
        return decode(codec, codec.encodeMessage(message));
    }

    /** Decodes bytes as the receiving side's codec would. */
    private static <T> T decode(MessageCodec<T> codec, ByteBuffer encoded) {
        if (encoded == null) return codec.decodeMessage(null);
        byte[] bytes = new byte[encoded.position()];
        encoded.rewind();
        encoded.get(bytes);
        return codec.decodeMessage(ByteBuffer.allocateDirect(bytes.length).put(bytes).rewind());
    }

    /** An instance that both sides know, as the Dart side names it: by its identifier. */
    public static final class Instance {
        public final long identifier;

        public Instance(long identifier) {
            this.identifier = identifier;
        }
    }

    /** What the platform sends to Dart. */
    public interface PlatformListener {
        void onMethodCall(String channel, MethodCall call, MethodChannel.Result result);

        void onMessage(String channel, Object message, BasicMessageChannel.Reply<Object> reply);
    }

    /** A recorded reply: kind is null until answered, then "success", "error" or "notImplemented". */
    public static final class MethodReply implements MethodChannel.Result {
        public volatile String kind;
        public volatile Object value;
        public volatile String code;
        public volatile String message;
        public volatile Object details;

        public boolean isDone() {
            return kind != null;
        }

        @Override
        public void success(Object result) {
            value = result;
            kind = "success";
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            details = errorDetails;
            kind = "error";
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            if ("success".equals(kind)) return "success(" + value + ")";
            if ("error".equals(kind)) return "error(" + code + ", " + message + ", " + details + ")";
            return String.valueOf(kind);
        }
    }

    /** Recorded events of one listen(): each a MethodReply whose kind is "success", "error" or "endOfStream". */
    public static final class EventLog implements EventChannel.EventSink {
        public final List<MethodReply> events = new ArrayList<>();

        public synchronized List<MethodReply> snapshot() {
            return new ArrayList<>(events);
        }

        @Override
        public synchronized void success(Object event) {
            MethodReply e = new MethodReply();
            e.success(event);
            events.add(e);
        }

        @Override
        public synchronized void error(String errorCode, String errorMessage, Object errorDetails) {
            MethodReply e = new MethodReply();
            e.error(errorCode, errorMessage, errorDetails);
            events.add(e);
        }

        @Override
        public synchronized void endOfStream() {
            MethodReply e = new MethodReply();
            e.kind = "endOfStream";
            events.add(e);
        }
    }

    private static final class MessageEntry {
        final MessageCodec<?> codec;
        final BasicMessageChannel.MessageHandler<?> handler;

        MessageEntry(MessageCodec<?> codec, BasicMessageChannel.MessageHandler<?> handler) {
            this.codec = codec;
            this.handler = handler;
        }
    }

    /** A Result that may be answered once, as the engine's reply. */
    private static final class OnceResult implements MethodChannel.Result {
        private final MethodChannel.Result target;
        private final AtomicBoolean done = new AtomicBoolean();

        OnceResult(MethodChannel.Result target) {
            this.target = target;
        }

        private void check() {
            if (done.getAndSet(true)) throw new IllegalStateException("Reply already submitted");
        }

        @Override
        public void success(Object result) {
            check();
            if (target != null) target.success(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            check();
            if (target != null) target.error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void notImplemented() {
            check();
            if (target != null) target.notImplemented();
        }
    }

    /** The platform's EventSink for one listen: after endOfStream, cancel or a new listen it drops events. */
    private final class Sink implements EventChannel.EventSink {
        private final String channel;
        private final EventChannel.EventSink target;
        private final AtomicBoolean ended = new AtomicBoolean();

        Sink(String channel, EventChannel.EventSink target) {
            this.channel = channel;
            this.target = target;
        }

        private boolean live() {
            return !detached && activeSinks.get(channel) == this;
        }

        @Override
        public void success(Object event) {
            if (ended.get() || !live()) return;
            target.success(event);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (ended.get() || !live()) return;
            target.error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void endOfStream() {
            if (ended.getAndSet(true) || !live()) return;
            target.endOfStream();
        }
    }
}
