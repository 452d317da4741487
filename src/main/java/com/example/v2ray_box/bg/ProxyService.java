/*
 * Android service that forwards its lifecycle to a VpnController: binding returns the controller's
 * binder, each start command starts it, and destruction stops it before the base cleanup.
 */
package com.example.v2ray_box.bg;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.vpn.VpnCallback;
import app.vpn.VpnController;

public final class ProxyService extends Service implements VpnCallback {
    public final VpnController controller = new VpnController(this, this);

    @Override
    public IBinder onBind(Intent intent) {
        return controller.binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        controller.start();
        // If the process is killed, the system does not restart the service unless a start intent
        // is pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        controller.stop();
        super.onDestroy();
    }

}
