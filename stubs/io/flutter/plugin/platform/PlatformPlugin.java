// Stands in for io.flutter.plugin.platform.PlatformPlugin (Flutter embedding): the Activity's side of the
// "flutter/platform" channel. Of its duties only the system-UI change listener is kept: when Dart asks for it, the
// decor view's visibility changes are posted as vpn.probe.DispatchRunnable mode 2 (this app's copy of the plugin's
// lambda), which reports "SystemChrome.systemUIChange" on platformChannel.channel.
package io.flutter.plugin.platform;

import android.app.Activity;
import android.view.View;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;

import vpn.probe.DispatchRunnable;

public class PlatformPlugin {
    private final Activity activity;
    public final PlatformChannel platformChannel;

    public PlatformPlugin(Activity activity, PlatformChannel platformChannel) {
        this.activity = activity;
        this.platformChannel = platformChannel;
        this.platformChannel.setPlatformMessageHandler(this::setSystemChromeChangeListener);
    }

    @SuppressWarnings("deprecation")
    private void setSystemChromeChangeListener() {
        View decorView = activity.getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(
                visibility -> decorView.post(new DispatchRunnable(this, visibility, 2)));
    }

    public void destroy() {
        platformChannel.setPlatformMessageHandler(null);
    }
}
