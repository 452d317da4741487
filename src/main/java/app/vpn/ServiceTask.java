package app.vpn;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import app.channel.BoxPlugin;
import app.channel.PluginPreferences;
import app.xray.XrayCore;
import com.example.v2ray_box.bg.VPNService;

import java.util.ArrayList;

/**
 * One task class whose behavior in c() depends on kind. target must have the type that kind
 * expects, or the cast throws ClassCastException.
 */
public final class ServiceTask implements y2.a_2 {
    public final Object target;
    public final int kind;

    public ServiceTask(int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public final Object c() {
        int kind = this.kind;
        Object obj = this.target;
        switch (kind) {
            case 0:
                XrayCore core = (XrayCore) obj;
                try {
                    core.stop();
                    return p2.g_2.a;
                } catch (Exception ex) {
                    // A failure to stop the core is only logged. The caller then gets the int from
                    // Log.w instead of p2.g_2.a.
                    return Log.w("V2Ray/BoxService", "Error stopping xray core", ex);
                }
            case 1:
                Service service = ((ServiceNotification) obj).service;
                // The plugin's application context is preferred; the service itself is used only
                // when that context is null.
                Context context = BoxPlugin.appContext;
                if (context == null) {
                    context = service;
                }
                String string = PluginPreferences.get().getString("flutter.notification_stop_button_text", "Stop");
                string.getClass();
                // When e3.h_2.l0 accepts the stored label, it is discarded and "Stop" is used
                // instead.
                if (e3.h_2.l0(string)) {
                    string = null;
                }
                if (string == null) {
                    string = "Stop";
                }
                // getIdentifier returns 0 for a name with no drawable in this package, so an
                // unknown icon name ends up on the fallbacks below.
                String iconName = PluginPreferences.get().getString("flutter.notification_icon_name", "");
                iconName.getClass();
                if (e3.h_2.l0(iconName)) {
                    iconName = null;
                }
                // Falls back to the app icon, then to a system icon
                int identifier = (iconName == null || (identifier = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName())) == 0) ? context.getApplicationInfo().icon : identifier;
                if (identifier == 0) {
                    identifier = android.R.drawable.ic_dialog_info;
                }
                m.c_2 builder = new m.c_2();
                ArrayList actions = new ArrayList();
                builder.b = actions;
                builder.c = new ArrayList();
                builder.d_2 = new ArrayList();
                builder.h_3 = true;
                Notification notification = new Notification();
                builder.m_3 = notification;
                builder.a = service;
                builder.k = "v2ray_box_service";
                notification.when = System.currentTimeMillis();
                notification.audioStreamType = -1;
                builder.g = 0;
                builder.n = new ArrayList();
                builder.l = true;
                builder.h_3 = false;
                notification.flags = 2 | notification.flags;
                builder.e_3 = m.c_2.b("V2Ray Box");
                notification.flags |= 8;
                notification.icon = identifier;
                builder.i = "service";
                builder.g = -1;
                // 67108864 is PendingIntent.FLAG_IMMUTABLE
                PendingIntent broadcast = PendingIntent.getBroadcast(service, 0, new Intent("com.example.v2ray_box.SERVICE_CLOSE").setPackage(service.getPackageName()), 67108864);
                Bundle bundle = new Bundle();
                CharSequence title = m.c_2.b(string);
                ArrayList list = new ArrayList();
                ArrayList list2 = new ArrayList();
                // Both input lists are always empty here, so both arrays are always null.
                m.e_2[] remoteInputs = !list.isEmpty() ? (m.e_2[]) list.toArray(new m.e_2[list.size()]) : null;
                m.e_2[] dataOnlyInputs = !list2.isEmpty() ? (m.e_2[]) list2.toArray(new m.e_2[list2.size()]) : null;
                // The Stop action sends a SERVICE_CLOSE broadcast limited to this package.
                // ServiceReceiver turns that broadcast into service.stop().
                actions.add(new m.b_2(null, title, broadcast, bundle, dataOnlyInputs));
                return builder;
            case 2:
                // If the lookup returns null, getClass() throws NullPointerException here.
                Object systemService = ((VPNService) obj).getSystemService("connectivity");
                systemService.getClass();
                return (ConnectivityManager) systemService;
            default:
                // The authority is built from the activity's package, or from share.a when no
                // activity is set. For example, package x.y yields "x.y.flutter.share_provider".
                n2.j0_2 share = (n2.j0_2) obj;
                Context source = (Activity) share.b;
                if (source == null) {
                    source = share.a;
                }
                return source.getPackageName() + ".flutter.share_provider";
        }
    }
}
