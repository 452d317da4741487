/*
 * Reads one field of a certificate's distinguished name, chosen by kind, from the DName instance
 * in the first argument. It replies with that string wrapped in a one-element list.
 */
package webview;

import android.net.http.SslCertificate;

import java.util.List;

import app.platform.DisplayWatcher;
import io.flutter.plugin.common.BasicMessageChannel;

/** SslCertificate.DName API: 0 getCName, 1 getDName, 2 getOName, 3 getUName [name] -> String. */
public final class SslNameHandler extends ApiHandler {
    public SslNameHandler(DisplayWatcher api, int kind) {
        super(api, kind);
    }

    @Override
    protected void handle(List<?> args, BasicMessageChannel.Reply<Object> reply) {
        SslCertificate.DName name = (SslCertificate.DName) args.get(0);
        String value;
        switch (kind) {
            case 0:
                value = name.getCName();
                break;
            case 1:
                value = name.getDName();
                break;
            case 2:
                value = name.getOName();
                break;
            // Kind 3, and also any kind outside 0..2, reads the U name.
            default:
                value = name.getUName();
                break;
        }
        // A single reply covers every branch, so each call answers exactly once.
        reply.reply(wrapResult(value));
    }
}
