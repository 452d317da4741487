// Stands in for io.flutter.plugin.common.BinaryMessenger (Flutter embedding). Here the only messenger is the engine's
// DartExecutor, which carries method calls, event streams and basic messages in process (see DartSide); channels
// therefore need the messenger a FlutterEngine hands out.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** A queue the handlers of a channel may run on; the in-process messenger runs every handler on the caller. */
    interface TaskQueue {}
}
