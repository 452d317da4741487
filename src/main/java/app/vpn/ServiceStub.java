/*
 * Serves the IService Binder interface on top of a LiveData of ServiceStatus: clients read the
 * current status as an ordinal and register IServiceCallback listeners in a RemoteCallbackList.
 * The constructor observes the LiveData and passes every new status to launch. launch starts a
 * coroutine on the main dispatcher that runs a SuspendBlock built from this stub and a kind 2
 * CallbackAdapter, which sends the ordinal through onStatusChanged. onTransact maps codes 1, 2 and
 * 3 to getState, registerCallback and unregisterCallback.
 */
package app.vpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.os.RemoteException;


import androidx.lifecycle.MutableLiveData;
import app.channel.FunctionObserver;
import app.channel.IService;
import app.channel.IServiceCallback;
import app.channel.ServiceCallbackProxy;
import app.model.ServiceStatus;
import app.tasks.SuspendBlock;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;

public final class ServiceStub extends Binder implements IService {
    public static final int DEFAULT_FLAGS = 0;
    public final MutableLiveData state;
    public final RemoteCallbackList callbacks = new RemoteCallbackList();
    /**
     * Mutex created in the unlocked state.
     */
    public final Mutex pending = MutexKt.Mutex(false);

    public ServiceStub(MutableLiveData liveState) {
        attachInterface(this, "com.example.v2ray_box.IService");
        this.state = liveState;
        // observeForever has to be called on the main thread, so this constructor must run there
        // too.
        liveState.observeForever(new FunctionObserver(new CallbackAdapter(1, this)));
    }

    @Override // android.os.Binder, android.os.IInterface
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final int getState() {
        ServiceStatus current = (ServiceStatus) this.state.getValue();
        // Before any status has been set the LiveData holds null, which is reported as Stopped.
        if (current == null) {
            current = ServiceStatus.Stopped;
        }
        return current.ordinal();
    }

    @Override
    public final void registerCallback(IServiceCallback callback) {
        callback.getClass();
        // RemoteCallbackList drops an entry by itself when the client's process dies.
        this.callbacks.register(callback);
    }

    @Override
    public final void unregisterCallback(IServiceCallback callback) {
        this.callbacks.unregister(callback);
    }

    public final void launch(Function1 block) {
        CoroutineDispatcher defaultDispatcher = Dispatchers.getDefault();
        SuspendBlock task = new SuspendBlock(this, block, null, 2);
        CoroutineContext mainContext = Dispatchers.getMain();
        EmptyCoroutineContext emptyContext = EmptyCoroutineContext.INSTANCE;
        // Main is already a dispatcher, so the context has a ContinuationInterceptor and the
        // default dispatcher is not added; the block runs on the main thread.
        CoroutineContext context = emptyContext.plus(mainContext);
        CoroutineDispatcher dispatcher = Dispatchers.getDefault();
        // The default dispatcher is added only when the context is not already it and has no
        // element under ContinuationInterceptor.Key.
        if (context != dispatcher && context.get(ContinuationInterceptor.Key) == null) {
            context = context.plus(dispatcher);
        }
        // The job is launched in GlobalScope: launch returns at once, and nothing here waits for
        // or cancels the job.
        BuildersKt.launch(GlobalScope.INSTANCE, context, CoroutineStart.DEFAULT, task);
    }

    /** launch under the name the controller's start and stop steps use. */
    public final void send(Function1 block) {
        launch(block);
    }

    @Override // android.os.Binder
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        IInterface localInterface;
        if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface("com.example.v2ray_box.IService");
        }
        // Answers with the interface descriptor.
        if (code == IBinder.INTERFACE_TRANSACTION) {
            reply.writeString("com.example.v2ray_box.IService");
            return true;
        }
        ServiceCallbackProxy proxy = null;
        if (code == 1) {
            int state = getState();
            reply.writeNoException();
            // The status ordinal is written after writeNoException, matching the reply layout the
            // caller reads.
            reply.writeInt(state);
            return true;
        }
        if (code == 2) {
            IBinder strongBinder = data.readStrongBinder();
            if (strongBinder != null) {
                // A binder from the same process yields its local IServiceCallback object, which
                // is used directly; any other binder is wrapped in a ServiceCallbackProxy holding
                // the remote binder.
                localInterface = strongBinder.queryLocalInterface("com.example.v2ray_box.IServiceCallback");
                if (localInterface == null || !(localInterface instanceof IServiceCallback)) {
                    proxy = new ServiceCallbackProxy();
                    proxy.remote = strongBinder;
                }
            } else {
                localInterface = null;
            }
            // A null binder leaves both candidates null, so registerCallback's null check throws.
            registerCallback((IServiceCallback) (localInterface instanceof IServiceCallback ? localInterface : proxy));
            reply.writeNoException();
            return true;
        }
        if (code != 3) {
            return super.onTransact(code, data, reply, flags);
        }
        // Resolved the same way as for code 2.
        IBinder strongBinder2 = data.readStrongBinder();
        if (strongBinder2 != null) {
            localInterface = strongBinder2.queryLocalInterface("com.example.v2ray_box.IServiceCallback");
            if (localInterface == null || !(localInterface instanceof IServiceCallback)) {
                proxy = new ServiceCallbackProxy();
                proxy.remote = strongBinder2;
            }
        } else {
            localInterface = null;
        }
        unregisterCallback((IServiceCallback) (localInterface instanceof IServiceCallback ? localInterface : proxy));
        return true;
    }
}
