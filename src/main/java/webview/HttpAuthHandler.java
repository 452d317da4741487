/*
 * Answers the HTTP authentication calls from Dart on the handler the codec resolved from the first
 * argument. Only kind 0 returns a value; the other kinds act on the handler and then reply null.
 */
package webview;

import java.util.List;

import app.platform.DisplayWatcher;
import io.flutter.plugin.common.BasicMessageChannel;

/**
 * android.webkit.HttpAuthHandler API: 0 useHttpAuthUsernamePassword [handler] -> bool;
 * 1 cancel [handler]; 2 proceed [handler, username, password].
 */
public final class HttpAuthHandler extends ApiHandler {
    public HttpAuthHandler(DisplayWatcher api, int kind) {
        super(api, kind);
    }

    @Override
    protected void handle(List<?> args, BasicMessageChannel.Reply<Object> reply) {
        android.webkit.HttpAuthHandler handler = (android.webkit.HttpAuthHandler) args.get(0);
        switch (kind) {
            case 0:
                // Returns early so the boolean reply is not followed by a second, null reply.
                reply.reply(wrapResult(handler.useHttpAuthUsernamePassword()));
                return;
            case 1:
                handler.cancel();
                break;
            // Kind 2, and also any unlisted kind, treats the arguments at positions 1 and 2 as the
            // username and password.
            default:
                handler.proceed((String) args.get(1), (String) args.get(2));
                break;
        }
        reply.reply(wrapResult(null));
    }
}
