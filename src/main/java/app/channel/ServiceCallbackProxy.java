/*
 * Sends IServiceCallback calls across a binder. Each method writes its arguments into a scratch
 * parcel. transact then sends them behind the interface token, under that method's code from 1 to
 * 4.
 */
package app.channel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * IServiceCallback over a binder of another process: each call writes the interface token and its
 * arguments in the order CallbackStub.onTransact reads them.
 */
public final class ServiceCallbackProxy implements IServiceCallback {
    /**
     * Must be set before any call. asBinder returns it, and transact sends through it.
     */
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public void onStatusChanged(int status) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInt(status);
        transact(1, data);
    }

    @Override
    public void onEvent(int type, String message) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInt(type);
        data.writeString(message);
        transact(2, data);
    }

    @Override
    public void onLogLine(String line) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeString(line);
        transact(3, data);
    }

    @Override
    public void onLogLines(List<String> lines) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeStringList(lines);
        transact(4, data);
    }

    /**
     * The token has to come first, so the arguments are copied in after it. The scratch parcel is
     * recycled here as well, so a caller must not use it afterwards.
     */
    private void transact(int code, Parcel arguments) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.example.v2ray_box.IServiceCallback");
            data.appendFrom(arguments, 0, arguments.dataSize());
            // Flags 0 make this a blocking call that waits for the receiver's reply.
            remote.transact(code, data, reply, 0);
            // Rethrows any exception that the receiving side wrote into the reply.
            reply.readException();
        } finally {
            arguments.recycle();
            reply.recycle();
            data.recycle();
        }
    }
}
