/*
 * Handles the WebChromeClient calls from Dart. Kind 0 creates a new ChromeClient and registers it
 * under the identifier Dart chose. Every other kind takes the client the codec resolved from the
 * first argument and sets one of its return-value flags from the second argument. Each call
 * replies with a single null result.
 */
package webview;

import java.util.List;

import app.platform.DisplayWatcher;
import io.flutter.plugin.common.BasicMessageChannel;

/**
 * WebChromeClient API: 0 pigeon_defaultConstructor [identifier]; 1..5
 * setSynchronousReturnValueFor OnShowFileChooser, OnConsoleMessage, OnJsAlert, OnJsConfirm,
 * OnJsPrompt [client, value].
 */
public final class ChromeClientHandler extends ApiHandler {
    public ChromeClientHandler(DisplayWatcher api, int kind) {
        super(api, kind);
    }

    @Override
    protected void handle(List<?> args, BasicMessageChannel.Reply<Object> reply) {
        // For the constructor the only argument is the identifier, because no client exists yet to
        // resolve.
        if (kind == 0) {
            register(new ChromeClient(), args.get(0));
            reply.reply(wrapResult(null));
            return;
        }
        // A wrong-typed argument, or a null flag being unboxed, throws here, and onMessage turns
        // that into an error reply.
        ChromeClient client = (ChromeClient) args.get(0);
        boolean value = (Boolean) args.get(1);
        switch (kind) {
            case 1:
                client.returnValueForOnShowFileChooser = value;
                break;
            case 2:
                client.returnValueForOnConsoleMessage = value;
                break;
            case 3:
                client.returnValueForOnJsAlert = value;
                break;
            case 4:
                client.returnValueForOnJsConfirm = value;
                break;
            // Kind 5, and also any larger kind, ends up here and sets the prompt flag.
            default:
                client.returnValueForOnJsPrompt = value;
                break;
        }
        reply.reply(wrapResult(null));
    }
}
