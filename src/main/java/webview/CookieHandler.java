package webview;

import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.List;

import app.platform.DisplayWatcher;
import io.flutter.plugin.common.BasicMessageChannel;

/**
 * CookieManager API: 0 instance [identifier] (the process's CookieManager); 1 setCookie [manager,
 * url, value]; 2 removeAllCookies [manager] -> bool (whether any were removed, answered when done);
 * 3 setAcceptThirdPartyCookies [manager, webView, accept]; 4 getCookies [manager, url] -> String.
 */
public final class CookieHandler extends ApiHandler {
    public CookieHandler(DisplayWatcher api, int kind) {
        super(api, kind);
    }

    @Override
    protected void handle(List<?> args, BasicMessageChannel.Reply<Object> reply) {
        if (kind == 0) {
            register(CookieManager.getInstance(), args.get(0));
            reply.reply(wrapResult(null));
            return;
        }
        CookieManager manager = (CookieManager) args.get(0);
        switch (kind) {
            case 1:
                manager.setCookie((String) args.get(1), (String) args.get(2));
                break;
            case 2:
                manager.removeAllCookies(removed -> reply.reply(wrapResult(removed)));
                return;
            case 3:
                manager.setAcceptThirdPartyCookies((WebView) args.get(1), (Boolean) args.get(2));
                break;
            default:
                reply.reply(wrapResult(manager.getCookie((String) args.get(1))));
                return;
        }
        reply.reply(wrapResult(null));
    }
}
