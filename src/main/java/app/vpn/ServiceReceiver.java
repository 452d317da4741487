/*
 * Handles broadcasts for two owners chosen by kind. Kind 0 drives a BoxService from idle-mode
 * changes and from close and reload actions; any other kind finishes a WebViewActivity when it
 * receives "close action".
 */
package app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import app.channel.V2rayBoxPlugin;
import app.model.ServiceStatus;
import io.flutter.plugins.urllauncher.WebViewActivity;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

public final class ServiceReceiver extends BroadcastReceiver {
    public final Object target;
    public final int kind;

    public ServiceReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                BoxService service = (BoxService) this.target;
                context.getClass();
                intent.getClass();
                // A broadcast without an action, or with an action not listed below, is ignored.
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case "android.os.action.DEVICE_IDLE_MODE_CHANGED":
                            // Idle-mode changes are only logged, and nothing happens at all while
                            // the plugin's PowerManager is null.
                            PowerManager powerManager = V2rayBoxPlugin.powerManager;
                            if (powerManager != null) {
                                if (powerManager.isDeviceIdleMode()) {
                                    Log.d("V2Ray/BoxService", "Device entered idle mode");
                                } else {
                                    Log.d("V2Ray/BoxService", "Device exited idle mode");
                                }
                                break;
                            }
                            break;
                        case "com.example.v2ray_box.SERVICE_CLOSE":
                            // The notification's Stop button sends this action, as the
                            // PendingIntent built in ServiceTask shows.
                            service.stop();
                            break;
                        case "com.example.v2ray_box.SERVICE_RELOAD":
                            // Reload runs in this order: reset the logger, report Starting, call
                            // shutdown(false, true), then run a ServiceCoroutine and block this
                            // thread until it finishes. The target must also be a VpnController,
                            // or the cast throws ClassCastException.
                            service.logger.reset();
                            service.status.postValue(ServiceStatus.Starting);
                            service.shutdown(false, true);
                            try {
                            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new ServiceCoroutine((VpnController) service, null, 1));
                            } catch (InterruptedException e) {
                                // An interrupt while waiting keeps the thread's interrupted flag
                                // set instead of losing it.
                                Thread.currentThread().interrupt();
                            }
                            break;
                    }
                }
                break;
            default:
                if ("close action".equals(intent.getAction())) {
                    ((WebViewActivity) this.target).finish();
                    break;
                }
                break;
        }
    }
}
