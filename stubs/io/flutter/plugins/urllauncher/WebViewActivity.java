// Stands in for url_launcher's io.flutter.plugins.urllauncher.WebViewActivity (a Flutter plugin), without its web
// view: while it lives it registers the receiver that closes it on the "close action" broadcast (this app's copy of
// that receiver is app.vpn.ServiceReceiver, any kind but 0).
package io.flutter.plugins.urllauncher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import app.vpn.ServiceReceiver;

public class WebViewActivity extends Activity {
    public static final String ACTION_CLOSE = "close action";

    private final BroadcastReceiver broadcastReceiver = new ServiceReceiver(1, this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(broadcastReceiver, new IntentFilter(ACTION_CLOSE), Context.RECEIVER_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }
}
