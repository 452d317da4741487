package app.vpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * The foreground notification of the VPN and proxy services, with its Stop action. The builder
 * (ServiceTask kind 1) is made once, on the first show().
 */
public final class ServiceNotification {
    public static final int NOTIFICATION_ID = 1;

    public final Service service;
    public final Lazy builder = LazyKt.lazy(new ServiceTask(1, this));
    public boolean shown;

    public ServiceNotification(Service service) {
        this.service = service;
    }

    public void show() {
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(VpnUtils.createServiceChannel());
        service.startForeground(NOTIFICATION_ID, ((Notification.Builder) builder.getValue()).build());
        shown = true;
    }

    public void close() {
        if (shown) {
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
            shown = false;
        }
    }
}
