package app.async;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;

/**
 * Stands for kotlinx.coroutines.Dispatchers at its callers.
 */
public final class TaskDispatchers {
    public static final CoroutineDispatcher io = Dispatchers.getIO();

    private TaskDispatchers() {
    }
}
