/*
 * Static helpers for waiting on and ending a child process, building the service notification
 * channel and parsing a language range, plus two empty hooks.
 */
package app.vpn;

import android.app.NotificationManager;
import android.app.NotificationChannel;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public abstract class VpnUtils {
    public static void waitForExit(Process process) throws InterruptedException {
        // Waits up to one second and drops the boolean that says whether the process ended.
        process.waitFor(1000L, TimeUnit.MILLISECONDS);
    }

    public static boolean waitForTermination(Process process) throws InterruptedException {
        // Returns true only if the process exited within 1.2 seconds.
        return process.waitFor(1200L, TimeUnit.MILLISECONDS);
    }

    public static void destroyProcess(Process process) {
        // Ends the process without waiting; waitForTermination can then confirm that it exited.
        process.destroyForcibly();
    }

    public static NotificationChannel createServiceChannel() {
        // IMPORTANCE_LOW shows without sound.
        return new NotificationChannel("v2ray_box_service", "V2Ray Box Service", NotificationManager.IMPORTANCE_LOW);
    }

    public static Locale.LanguageRange createLanguageRange(String range) {
        // Throws IllegalArgumentException if the text is not a valid language range.
        return new Locale.LanguageRange(range);
    }

    public static void init() {
    }

    public static void noop() {
    }
}
