package app.function;

import kotlin.jvm.functions.Function1;

/**
 * A one-argument function; the Kotlin Function1 it stands for, so it can be handed to a FunctionObserver.
 */
public interface Action extends Function1<Object, Object> {
    Object handle(Object value);

    @Override
    default Object invoke(Object value) {
        return handle(value);
    }
}
