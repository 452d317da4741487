package app.channel;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import app.model.ServiceStatus;

/**
 * The plugin's binding to the VPN or proxy service (the plugin's serviceSession). Once connected it
 * registers the plugin's callback, so that status changes, alerts and log lines come back, and
 * takes over the service's current status.
 */
public final class ServiceSession implements ServiceConnection {
    public final V2rayBoxPlugin plugin;
    public final Context context;
    // The service class this session binds, chosen by the mode when it was made.
    public final Class<?> target;
    public volatile IService service;
    public volatile boolean closed;

    public ServiceSession(V2rayBoxPlugin plugin, Context context, Class<?> target) {
        this.plugin = plugin;
        this.context = context;
        this.target = target;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        if (this.closed) {
            return;
        }
        IInterface local = binder != null ? binder.queryLocalInterface("com.example.v2ray_box.IService") : null;
        if (!(local instanceof IService)) {
            Log.w("V2rayBoxPlugin", "bound service has no IService: " + name);
            return;
        }
        IService bound = (IService) local;
        try {
            bound.registerCallback(this.plugin.callback);
            this.service = bound;
            this.plugin.status.postValue(ServiceStatus.values()[bound.getState()]);
        } catch (RemoteException e) {
            Log.w("V2rayBoxPlugin", "service callback registration failed", e);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // The service is gone; unless it reported its stop itself, the plugin learns it here.
        this.service = null;
        if (this.plugin.status.getValue() != ServiceStatus.Stopped) {
            this.plugin.status.postValue(ServiceStatus.Stopped);
        }
    }

    /**
     * Unbinds. The callback stays registered, so a stopping service still reports its last
     * status changes.
     */
    public final void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        this.service = null;
        try {
            this.context.unbindService(this);
        } catch (IllegalArgumentException e) {
            Log.w("V2rayBoxPlugin", "service was not bound", e);
        }
    }

    /** Stops the service's reports to the plugin, then unbinds. */
    public final void detach() {
        IService bound = this.service;
        if (bound != null) {
            try {
                bound.unregisterCallback(this.plugin.callback);
            } catch (RemoteException e) {
                Log.w("V2rayBoxPlugin", "service callback removal failed", e);
            }
        }
        close();
    }
}
