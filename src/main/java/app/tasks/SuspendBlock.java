/*
 * One coroutine class with two paths, picked by whether stub is null. broadcast holds stub.pending
 * while it walks stub.callbacks. receive drives the actor channel's iterator and passes each event
 * to handle. label records where a suspended run resumes. create builds a copy with the same stub
 * and block, and invoke always runs that fresh copy. handle keeps listeners and network in fields
 * between events, so a single receive run carries the actor's whole state.
 */
package app.tasks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.RemoteCallbackList;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import app.channel.AppSettings;
import app.vpn.ServiceState;
import app.vpn.AppScope;
import app.vpn.DefaultNetworkCallback;
import app.vpn.NetworkAvailableEvent;
import app.vpn.NetworkHolder;
import app.vpn.NetworkLostEvent;
import app.vpn.ServiceStub;
import app.vpn.StateEvent;
import app.vpn.StateHandlerEvent;
import app.vpn.VpnCallbackFunction;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.channels.ActorScope;
import kotlinx.coroutines.channels.ChannelIterator;

/**
 * Two coroutine bodies (both of arity 2).
 * With a stub (ServiceStub.launch): under the stub's mutex, hands every registered callback to
 * block; a callback that throws is logged and skipped.
 * Without one (AppScope's actor): receives VpnEvents until the channel closes. Listeners join with
 * a StateHandlerEvent (keyed by its state) and leave with a StateEvent; while any listener is
 * there the default network is followed through DefaultNetworkCallback, and each network change
 * is handed to every listener (the network, or null when it was lost).
 */
public final class SuspendBlock extends SuspendLambda implements Function2<Object, Object, Object> {
    private static final String TAG = "V2Ray/BoxService";

    public final ServiceStub stub;
    public final Function1 block;
    public Object receiver;
    public ChannelIterator iterator;
    /**
     * Insertion order means listeners are called in join order; a second join under the same state
     * replaces the earlier handler and does not request the network again.
     */
    public final Map<ServiceState, VpnCallbackFunction> listeners = new LinkedHashMap<>();
    /**
     * The last network reported; it is null before any event, after this same network is lost, and
     * after the last listener leaves.
     */
    public Network network;
    /**
     * 0 on first entry and 1 after a suspension; any other value throws.
     */
    public int label;

    public SuspendBlock(ServiceStub stub, Function1 block, Continuation continuation, int arity) {
        super(arity, continuation);
        this.stub = stub;
        this.block = block;
    }

    public SuspendBlock(int arity, Continuation continuation) {
        super(arity, continuation);
        this.stub = null;
        this.block = null;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // The copy takes its path from stub, so the actor copy has neither stub nor block; the
        // arity is always 2.
        SuspendBlock copy = stub != null ? new SuspendBlock(stub, block, continuation, 2) : new SuspendBlock(2, continuation);
        // In the actor path this is the ActorScope whose channel is read; broadcast never reads
        // it.
        copy.receiver = value;
        return copy;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((SuspendBlock) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        return stub != null ? broadcast(result) : receive(result);
    }

    private Object broadcast(Object result) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (label) {
            case 0:
                ResultKt.throwOnFailure(result);
                label = 1;
                // If the mutex is held, this suspends and later re-enters with label 1, which goes
                // straight to the broadcast below holding the lock.
                if (stub.pending.lock(null, this) == suspended) {
                    return suspended;
                }
                break;
            case 1:
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        try {
            RemoteCallbackList callbacks = stub.callbacks;
            // RemoteCallbackList broadcasts may not be nested, and every beginBroadcast needs
            // exactly one finishBroadcast; the mutex keeps two broadcasts on this path apart, and
            // the finally makes sure the broadcast is finished.
            int count = callbacks.beginBroadcast();
            try {
                for (int i = 0; i < count; i++) {
                    try {
                        block.invoke(callbacks.getBroadcastItem(i));
                    } catch (RuntimeException e) {
                        Log.w(TAG, "callback failed: " + e.getMessage());
                    }
                }
            } finally {
                callbacks.finishBroadcast();
            }
        } finally {
            // Unlocking in the outer finally releases the mutex even if finishBroadcast or a
            // non-runtime throwable escapes.
            stub.pending.unlock(null);
        }
        return Unit.INSTANCE;
    }

    private Object receive(Object result) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (label) {
            case 0:
                ResultKt.throwOnFailure(result);
                // The iterator is made once and kept in a field, so a resumed run continues the
                // same iteration.
                iterator = ((ActorScope) receiver).getChannel().iterator();
                break;
            case 1:
                ResultKt.throwOnFailure(result);
                // Resumed with the result of hasNext: false means the channel is closed and the
                // run ends, and true means next() returns without suspending.
                if (!(Boolean) result) {
                    return Unit.INSTANCE;
                }
                handle(iterator.next());
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        while (true) {
            // label is set before hasNext, so if it suspends the run resumes at case 1.
            label = 1;
            Object hasNext = iterator.hasNext(this);
            if (hasNext == suspended) {
                return suspended;
            }
            if (!(Boolean) hasNext) {
                return Unit.INSTANCE;
            }
            handle(iterator.next());
        }
    }

    private void handle(Object event) {
        if (event instanceof StateHandlerEvent) {
            StateHandlerEvent join = (StateHandlerEvent) event;
            // first is read before put, so requestNetwork runs only when the map goes from empty
            // to one listener. If the manager is null at that moment, later joins never request
            // the network, because the map is no longer empty.
            boolean first = listeners.isEmpty();
            listeners.put(join.state, join.handler);
            ConnectivityManager manager = connectivityManager();
            if (first && manager != null) {
                manager.requestNetwork(AppScope.networkRequest, DefaultNetworkCallback.instance, AppScope.mainHandler);
            }
        } else if (event instanceof StateEvent) {
            // A leave under an unknown state removes nothing and unregisters nothing; only the
            // removal that empties the map unregisters.
            boolean removed = listeners.remove(((StateEvent) event).state) != null;
            ConnectivityManager manager = connectivityManager();
            if (removed && listeners.isEmpty() && manager != null) {
                manager.unregisterNetworkCallback(DefaultNetworkCallback.instance);
                // Cleared so that a later first join does not start from a network seen before the
                // callback was dropped.
                network = null;
            }
        } else {
            // Available and changed events replace network. A lost event clears it only if it
            // names the current network, so losing an old network after a switch keeps the new
            // one. Every network event, even an ignored loss, still calls each listener with the
            // current value.
            if (event instanceof NetworkAvailableEvent) {
                network = ((NetworkAvailableEvent) event).network;
            } else if (event instanceof NetworkHolder) {
                network = ((NetworkHolder) event).network;
            } else if (event instanceof NetworkLostEvent && ((NetworkLostEvent) event).network.equals(network)) {
                network = null;
            }
            for (VpnCallbackFunction listener : listeners.values()) {
                listener.invoke(network);
            }
        }
    }

    /**
     * Null until AppSettings.context is set; callers then skip the register and unregister calls.
     */
    private static ConnectivityManager connectivityManager() {
        Context context = AppSettings.context;
        return context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }
}
