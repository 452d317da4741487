package webview;

/** Argument checks (Kotlin's require / IllegalArgumentException). */
public final class Checks {
    private Checks() {}

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
