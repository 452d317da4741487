package errors;

/** The failure of a WebView feature lookup by an unknown name. */
public final class ArgumentErrors {
    private ArgumentErrors() {}

    public static void fail(String message) {
        throw new RuntimeException(message);
    }
}
