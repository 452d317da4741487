/*
 * Builds three process-wide objects once, when the class is first loaded: an actor channel that
 * takes network events, a request for networks with internet access, and a Handler bound to the
 * main looper. The actor's context is put together the way the coroutines library builds a launch
 * context. Any copyable thread-context elements are copied for the child, and the default
 * dispatcher is added only when no dispatcher is present.
 */
package app.vpn;

import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import app.tasks.SuspendBlock;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CopyableThreadContextElement;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.channels.ActorKt;
import kotlinx.coroutines.channels.SendChannel;

/**
 * Process-wide singletons created once in the static initializer. networkEvents is started before
 * networkRequest and mainHandler are assigned.
 */
public abstract class AppScope {
    public static final Handler mainHandler;
    public static final NetworkRequest networkRequest;
    public static final SendChannel networkEvents;

    static {
        // Starts from the unconfined dispatcher, so the actor body runs on whichever thread sends
        // to it or resumes it.
        CoroutineContext context = Dispatchers.getUnconfined();
        Object current = context;
        SuspendBlock block = new SuspendBlock(2, null);
        boolean folded = context.fold(Boolean.FALSE, (acc, element) -> acc || element instanceof CopyableThreadContextElement);
        if (folded) {
            CoroutineContext emptyContext = EmptyCoroutineContext.INSTANCE;
            if (folded) {
                current = context.fold(emptyContext, (acc, element) -> acc.plus(element instanceof CopyableThreadContextElement ? ((CopyableThreadContextElement) element).copyForChild() : element));
            }
            context = (CoroutineContext) current;
            current = context;
            emptyContext.plus(context);
        }
        CoroutineDispatcher defaultDispatcher = Dispatchers.getDefault();
        // The default dispatcher is added only when the context is not already it and has no
        // element under ContinuationInterceptor.Key.
        if (current != defaultDispatcher && context.get(ContinuationInterceptor.Key) == null) {
            // Unconfined is itself a ContinuationInterceptor, so with this starting context the
            // branch is skipped and the actor keeps the unconfined dispatcher.
            context = context.plus(defaultDispatcher);
            current = context;
        }
        // Capacity 0 makes a rendezvous channel: each send suspends until the actor takes the
        // element.
        SendChannel producer = ActorKt.actor(GlobalScope.INSTANCE, context, 0, CoroutineStart.DEFAULT, null, block);
        networkEvents = producer;
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // Matching networks must offer internet access and must not be restricted to privileged
        // use.
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        networkRequest = builder.build();
        mainHandler = new Handler(Looper.getMainLooper());
    }
}
