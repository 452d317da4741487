package app.vpn;

import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import app.tasks.SuspendBlock;
import f3.g1_2;

/**
 * Process-wide singletons created once in the static initializer. scope is started before
 * networkRequest and mainHandler are assigned.
 */
public abstract class AppScope {
    public static final Handler mainHandler;
    public static final NetworkRequest networkRequest;
    public static final h3.a_2 scope;

    static {
        r2.h_2 context = f3.f0_2.b;
        Object current = context;
        SuspendBlock block = new SuspendBlock(2, null);
        boolean folded = (Boolean) context.d(Boolean.FALSE, f3.r_2.i);
        if (folded) {
            r2.h_2 emptyContext = r2.i_2.f;
            if (folded) {
                current = context.d(emptyContext, f3.r_2.h);
            }
            context = (r2.h_2) current;
            current = context;
            emptyContext.f(context);
        }
        m3.e_2 defaultDispatcher = f3.f0_2.a;
        // The default dispatcher is added only when the context is not already it and has no
        // element under r2.e_2.f.
        if (current != defaultDispatcher && context.c(r2.e_2.f) == null) {
            context = context.f(defaultDispatcher);
            current = context;
        }
        h3.d channel = h3.l_2.a(0, null, 6);
        h3.a_2 producer = new h3.a_2(context, channel, false, true);
        producer.D((g1_2) context.c(f3.v_2.g));
        producer.U(f3.x_2.DEFAULT, producer, block);
        scope = producer;
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // INTERNET and NOT_RESTRICTED capabilities
        builder.addCapability(12);
        // A network matches networkRequest only if it has both capabilities.
        builder.addCapability(13);
        networkRequest = builder.build();
        // Work posted to mainHandler runs on the main thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }
}
