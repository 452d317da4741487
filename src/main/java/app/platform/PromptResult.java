package app.platform;

/** The Dart side's answer to a PromptRequest: the prompt text (null to cancel), or an error. */
public final class PromptResult {
    public final boolean failed;
    public final Throwable error;
    public final Object value;

    public PromptResult(boolean failed, Throwable error, Object value) {
        this.failed = failed;
        this.error = error;
        this.value = value;
    }
}
