/*
 * Bundles four no-argument tasks chosen by kind: stopping an XrayCore, preparing the foreground
 * notification builder for a Service, fetching the ConnectivityManager of a VPNService, and
 * building the share provider authority for a Share. Each call reads its inputs fresh, so kind 1
 * reflects the current notification preferences every time it runs.
 */
package app.vpn;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import app.channel.V2rayBoxPlugin;
import app.channel.AppSettings;
import app.xray.XrayCore;
import com.example.v2ray_box.bg.VPNService;
import dev.fluttercommunity.plus.share.Share;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import java.util.ArrayList;

/**
 * One task class whose behavior in invoke() depends on kind. target must have the type that kind
 * expects, or the cast throws ClassCastException.
 */
public final class ServiceTask implements Function0 {
    public final Object target;
    public final int kind;

    public ServiceTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        Object obj = this.target;
        switch (kind) {
            case 0:
                XrayCore core = (XrayCore) obj;
                try {
                    core.stop();
                    return Unit.INSTANCE;
                } catch (Exception ex) {
                    // A failure to stop the core is only logged. The caller then gets the int from
                    // Log.w instead of Unit.INSTANCE.
                    return Log.w("V2Ray/BoxService", "Error stopping xray core", ex);
                }
            case 1:
                // The plugin's application context is preferred for resource lookup; when it is
                // null the service itself is used.
                Service service = ((ServiceNotification) obj).service;
                Context context = V2rayBoxPlugin.appContext;
                if (context == null) {
                    context = service;
                }
                String string = AppSettings.getPreferences().getString("flutter.notification_stop_button_text", "Stop");
                string.getClass();
                // When StringsKt.isBlank accepts the stored label, it is discarded and "Stop" is used
                // instead.
                if (StringsKt.isBlank(string)) {
                    string = null;
                }
                // So a missing, empty or whitespace-only label all end as "Stop".
                if (string == null) {
                    string = "Stop";
                }
                String iconName = AppSettings.getPreferences().getString("flutter.notification_icon_name", "");
                iconName.getClass();
                if (StringsKt.isBlank(iconName)) {
                    iconName = null;
                }
                // Falls back to the app icon, then to a system icon
                int identifier = (iconName == null || (identifier = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName())) == 0) ? context.getApplicationInfo().icon : identifier;
                // For example, a name with no matching drawable gives identifier 0, so the app
                // icon is used; if the application has no icon either, ic_dialog_info is used.
                if (identifier == 0) {
                    identifier = android.R.drawable.ic_dialog_info;
                }
                Notification.Builder builder;
                ArrayList actions = new ArrayList();
                Notification notification = new Notification();
                builder = Notification.Builder.recoverBuilder(service, notification);
                // The channel id must match an existing notification channel, or the notification
                // is not shown on platforms that use channels.
                builder.setChannelId("v2ray_box_service");
                notification.when = System.currentTimeMillis();
                notification.audioStreamType = Notification.STREAM_DEFAULT;
                builder.setShowWhen(false);
                notification.flags = Notification.FLAG_ONGOING_EVENT | notification.flags;
                builder.setContentTitle("V2Ray Box");
                notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                notification.icon = identifier;
                builder.setCategory(Notification.CATEGORY_SERVICE);
                // PRIORITY_LOW matters only where notification channels are absent; otherwise the
                // channel's importance decides.
                builder.setPriority(Notification.PRIORITY_LOW);
                // Tapping Stop sends the SERVICE_CLOSE broadcast, limited to this app's package,
                // and ServiceReceiver kind 0 answers it by stopping the service. With request code
                // 0 and the same Intent, repeat calls get the same PendingIntent, and
                // FLAG_IMMUTABLE keeps whoever fires it from altering its Intent.
                PendingIntent broadcast = PendingIntent.getBroadcast(service, 0, new Intent("com.example.v2ray_box.SERVICE_CLOSE").setPackage(service.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
                Bundle bundle = new Bundle();
                CharSequence title = string;
                ArrayList list = new ArrayList();
                ArrayList list2 = new ArrayList();
                RemoteInput[] remoteInputs = !list.isEmpty() ? (RemoteInput[]) list.toArray(new RemoteInput[list.size()]) : null;
                RemoteInput[] dataOnlyInputs = !list2.isEmpty() ? (RemoteInput[]) list2.toArray(new RemoteInput[list2.size()]) : null;
                // The action has no icon and carries an empty extras bundle.
                builder.addAction(new Notification.Action.Builder(null, title, broadcast).addExtras(bundle).build());
                // The builder is returned unbuilt, so the caller finishes it and calls build().
                return builder;
            case 2:
                // "connectivity" is Context.CONNECTIVITY_SERVICE; getClass throws
                // NullPointerException if the service is unavailable.
                Object systemService = ((VPNService) obj).getSystemService("connectivity");
                systemService.getClass();
                return (ConnectivityManager) systemService;
            default:
                // The authority is built from the activity's package, or from share.context when no
                // activity is set. For example, package x.y yields "x.y.flutter.share_provider".
                Share share = (Share) obj;
                Context source = share.activity;
                if (source == null) {
                    source = share.context;
                }
                return source.getPackageName() + ".flutter.share_provider";
        }
    }
}
