/*
 * Handles a periodic watchdog tick and a network-change broadcast, and drops a network change that
 * comes within 25 seconds of the last one it handled. Unless the preferences switch it off or VPN
 * consent is missing, each pass replaces the previous headless Flutter engine with a fresh one
 * that registers plugins, serves the ixronex/device channel and runs watchdogEntry. It then
 * rearms: a network change re-registers the network watch, and a tick schedules the next alarm.
 */
package com.ixronex.ixronex_app;

import io.flutter.embedding.engine.loader.FlutterLoader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.SystemClock;
import android.util.Log;

import app.platform.NativeCallHandler;

import io.flutter.FlutterInjector;

import io.flutter.plugin.common.MethodChannel;

import io.flutter.plugins.GeneratedPluginRegistrant;

import io.flutter.embedding.engine.FlutterEngine;

import vpn.probe.ConnectivityWatchdog;

import io.flutter.embedding.engine.dart.DartExecutor.DartEntrypoint;
import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Сторож туннеля (Android). Срабатывает по тику будильника или по смене сети
 * и поднимает фоновый движок с проверкой туннеля.
 */
public final class WatchdogReceiver extends BroadcastReceiver {
    // Время последней обработанной смены сети — отсекаем всплеск событий.
    public static long lastNetChangeMs = 0;
    public static boolean active;
    /**
     * Kept static so that the next pass can destroy the engine this one started.
     */
    public static FlutterEngine engine;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final boolean netChange = "com.ixronex.ixronex_app.NET_CHANGED".equals(intent.getAction());
        if (!"com.ixronex.ixronex_app.WATCHDOG_TICK".equals(intent.getAction()) && !netChange)
            return;
        final Context app = context.getApplicationContext();
        if (netChange) {
            long now = SystemClock.elapsedRealtime();
            // Example: with the last change handled at 100000 ms, an event at 120000 gives a gap
            // of 20000, under 25000, so it is dropped without rearming; an event at 126000 gives
            // 26000, so it runs and becomes the new baseline.
            if (now - lastNetChangeMs < 25000) return;
            lastNetChangeMs = now;
            Log.i("IxroNex", "Сторож: сеть сменилась — проверяю туннель сразу");
        }
        SharedPreferences prefs = app.getSharedPreferences("FlutterSharedPreferences",
                Context.MODE_PRIVATE);
        if (!prefs.getBoolean("flutter.gv_watchdog_active", false)) {
            // Returns without scheduling an alarm, so the tick chain ends here.
            Log.i("IxroNex", "Сторож: неактивен — стоп");
            return;
        }
        // keepalive выключен — проверку не поднимаем.
        if (!prefs.getBoolean("flutter.gv_keepalive", true)) {
            // Keepalive defaults to on; when it is off, only the next alarm is scheduled.
            ConnectivityWatchdog.scheduleWatchdogAlarm(app);
            return;
        }
        if (VpnService.prepare(app) != null) {
            ConnectivityWatchdog.scheduleWatchdogAlarm(app);
            return;
        }  // нет согласия VPN
        try {
            // destroy() is called on the engine from an earlier run before a new one replaces it.
            if (engine != null) engine.destroy();
            FlutterLoader loader = FlutterInjector.instance().flutterLoader();
            loader.startInitialization(app);
            loader.ensureInitializationComplete(app, null);
            FlutterEngine newEngine = new FlutterEngine(app);
            DartExecutor executor = newEngine.getDartExecutor();
            GeneratedPluginRegistrant.registerWith(newEngine);
            // Registered before the entrypoint runs, so watchdogEntry can call native code right
            // away.
            new MethodChannel(executor.getBinaryMessenger(), "ixronex/device").setMethodCallHandler(new NativeCallHandler(0, app));
            executor.executeDartEntrypoint(
                    new DartEntrypoint(loader.findAppBundlePath(), "watchdogEntry"), null);
            engine = newEngine;
        } catch (Exception e) {
            // Falls through to the rearm step below, so a failed start still schedules the next
            // check.
            Log.e("IxroNex", "Сторож: не смог поднять проверку: " + e.getMessage());
        }
        if (netChange) {
            ConnectivityWatchdog.registerNetworkWatch(app);
        } else {
            ConnectivityWatchdog.scheduleWatchdogAlarm(app);
        }
    }
}
