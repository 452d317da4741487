/*
 * Reacts to boot, quick-boot power-on and own-package-replaced broadcasts by starting a headless
 * Flutter engine that runs the Dart entrypoint bootEntry. It goes ahead only when the autoconnect
 * preference is set and VPN consent was already given, and at most once per process, which the
 * static engine field tracks.
 */
package com.ixronex.ixronex_app;

import io.flutter.embedding.engine.loader.FlutterLoader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.util.Log;

import io.flutter.FlutterInjector;

import io.flutter.plugins.GeneratedPluginRegistrant;

import io.flutter.embedding.engine.FlutterEngine;

import io.flutter.embedding.engine.dart.DartExecutor.DartEntrypoint;

/**
 * Автозапуск туннеля после перезагрузки и после обновления самого приложения.
 */
public final class BootReceiver extends BroadcastReceiver {
    /**
     * Set only after an engine has started successfully and never cleared here, so for the life of
     * the process later broadcasts return early.
     */
    public static FlutterEngine engine;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !"android.intent.action.QUICKBOOT_POWERON".equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;

        // Тумблер в настройках: если автозапуск выключен — выходим молча.
        SharedPreferences prefs =
                context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // Read from the shared_preferences plugin's store, where Dart keys get the flutter.
        // prefix; a key that was never written counts as off.
        if (!prefs.getBoolean("flutter.gv_autoconnect", false)) return;

        // Без согласия на VPN поднять туннель нельзя — пропускаем.
        if (VpnService.prepare(context) != null) {
            // A non-null result is the consent intent, and a receiver cannot show that to the
            // user.
            Log.i("IxroNex",
                    "Автозапуск: нет разрешения на VPN — пропускаем");
            return;
        }

        if (engine != null) return;          // уже поднято
        Context appContext = context.getApplicationContext();
        try {
            FlutterLoader loader = FlutterInjector.instance().flutterLoader();
            loader.startInitialization(appContext);
            // Blocks until the Flutter loader is ready, which the engine and the bundle path below
            // both need.
            loader.ensureInitializationComplete(appContext, null);
            FlutterEngine newEngine = new FlutterEngine(appContext);
            GeneratedPluginRegistrant.registerWith(newEngine);
            newEngine.getDartExecutor().executeDartEntrypoint(
                    new DartEntrypoint(loader.findAppBundlePath(), "bootEntry"), null);
            engine = newEngine;
            Log.i("IxroNex", "Автозапуск после перезагрузки: поднимаю VPN");
        } catch (Exception e) {
            // Errors are only logged; engine stays null, so the next matching broadcast tries
            // again.
            Log.e("IxroNex", "Автозапуск не удался: " + e.getMessage());
        }
    }
}
