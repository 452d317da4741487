/*
 * Switches the saved engine to "xray" or "singbox". It validates the argument and returns early
 * when the engine is unchanged. Otherwise it stops the active service and any running sing-box
 * process, clears the current controller, saves the choice under flutter.core_engine, and clears
 * the active engine. Nothing is restarted here, so the next start picks up the new engine.
 */
package app.channel

import android.content.Intent
import android.util.Log
import app.core.ProxyController
import app.core.SingboxProcessState
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

internal suspend fun V2rayBoxPlugin.switchCore(call: MethodCall, result: MethodChannel.Result) {
    try {
        val appContext = V2rayBoxPlugin.applicationContext
        if (appContext == null) {
            result.error("no_context", "Application context not available", null)
            return
        }

        // Input is normalised, so " Xray " becomes "xray". A non-String argument throws, and the
        // error is reported as switch_core_error.
        val engine = (call.arguments as String).trim().lowercase()
        if (engine != "xray" && engine != "singbox") {
            result.error("invalid_engine", "Engine must be 'xray' or 'singbox'", null)
            return
        }
        // Choosing the current engine again is a no-op that succeeds.
        if (AppSettings.engine() == engine) {
            result.success(true)
            return
        }

        V2rayBoxPlugin.logStopRequest(this, "core switch requested")
        postStatus("core switch requested")
        if (V2rayBoxPlugin.isServiceActive(this)) {
            Log.d("V2rayBoxPlugin", "Stopping service before switching core to $engine")
            appContext.sendBroadcast(Intent("com.example.v2ray_box.SERVICE_CLOSE").setPackage(appContext.packageName))
            waitForStop(6000L)
            delay(400)
        }

        // Either the flag or isRunning() reporting true is enough to stop the process.
        if (SingboxProcessState.running || SingboxProcessState.isRunning()) {
            Log.d("V2rayBoxPlugin", "Stopping stale sing-box process before core switch")
            SingboxProcessState.stopProcess()
        }

        ProxyController.current = null
        AppSettings.appContext.also { _ ->
            AppSettings.preferences().edit().putString("flutter.core_engine", engine).apply()
            // The active engine is left empty; restartService sets it again when it resolves the
            // engine.
            AppSettings.setActiveEngine("")
        }
        result.success(true)
    } catch (e: Throwable) {
        result.error("switch_core_error", e.message, null)
        // The error is reported before the cancellation is rethrown.
        if (e is CancellationException) throw e
    }
}
