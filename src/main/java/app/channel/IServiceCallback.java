package app.channel;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Callback a client registers with IService (descriptor "com.example.v2ray_box.IServiceCallback";
 * transactions 1 onStatusChanged, 2 onEvent, 3 onLogLine, 4 onLogLines). The ints are ordinals of
 * ServiceStatus and ServiceEvent. CallbackStub is the in-process binder, ServiceCallbackProxy the
 * client of a binder from another process.
 */
public interface IServiceCallback extends IInterface {
    void onStatusChanged(int status) throws RemoteException;

    void onEvent(int type, String message) throws RemoteException;

    void onLogLine(String line) throws RemoteException;

    void onLogLines(List<String> lines) throws RemoteException;
}
