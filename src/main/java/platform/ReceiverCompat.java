package platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/** Receiver registration with export flags (Context.registerReceiver on API 26 and 33). */
public final class ReceiverCompat {
    private ReceiverCompat() {}

    public static void registerApi33(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        context.registerReceiver(receiver, filter, null, null, flags);
    }

    public static void registerLegacy(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // Before API 33 the system knows only RECEIVER_VISIBLE_TO_INSTANT_APPS (1).
        context.registerReceiver(receiver, filter, null, null, flags & Context.RECEIVER_VISIBLE_TO_INSTANT_APPS);
    }
}
