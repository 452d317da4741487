package app.platform;

/**
 * A JavaScript prompt waiting for the Dart side's answer (the webview client's onJsPrompt): its
 * callback owns the error reporter used when the answer fails. code is the class's pigeon id.
 */
public final class PromptRequest {
    public static int code;

    public final PromptCallback callback;

    public PromptRequest(PromptCallback callback) {
        this.callback = callback;
    }
}
