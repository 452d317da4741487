package webview;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.platform.ChannelError;
import app.platform.DisplayWatcher;
import io.flutter.plugin.common.BasicMessageChannel;

/**
 * The handler of one WebView API channel. kind selects the call; the message is the list of the
 * call's arguments, whose first element is the instance the call acts on (as the API's codec
 * resolved it). The reply is a one-element list with the result, or [code, message, details] on
 * failure.
 */
public abstract class ApiHandler implements BasicMessageChannel.MessageHandler<Object> {
    public final DisplayWatcher api;

    public final int kind;

    protected ApiHandler(DisplayWatcher api, int kind) {
        this.api = api;
        this.kind = kind;
    }

    @Override
    public void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
        List<?> args = message instanceof List ? (List<?>) message : Collections.emptyList();
        try {
            handle(args, reply);
        } catch (Throwable error) {
            reply.reply(wrapError(error));
        }
    }

    /** Makes the call and replies (wrapResult) now or, for an asynchronous call, later. */
    protected abstract void handle(List<?> args, BasicMessageChannel.Reply<Object> reply) throws Exception;

    /** Adds an instance made for the Dart side under the identifier Dart chose. */
    protected final void register(Object instance, Object identifier) {
        api.host.listenerApi.register(instance, ((Number) identifier).longValue());
    }

    public static List<Object> wrapResult(Object result) {
        List<Object> wrapped = new ArrayList<>(1);
        wrapped.add(result);
        return wrapped;
    }

    public static List<Object> wrapError(Throwable error) {
        if (error instanceof ChannelError) {
            ChannelError channelError = (ChannelError) error;
            return Arrays.asList(channelError.code, channelError.message, channelError.details);
        }
        return Arrays.asList(
                error.getClass().getSimpleName(),
                error.toString(),
                "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error));
    }
}
