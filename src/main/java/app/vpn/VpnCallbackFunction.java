/*
 * Function1 whose behaviour is picked by type. Type 0 sends an empty log list to an
 * IServiceCallback. Type 2 formats a Byte as two hex digits. Type 1 ignores its Network and
 * returns Unit. Type 3 and higher cast their argument to Result and return null, and all of them
 * except 3 also read a static code that is then discarded.
 */
package app.vpn;

import android.net.Network;
import android.os.RemoteException;

import app.channel.IServiceCallback;
import app.platform.PromptRequest;
import app.platform.RequestCodes;
import app.platform.ResultCodes;
import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import java.util.Arrays;

public final class VpnCallbackFunction implements Function1 {
    public final int type;

    public VpnCallbackFunction(int type) {
        this.type = type;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.type) {
            default: {
                Result outcome = (Result)value;
                // The cast throws ClassCastException if value is not a Result.
                int code = RequestCodes.code;
                return null;
            }
            case 5: {
                Result outcome = (Result)value;
                int code = ResultCodes.code;
                return null;
            }
            case 4: {
                Result outcome = (Result)value;
                int code = PromptRequest.code;
                return null;
            }
            case 3: {
                Result outcome = (Result)value;
                return null;
            }
            case 2: {
                Byte b = (Byte)value;
                Object[] objectArray = new Object[]{b};
                // Unboxing throws NullPointerException on a null Byte, before any formatting.
                b.byteValue();
                // Example: byte 10 gives "0a", and byte -1 gives "ff", since %x prints the
                // two's-complement form.
                return String.format("%02x", Arrays.copyOf(objectArray, objectArray.length));
            }
            case 1: {
                Network network = (Network)value;
                return Unit.INSTANCE;
            }
            case 0:
        }
        try {
        ((IServiceCallback)value).onLogLines(CollectionsKt.emptyList());
        } catch (RemoteException e) {
            // Remote failures are rethrown unchecked to the caller of invoke.
            throw new IllegalStateException(e);
        }
        return Unit.INSTANCE;
    }
}
