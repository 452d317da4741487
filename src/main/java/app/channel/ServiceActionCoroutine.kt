/*
 * Handles a numeric service command. Command 0 replaces the status controller and command 1
 * replaces the log controller, each after a 500 ms delay. Any other value stops a running service
 * and launches the service intent. In vpn mode, it first asks for permission on the main thread
 * and gives up if permission is denied.
 */
package app.channel

import android.os.Build
import android.util.Log
import app.core.MessageKind
import app.core.ProxyController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

internal suspend fun V2rayBoxPlugin.serviceAction(command: Int) {
    when (command) {
        0 -> {
            // The old controller is stopped before its field is replaced, so only one status
            // controller is held.
            delay(500); statusController?.stop()
            statusController = ProxyController(MessageKind.Status, this).apply { start() }
        }
        1 -> {
            delay(500); logController?.stop()
            logController = ProxyController(MessageKind.Log, this).apply { start() }
        }
        else -> {
            val serviceWasRunning = AppSettings.stopIfRunning()
            if (serviceWasRunning) serviceSession?.close()

            if (AppSettings.mode() == "vpn") {
                // If permission is not granted, nothing is started and only a debug log records
                // it.
                val granted = withContext(Dispatchers.Main) { requestVpnPermission() }
                if (!granted) {
                    Log.d("V2rayBoxPlugin", "VPN permission required")
                    return
                }
            }

            val appContext = V2rayBoxPlugin.applicationContext
            // With no application context, the start is skipped silently.
            if (appContext != null) {
                // runBlocking blocks the current thread until the intent is built.
                val serviceIntent = runBlocking { vpnServiceIntent(appContext) }
                // Android O and later require startForegroundService to start a service from the
                // background.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    appContext.startForegroundService(serviceIntent)
                } else {
                    appContext.startService(serviceIntent)
                }
            }
        }
    }
}
