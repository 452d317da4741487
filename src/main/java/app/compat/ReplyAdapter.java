package app.compat;

import java.util.List;

import app.platform.ChannelError;
import io.flutter.plugin.common.BasicMessageChannel;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Turns the Dart side's reply to a pigeon message into a kotlin.Result for the callback: a list of
 * three is an error (code, message, details), any other list is success, and anything else means
 * the channel could not be reached.
 */
public final class ReplyAdapter implements BasicMessageChannel.Reply<Object> {
    public final Function1 callback;

    public ReplyAdapter(Function1 callback) {
        this.callback = callback;
    }

    @Override
    public void reply(Object reply) {
        Object outcome;
        if (reply instanceof List) {
            List<?> list = (List<?>) reply;
            outcome = list.size() > 1
                    ? ResultKt.createFailure(new ChannelError((String) list.get(0), (String) list.get(1), list.get(2)))
                    : Unit.INSTANCE;
        } else {
            outcome = ResultKt.createFailure(new ChannelError("channel-error", "Unable to establish connection on channel.", ""));
        }
        callback.invoke(box(outcome));
    }

    // kotlin.Result is an inline class: Java reaches its boxing method only by its JVM name.
    public static Object box(Object outcome) {
        try {
            return Result.class.getMethod("box-impl", Object.class).invoke(null, outcome);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
