package app.platform;

/** The webview client API behind a PromptRequest; it reports failed answers to its reporter. */
public final class PromptCallback {
    public final ErrorReporter reporter;

    public PromptCallback(ErrorReporter reporter) {
        this.reporter = reporter;
    }
}
