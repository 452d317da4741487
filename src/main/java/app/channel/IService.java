package app.channel;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the VPN and proxy services (descriptor "com.example.v2ray_box.IService";
 * transactions 1 getState, 2 registerCallback, 3 unregisterCallback). ServiceStub is its binder.
 */
public interface IService extends IInterface {
    int getState() throws RemoteException;

    void registerCallback(IServiceCallback callback) throws RemoteException;

    void unregisterCallback(IServiceCallback callback) throws RemoteException;
}
