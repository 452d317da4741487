package com.ixronex.ixronex_app;

import a2.f_2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.SystemClock;
import android.util.Log;

import device.DeviceChannelHandler;

import e.q0_2;

import g2.i_2;

import io.flutter.plugins.GeneratedPluginRegistrant;

import w1.c_2;

import vpn.probe.ConnectivityWatchdog;

import x1.a_2;
import x1.b_2;

/**
 * Сторож туннеля (Android). Срабатывает по тику будильника или по смене сети
 * и поднимает фоновый движок с проверкой туннеля.
 */
public final class WatchdogReceiver extends BroadcastReceiver {
    // Время последней обработанной смены сети — отсекаем всплеск событий.
    public static long lastNetChangeMs = 0;
    public static boolean running;
    public static c_2 engine;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final boolean netChange = "com.ixronex.ixronex_app.NET_CHANGED".equals(intent.getAction());
        if (!"com.ixronex.ixronex_app.WATCHDOG_TICK".equals(intent.getAction()) && !netChange)
            return;
        final Context app = context.getApplicationContext();
        if (netChange) {
            long now = SystemClock.elapsedRealtime();
            // Drops net changes within 25 s of the last handled one, e.g. events at 10 000 and 30
            // 000 ms keep only the first. Since the field starts at 0, events in the first 25 s
            // after boot are dropped too.
            if (now - lastNetChangeMs < 25000) return;
            lastNetChangeMs = now;
            Log.i("IxroNex", "Сторож: сеть сменилась — проверяю туннель сразу");
        }
        SharedPreferences sp = app.getSharedPreferences("FlutterSharedPreferences",
                Context.MODE_PRIVATE);
        if (!sp.getBoolean("flutter.gv_watchdog_active", false)) {
            Log.i("IxroNex", "Сторож: неактивен — стоп");
            return;
        }
        // keepalive выключен — проверку не поднимаем.
        if (!sp.getBoolean("flutter.gv_keepalive", true)) {
            // The alarm is re-armed even when checks are off, so later ticks see a re-enabled
            // setting.
            ConnectivityWatchdog.scheduleWatchdogAlarm(app);
            return;
        }
        if (VpnService.prepare(app) != null) {
            ConnectivityWatchdog.scheduleWatchdogAlarm(app);
            return;
        }  // нет согласия VPN
        try {
            // a() is called on the engine from an earlier run before a new one replaces it.
            if (engine != null) engine.a();
            f_2 loader = (f_2) q0_2.y().f;
            loader.d(app);
            loader.a(app, null);
            c_2 newEngine = new c_2(app);
            b_2 executor = newEngine.c;
            GeneratedPluginRegistrant.registerWith(newEngine);
            new i_2(executor.j, "ixronex/device", 1).b(new DeviceChannelHandler(app));
            executor.b(
                    new a_2(loader.e_3.b, "watchdogEntry"), null);
            engine = newEngine;
        } catch (Exception e) {
            Log.e("IxroNex", "Сторож: не смог поднять проверку: " + e.getMessage());
        }
        // Reached even when the start above failed: a net change re-registers the network watch, a
        // tick re-arms the alarm.
        if (netChange) {
            ConnectivityWatchdog.registerNetworkWatch(app);
        } else {
            ConnectivityWatchdog.scheduleWatchdogAlarm(app);
        }
    }
}
