// Stands in for io.flutter.embedding.engine.dart.DartExecutor (Flutter embedding). No Dart VM runs here:
// executeDartEntrypoint records the entrypoint (read it with getExecutedEntrypoint()), and the executor is the
// engine's in-process BinaryMessenger, whose Dart half is getDartSide() (see DartSide for the driver API).
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.List;

public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";

    private final DartSide dartSide = new DartSide();
    private volatile DartEntrypoint executedEntrypoint;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint, List<String> dartEntrypointArgs) {
        if (executedEntrypoint != null) {
            Log.w(TAG, "Attempted to run a DartExecutor that is already running.");
            return;
        }
        executedEntrypoint = dartEntrypoint;
    }

    /** Stand-in only: the entrypoint this engine ran (null before executeDartEntrypoint). */
    public DartEntrypoint getExecutedEntrypoint() {
        return executedEntrypoint;
    }

    /** Stand-in only: the Dart half of this engine's messenger. */
    public DartSide getDartSide() {
        return dartSide;
    }

    /** Called by FlutterEngine.destroy(): messages to and from a destroyed engine are dropped. */
    public void onDetachedFromJNI() {
        dartSide.detach();
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }
}
