package app.platform;

import android.util.Log;

/** Reports an error from a webview channel call that has no caller to answer (logged). */
public final class ErrorReporter {
    public static void report(Throwable error) {
        Log.e("PigeonProxyApiRegistrar", error.getClass().getSimpleName() + ", Message: " + error.getMessage(), error);
    }
}
