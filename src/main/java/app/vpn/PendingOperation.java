package app.vpn;

import kotlin.coroutines.Continuation;

/** A suspending step with no arguments; ResumableCall is its continuation. */
public interface PendingOperation {
    Object execute(Continuation continuation);
}
