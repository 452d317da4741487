package app.vpn;

import android.net.Network;

import app.channel.EventSink;
import app.platform.PromptRequest;
import app.platform.RequestCodes;
import app.platform.ResultCodes;

import java.util.Arrays;

/**
 * Behavior is chosen by type. Only type 0 emits and only type 2 formats; type 1 returns Unit and
 * the rest return null.
 */
public final class VpnCallbackFunction implements y2.l_2 {
    public final int type;

    public VpnCallbackFunction(int n) {
        this.type = n;
    }

    @Override
    public final Object e(Object value) {
        switch (this.type) {
            default: {
                p2.d outcome = (p2.d)value;
                int code = RequestCodes.code;
                return null;
            }
            case 5: {
                p2.d outcome = (p2.d)value;
                int code = ResultCodes.code;
                return null;
            }
            case 4: {
                p2.d outcome = (p2.d)value;
                int code = PromptRequest.code;
                return null;
            }
            case 3: {
                p2.d outcome = (p2.d)value;
                return null;
            }
            case 2: {
                Byte b = (Byte)value;
                Object[] objectArray = new Object[]{b};
                // Unboxing throws NullPointerException on a null byte before formatting.
                b.byteValue();
                // Two lowercase hex digits; a Byte of 10 gives "0a" and -1 gives "ff".
                return String.format("%02x", Arrays.copyOf(objectArray, objectArray.length));
            }
            case 1: {
                Network network = (Network)value;
                return p2.g_2.a;
            }
            case 0:
        }
        ((EventSink)value).emit(q2.p_2.f);
        return p2.g_2.a;
    }
}
