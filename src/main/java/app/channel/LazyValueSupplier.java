/*
 * Function0 whose kind selects which value each invoke creates: the Flutter shared preferences, a
 * network request, one of four ModeHolder instances, or a fixed Integer. Each call builds a new
 * object.
 */
package app.channel;

import android.net.NetworkCapabilities;
import android.content.Context;
import android.net.NetworkRequest;


import kotlin.jvm.functions.Function0;
import app.state.ModeHolder;

public final class LazyValueSupplier implements Function0<Object> {
    public final int kind;

    public LazyValueSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                // SharedPreferences for reading Flutter shared preferences
                Context ctx = AppSettings.context;
                // AppSettings.context has to be set before this kind is invoked, or the call fails
                // with a NullPointerException.
                return ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            }
            case 1: {
                // Asks for networks that offer internet access and are not restricted.
                return new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                        .build();
            }
            case 2: {
                // Kinds 2 to 5 differ only in the argument given to ModeHolder.
                return new ModeHolder(1);
            }
            case 3: {
                return new ModeHolder(0);
            }
            case 4: {
                return new ModeHolder(2);
            }
            case 5: {
                return new ModeHolder(3);
            }
            default: {
                return Integer.valueOf(33554432);
            }
        }
    }
}
