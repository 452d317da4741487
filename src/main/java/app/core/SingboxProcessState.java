package app.core;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import app.vpn.StatusListener;
import app.vpn.VpnUtils;
import kotlin.text.Regex;

/**
 * The sing-box core: an executable shipped as libsingbox.so in the app's native library dir,
 * started as a process (`libsingbox.so run -c <config>`). ProcessMonitor drains its output and
 * clears running and process when it exits.
 */
public final class SingboxProcessState {
    public static volatile boolean running;
    public static volatile Process process;
    // Log lines dropped even when they pass CallbackAdapter's level check: routine connection errors.
    public static Regex logFilter = new Regex("use of closed network connection|connection reset by peer|broken pipe|context canceled");
    public static volatile StatusListener logListener;

    private SingboxProcessState() {
    }

    public static File executable(Context context) {
        return new File(context.getApplicationInfo().nativeLibraryDir, "libsingbox.so");
    }

    public static synchronized void start(Context context, String configPath) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(executable(context).getAbsolutePath(), "run", "-c", configPath);
        builder.directory(new File(configPath).getParentFile());
        builder.redirectErrorStream(true);
        Process started = builder.start();
        process = started;
        running = true;
        new Thread(new ProcessMonitor(started, 0), "singbox-output").start();
        new Thread(new ProcessMonitor(started, 1), "singbox-exit").start();
    }

    public static boolean isRunning() {
        Process current = process;
        return current != null && current.isAlive();
    }

    /** Ends the process: a normal destroy, forced when it has not exited within 1.2 s. */
    public static synchronized void stopProcess() throws InterruptedException {
        Process current = process;
        if (current != null) {
            current.destroy();
            if (!VpnUtils.waitForTermination(current)) {
                VpnUtils.destroyProcess(current);
                VpnUtils.waitForExit(current);
            }
        }
        running = false;
        if (process == current) {
            process = null;
        }
    }

    /** stopProcess under the name ProcessStopTask uses. */
    public static void stop() throws InterruptedException {
        stopProcess();
    }

    /** The first line of `libsingbox.so version`, trimmed; "" when it cannot be run. */
    public static String readVersion(Context context) {
        try {
            Process versionProcess = new ProcessBuilder(executable(context).getAbsolutePath(), "version")
                    .redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(versionProcess.getInputStream(), StandardCharsets.UTF_8))) {
                String line = reader.readLine();
                versionProcess.waitFor();
                return line != null ? line.trim() : "";
            }
        } catch (IOException | InterruptedException e) {
            Log.w("V2Ray/SingboxProcess", "cannot read sing-box version: " + e.getMessage());
            return "";
        }
    }
}
