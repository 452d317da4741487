package app.function;

import kotlin.jvm.functions.Function0;

/**
 * A value made on demand; the Kotlin Function0 it stands for, so it also serves kotlin.LazyKt.lazy.
 */
public interface ValueProvider extends Function0<Object> {
    Object create();

    @Override
    default Object invoke() {
        return create();
    }
}
