package app.async;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

/**
 * Stands for kotlinx.coroutines.BuildersKt.launch at its callers.
 */
public final class TaskLauncher {
    private TaskLauncher() {
    }

    /**
     * defaults is the Kotlin default-argument mask of the call: bit 2 leaves the start mode at its
     * default, CoroutineStart.DEFAULT, which is the only one its callers use.
     */
    public static Job launch(CoroutineScope scope, CoroutineContext context, Function2 block, int defaults) {
        if ((defaults & 2) == 0) {
            throw new IllegalArgumentException("start mode must be left at its default");
        }
        return BuildersKt.launch(scope, context, CoroutineStart.DEFAULT, block);
    }
}
