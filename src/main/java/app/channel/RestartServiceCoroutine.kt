/*
 * Restarts the running proxy with a new link. It resolves the engine, writes the config, and saves
 * the config path and profile name. Only if the service is Started does it stop the service, wait,
 * and start the engine again. A per-call restart id lets a newer overlapping restart take over: a
 * superseded call reports success without starting anything.
 */
package app.channel

import android.content.Intent
import android.util.Log
import app.vpn.bridge.BridgeUtils
import app.model.ServiceStatus as ServiceState
import app.core.CoreConfigs
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

internal suspend fun V2rayBoxPlugin.restartService(call: MethodCall, result: MethodChannel.Result) {
    try {
        // Each call takes a fresh id. It is checked with isCurrentRestart at two points so that
        // only the latest restart goes on.
        val restartId = restartCounter.incrementAndGet()
        val appContext = V2rayBoxPlugin.applicationContext
        if (appContext == null) {
            result.error("no_context", "Application context not available", null)
            return
        }

        val args = call.arguments as Map<*, *>
        // A missing link becomes an empty string and is still resolved and written.
        val link = args["link"] as String? ?: ""
        val engine = CoreConfigs.resolve(AppSettings.engine(), link).also(AppSettings::setActiveEngine)
        val configPath = BridgeUtils.writeConfigAndGetPath(appContext, link, engine)
        AppSettings.setConfigPath(configPath)
        AppSettings.setProfileName(args["name"] as String? ?: "")

        // By this point the config and name are already saved, even if this restart is superseded
        // or the service is stopped.
        if (!V2rayBoxPlugin.isCurrentRestart(this, restartId)) {
            Log.d("V2rayBoxPlugin", "restart cancelled before service check")
            result.success(true)
            return
        }
        // If the service is not Started, only the saved settings change and nothing is started.
        if (processState.current() != ServiceState.Started) {
            result.success(true)
            return
        }

        val serviceWasRunning = AppSettings.stopIfRunning()
        if (serviceWasRunning) serviceSession?.close()

        appContext.sendBroadcast(Intent("com.example.v2ray_box.SERVICE_CLOSE").setPackage(appContext.packageName))

        // Waits up to 6000 ms for the stop, then 400 ms more before starting again.
        waitForStop(6000L)
        delay(400)

        if (!V2rayBoxPlugin.isCurrentRestart(this, restartId)) {
            Log.d("V2rayBoxPlugin", "restart cancelled after stop/wait")
            result.success(true)
            return
        }

        startEngine()
        result.success(true)
    } catch (e: Throwable) {
        result.error("restart_error", e.message, null)
        // The Flutter result is answered first, then the cancellation is rethrown so it still
        // propagates.
        if (e is CancellationException) throw e
    }
}
