package app.vpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import app.channel.FunctionObserver;
import app.channel.IService;
import app.channel.IServiceCallback;
import app.channel.ServiceCallbackProxy;
import app.model.ServiceStatus;
import app.tasks.SuspendBlock;
import f3.l1_2;

/**
 * Binder side of IService. It reports the current status and holds the registered IServiceCallback
 * clients.
 */
public final class ServiceStub extends Binder implements IService {
    public static final int DEFAULT_FLAGS = 0;
    public final androidx.lifecycle.q_2 state;
    public final RemoteCallbackList callbacks = new RemoteCallbackList();
    public final n3.c_2 pending = new n3.c_2();

    public ServiceStub(androidx.lifecycle.q_2 liveState) {
        attachInterface(this, "com.example.v2ray_box.IService");
        this.state = liveState;
        // Every change of liveState is pushed to the registered callbacks through a kind-1
        // CallbackAdapter.
        liveState.d(new FunctionObserver(new CallbackAdapter(1, this), 1));
    }

    @Override // android.os.Binder, android.os.IInterface
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final int getState() {
        ServiceStatus current = (ServiceStatus) this.state.c();
        // A state that was never set reads as Stopped, so a valid ordinal is always returned.
        if (current == null) {
            current = ServiceStatus.Stopped;
        }
        return current.ordinal();
    }

    @Override
    public final void registerCallback(IServiceCallback callback) {
        callback.getClass();
        // RemoteCallbackList ignores a callback that is already registered and drops callbacks
        // whose process has died.
        this.callbacks.register(callback);
    }

    @Override
    public final void unregisterCallback(IServiceCallback callback) {
        this.callbacks.unregister(callback);
    }

    public final void launch(y2.l_2 block) {
        m3.e_2 defaultDispatcher = f3.f0_2.a;
        SuspendBlock task = new SuspendBlock(this, block, null, 2);
        r2.h_2 mainContext = k3.o.a;
        r2.i_2 emptyContext = r2.i_2.f;
        r2.h_2 context = f3.z_2.b(emptyContext, emptyContext, true);
        m3.e_2 dispatcher = f3.f0_2.a;
        // The default dispatcher is added only when the context is not already it and has no
        // element under r2.e_2.f.
        if (context != dispatcher && context.c(r2.e_2.f) == null) {
            context = context.f(dispatcher);
        }
        l1_2 coroutine = new l1_2(context, true, true);
        coroutine.U(f3.x_2.DEFAULT, coroutine, task);
    }

    @Override // android.os.Binder
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        IInterface localInterface;
        // Codes in this range must begin with the interface token, or enforceInterface throws
        // SecurityException.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.example.v2ray_box.IService");
        }
        // INTERFACE_TRANSACTION: answer with the interface descriptor
        if (code == 1598968902) {
            reply.writeString("com.example.v2ray_box.IService");
            return true;
        }
        ServiceCallbackProxy proxy = null;
        if (code == 1) {
            int state = getState();
            reply.writeNoException();
            reply.writeInt(state);
            return true;
        }
        if (code == 2) {
            IBinder strongBinder = data.readStrongBinder();
            if (strongBinder != null) {
                localInterface = strongBinder.queryLocalInterface("com.example.v2ray_box.IServiceCallback");
                // A callback from this process is used directly. Any other binder is wrapped in a
                // ServiceCallbackProxy.
                if (localInterface == null || !(localInterface instanceof IServiceCallback)) {
                    proxy = new ServiceCallbackProxy();
                    proxy.remote = strongBinder;
                }
            } else {
                localInterface = null;
            }
            // A null binder leaves both values null, and registerCallback then throws on
            // callback.getClass().
            registerCallback((IServiceCallback) (localInterface instanceof IServiceCallback ? localInterface : proxy));
            reply.writeNoException();
            return true;
        }
        if (code != 3) {
            return super.onTransact(code, data, reply, flags);
        }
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
