package app.vpn;

/**
 * The webview plugin's ResultCompat: wraps the kotlin.Result that a pigeon callback delivers
 * (CallbackAdapter kind 4 hands it on).
 */
public final class ResultCompat {
    public final Object result;

    public ResultCompat(Object result) {
        this.result = result;
    }
}
