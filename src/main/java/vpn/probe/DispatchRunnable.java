/*
 * Runnable carrying one of three deferred actions, chosen by mode at construction. Modes 0 and 1
 * treat target as a Flutter MethodChannel.Result and answer it with flags. Any other mode treats
 * target as a PlatformPlugin and tells Dart, over its platform channel, whether system UI is
 * shown.
 */
package vpn.probe;

import android.view.View;
import com.ixronex.ixronex_app.MainActivity;
import com.ixronex.ixronex_app.WatchdogReceiver;

import io.flutter.plugin.common.MethodChannel;

import io.flutter.plugin.platform.PlatformPlugin;



import java.util.Arrays;

public final class DispatchRunnable implements Runnable {
    /**
     * Its runtime type must match mode, or the cast in run throws ClassCastException.
     */
    public final Object target;
    public final int flags;
    public final int mode;

    public DispatchRunnable(Object target, int flags, int mode) {
        this.mode = mode;
        this.target = target;
        this.flags = flags;
    }

    @Override
    public void run() {
        int flags = this.flags;
        Object target = this.target;
        switch (this.mode) {
            case 0:
                MethodChannel.Result result = (MethodChannel.Result) target;
                int activityState = MainActivity.counter;
                result.success(flags);
                break;
            case 1:
                MethodChannel.Result result1 = (MethodChannel.Result) target;
                boolean receiverActive = WatchdogReceiver.active;
                result1.success(flags);
                break;
            default:
                MethodChannel channel = ((PlatformPlugin) target).platformChannel.channel;
                // Flags without SYSTEM_UI_FLAG_FULLSCREEN send [true], and flags with it set send
                // [false]; no result callback is attached to either call.
                if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    channel
                            .invokeMethod("SystemChrome.systemUIChange", Arrays.asList(new Boolean[]{Boolean.TRUE}), null);
                } else {
                    channel
                            .invokeMethod("SystemChrome.systemUIChange", Arrays.asList(new Boolean[]{Boolean.FALSE}), null);
                }
                break;
        }
    }
}
