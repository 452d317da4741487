/*
 * Dispatches the WebView calls from Dart. Kind 0 builds a WebView with the host's context and
 * registers it. Kind 19 sets the static debugging switch. Every other kind casts the first
 * argument to the WebView and calls one method on it. Getters store their value in result, and a
 * single reply after the switch sends it. Kind 17 instead replies from the JavaScript callback.
 */
package webview;

import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.Map;

import app.platform.DisplayWatcher;
import app.platform.JsMessageChannel;
import io.flutter.plugin.common.BasicMessageChannel;

/**
 * WebView API. kind: 0 pigeon_defaultConstructor [identifier]; 1 setDownloadListener; 2 settings
 * [webView, identifier]; 3 setWebChromeClient; 4 setBackgroundColor; 5 destroy; 6 loadData;
 * 7 loadDataWithBaseUrl; 8 loadUrl; 9 postUrl; 10 getUrl; 11 goForward; 12 canGoBack;
 * 13 canGoForward; 14 goBack; 15 reload; 16 clearCache; 17 evaluateJavascript (answered when the
 * page returns); 18 getTitle; 19 setWebContentsDebuggingEnabled [enabled]; 20 setWebViewClient;
 * 21 addJavaScriptChannel [webView, channel]; 22 removeJavaScriptChannel [webView, name].
 */
public final class WebViewHandler extends ApiHandler {
    public WebViewHandler(DisplayWatcher api, int kind) {
        super(api, kind);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void handle(List<?> args, BasicMessageChannel.Reply<Object> reply) {
        if (kind == 0) {
            register(new WebView(api.host.context), args.get(0));
            reply.reply(wrapResult(null));
            return;
        }
        // This must be checked before the WebView cast below, because here the first argument is
        // the boolean flag, and casting it would throw.
        if (kind == 19) {
            WebView.setWebContentsDebuggingEnabled((Boolean) args.get(0));
            reply.reply(wrapResult(null));
            return;
        }
        WebView webView = (WebView) args.get(0);
        // Stays null for the calls that return nothing, so those reply with a one-element list
        // holding null.
        Object result = null;
        switch (kind) {
            case 1:
                webView.setDownloadListener((DownloadListener) args.get(1));
                break;
            case 2:
                // Registers the WebView's settings object under the identifier Dart passed second,
                // so later settings calls can refer to it.
                register(webView.getSettings(), args.get(1));
                break;
            case 3:
                webView.setWebChromeClient((WebChromeClient) args.get(1));
                break;
            case 4:
                // The codec can deliver either an Integer or a Long. For example, opaque black
                // 0xFF000000 is 4278190080, which is too large for an int, so it arrives as a
                // Long; intValue keeps its low 32 bits, giving -16777216, the same ARGB color.
                webView.setBackgroundColor(((Number) args.get(1)).intValue());
                break;
            case 5:
                webView.destroy();
                break;
            case 6:
                webView.loadData((String) args.get(1), (String) args.get(2), (String) args.get(3));
                break;
            case 7:
                webView.loadDataWithBaseURL((String) args.get(1), (String) args.get(2), (String) args.get(3),
                        (String) args.get(4), (String) args.get(5));
                break;
            case 8:
                // This is an unchecked cast: the headers map is passed on as the codec decoded it.
                webView.loadUrl((String) args.get(1), (Map<String, String>) args.get(2));
                break;
            case 9:
                webView.postUrl((String) args.get(1), (byte[]) args.get(2));
                break;
            case 10:
                result = webView.getUrl();
                break;
            case 11:
                webView.goForward();
                break;
            case 12:
                result = webView.canGoBack();
                break;
            case 13:
                result = webView.canGoForward();
                break;
            case 14:
                webView.goBack();
                break;
            case 15:
                webView.reload();
                break;
            case 16:
                webView.clearCache((Boolean) args.get(1));
                break;
            case 17:
                // Returns without the trailing reply; the reply is sent once, when the page hands
                // back the script's result.
                webView.evaluateJavascript((String) args.get(1), value -> reply.reply(wrapResult(value)));
                return;
            case 18:
                result = webView.getTitle();
                break;
            case 20:
                webView.setWebViewClient((WebViewClient) args.get(1));
                break;
            case 21: {
                JsMessageChannel channel = (JsMessageChannel) args.get(1);
                // The channel's name becomes the JavaScript global object name, and that same name
                // is what kind 22 passes to remove it.
                webView.addJavascriptInterface(channel, channel.channelName);
                break;
            }
            case 22:
                webView.removeJavascriptInterface((String) args.get(1));
                break;
            // Kinds 0 and 19 have already returned, so they never reach this point. Any other
            // unlisted kind throws, and onMessage replies with the error.
            default:
                throw new IllegalArgumentException("Unknown WebView call " + kind);
        }
        reply.reply(wrapResult(result));
    }
}
