package vpn.probe;

import com.ixronex.ixronex_app.MainActivity;
import com.ixronex.ixronex_app.WatchdogReceiver;

import calls.MethodCall;

import results.MethodResult;

import channels.MethodChannelWrapper;

import io.flutter.plugin.platform.e_2;

import java.util.Arrays;

public final class DispatchRunnable implements Runnable {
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
                MethodResult result = (MethodResult) target;
                int activityState = MainActivity.state;
                result.complete(flags);
                break;
            case 1:
                MethodResult result1 = (MethodResult) target;
                boolean receiverActive = WatchdogReceiver.active;
                result1.complete(flags);
                break;
            default:
                MethodCall targetA = ((e_2) target).b.b;
                if ((flags & 4) == 0) {
                    ((MethodChannelWrapper) targetA.payload)
                            .invokeMethod("SystemChrome.systemUIChange", Arrays.asList(new Boolean[]{Boolean.TRUE}), null);
                } else {
                    ((MethodChannelWrapper) targetA.payload)
                            .invokeMethod("SystemChrome.systemUIChange", Arrays.asList(new Boolean[]{Boolean.FALSE}), null);
                }
                break;
        }
    }
}
