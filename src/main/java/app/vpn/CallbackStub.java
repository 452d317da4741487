/*
 * Receives IServiceCallback calls over Binder and applies them to a V2rayBoxPlugin. Status changes
 * go to its LiveData, events go to onServiceEvent, and log lines go into a buffer of at most 300
 * entries guarded by logLock. Each buffer change is followed by a task posted to the main looper,
 * so listeners are told on the main thread. onTransact decodes transaction codes 1 to 4 into these
 * methods, so the sending side must use the same numbering and argument order.
 */
package app.vpn;

import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import app.channel.V2rayBoxPlugin;
import app.channel.ClearedNotifier;
import app.channel.EventDispatcher;
import app.channel.IServiceCallback;
import app.model.ServiceEvent;
import app.model.ServiceStatus;

import java.util.Iterator;
import java.util.List;

public final class CallbackStub extends Binder implements IServiceCallback {
    public final V2rayBoxPlugin plugin;

    public CallbackStub(V2rayBoxPlugin plugin) {
        attachInterface(this, "com.example.v2ray_box.IServiceCallback");
        this.plugin = plugin;
    }

    @Override // android.os.Binder, android.os.IInterface
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final void onEvent(int type, String message) {
        // type is an ordinal; a value outside ServiceEvent's range throws
        // ArrayIndexOutOfBoundsException.
        ServiceEvent event = ServiceEvent.values()[type];
        V2rayBoxPlugin plugin = this.plugin;
        plugin.onServiceEvent(event, message);
    }

    @Override
    public final void onLogLine(String line) {
        V2rayBoxPlugin plugin = this.plugin;
        // A null line changes nothing; only the plugin null check runs.
        if (line != null) {
            synchronized (plugin.logLock) {
                // Keep at most 300 lines, dropping the oldest
                if (plugin.logs.size() >= 300) {
                    plugin.logs.removeFirst();
                }
                plugin.logs.addLast(line);
            }
            // Posted after the lock is released, so the notice runs later on the main thread.
            new Handler(Looper.getMainLooper()).post(new EventDispatcher(1, plugin, line));
            return;
        }
        plugin.getClass();
    }

    @Override
    public final void onLogLines(List lines) {
        lines.getClass();
        V2rayBoxPlugin plugin = this.plugin;
        plugin.getClass();
        synchronized (plugin.logLock) {
            // The list replaces the buffer rather than extending it: from 350 lines only the last
            // 300 remain, because the first 50 are removed during the loop.
            plugin.logs.clear();
            Iterator it = lines.iterator();
            while (it.hasNext()) {
                String line = (String) it.next();
                if (plugin.logs.size() >= 300) {
                    plugin.logs.removeFirst();
                }
                plugin.logs.addLast(line);
            }
        }
        new Handler(Looper.getMainLooper()).post(new ClearedNotifier(plugin, 0));
    }

    @Override
    public final void onStatusChanged(int status) {
        ServiceStatus newStatus = ServiceStatus.values()[status];
        V2rayBoxPlugin plugin = this.plugin;
        plugin.getClass();
        newStatus.getClass();
        // postValue lets this run on a Binder thread; observers get the value on the main thread,
        // and a newer value posted before delivery replaces it.
        plugin.status.postValue(newStatus);
    }

    @Override // android.os.Binder
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
            // A parcel whose interface token differs from this descriptor is rejected before any
            // method is called.
            data.enforceInterface("com.example.v2ray_box.IServiceCallback");
        }
        // Answers with the interface descriptor.
        if (code == IBinder.INTERFACE_TRANSACTION) {
            reply.writeString("com.example.v2ray_box.IServiceCallback");
            return true;
        }
        if (code == 1) {
            onStatusChanged(data.readInt());
            reply.writeNoException();
            return true;
        }
        if (code == 2) {
            onEvent(data.readInt(), data.readString());
            reply.writeNoException();
            return true;
        }
        if (code == 3) {
            onLogLine(data.readString());
            reply.writeNoException();
            return true;
        }
        if (code != 4) {
            return super.onTransact(code, data, reply, flags);
        }
        onLogLines(data.createStringArrayList());
        reply.writeNoException();
        return true;
    }
}
