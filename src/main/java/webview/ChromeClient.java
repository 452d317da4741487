package webview;

import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The WebChromeClient made for the Dart side. Each flag is what the matching callback returns:
 * true means the app takes the event over instead of the WebView's default. This app has no Dart
 * callback for the events, so a taken-over dialog is dismissed (alert confirmed, confirm and prompt
 * cancelled, file chooser answered with no file) rather than left open.
 */
public final class ChromeClient extends WebChromeClient {
    public volatile boolean returnValueForOnShowFileChooser;
    public volatile boolean returnValueForOnConsoleMessage;
    public volatile boolean returnValueForOnJsAlert;
    public volatile boolean returnValueForOnJsConfirm;
    public volatile boolean returnValueForOnJsPrompt;

    @Override
    public boolean onShowFileChooser(
            WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        if (returnValueForOnShowFileChooser) {
            filePathCallback.onReceiveValue(null);
        }
        return returnValueForOnShowFileChooser;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return returnValueForOnConsoleMessage;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        if (returnValueForOnJsAlert) {
            result.confirm();
        }
        return returnValueForOnJsAlert;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        if (returnValueForOnJsConfirm) {
            result.cancel();
        }
        return returnValueForOnJsConfirm;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (returnValueForOnJsPrompt) {
            result.cancel();
        }
        return returnValueForOnJsPrompt;
    }
}
