/*
 * Packs several one-argument callbacks into one Function1 chosen by kind. The kinds forward a log
 * line or a status ordinal to an IServiceCallback, rebroadcast a status change through a
 * ServiceStub, filter process output before it reaches the log listener, adapt a Result for
 * another callback, and render an element as text. Remote failures in the callback kinds surface
 * as an IllegalStateException wrapping the RemoteException.
 */
package app.vpn;

import android.util.Log;
import android.os.RemoteException;

import app.channel.IServiceCallback;
import app.core.SingboxProcessState;
import app.model.ServiceStatus;
import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * kind selects what invoke() does, and target's type must match that kind.
 */
public final class CallbackAdapter implements Function1 {
    public final Object target;
    public final int kind;

    public CallbackAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj) {
        int kind = this.kind;
        Object captured = this.target;
        switch (kind) {
            case 0:
                String logLine = (String) captured;
                IServiceCallback callback = (IServiceCallback) obj;
                // getClass() is used only to throw NullPointerException when the callback is null.
                callback.getClass();
                try {
                callback.onLogLine(logLine);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
                return Unit.INSTANCE;
            case 1:
                ServiceStub stub = (ServiceStub) captured;
                ServiceStatus status = (ServiceStatus) obj;
                // Each status value is handed to ServiceStub.launch inside a kind 2 adapter, which
                // sends its ordinal to a callback.
                stub.launch(new CallbackAdapter(2, status));
                return Unit.INSTANCE;
            case 2:
                ServiceStatus newStatus = (ServiceStatus) captured;
                IServiceCallback statusCallback = (IServiceCallback) obj;
                statusCallback.getClass();
                try {
                statusCallback.onStatusChanged(newStatus.ordinal());
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
                break;
            case 3:
                // The counter is shared by every call on this adapter, so it numbers lines across
                // the whole output stream.
                Ref.IntRef counter = (Ref.IntRef) captured;
                String line = (String) obj;
                line.getClass();
                Log.i("SingboxCore", line);
                int count = counter.element + 1;
                counter.element = count;
                // The first 60 lines are always forwarded, later ones only when they look important
                if (count <= 60 || StringsKt.contains(line, "ERROR", false) || StringsKt.contains(line, "WARN", false) || StringsKt.contains(line, "FATAL", false) || StringsKt.contains(line, "hysteria", true)) {
                    // ERROR, WARN and FATAL match case-sensitively, while hysteria ignores case: a
                    // 61st line containing WARN passes, but a 61st line containing only warn does
                    // not. Lines that get through are still dropped when logFilter matches
                    // anywhere in them.
                    Regex filter = SingboxProcessState.logFilter;
                    filter.getClass();
                    if (!filter.containsMatchIn(line)) {
                        // Listener exceptions are swallowed, so they never propagate out of invoke().
                        try {
                            StatusListener listener = SingboxProcessState.logListener;
                            if (listener != null) {
                                listener.invoke(line);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                return Unit.INSTANCE;
            case 4:
                Function1 resultCallback = (Function1) captured;
                Object value = (Result) obj;
                // The raw Result is wrapped in ResultCompat before it reaches the captured
                // callback.
                resultCallback.invoke(new ResultCompat(value));
                return Unit.INSTANCE;
            default:
                // An argument that is the captured object itself prints as "(this Collection)", so
                // a collection containing itself does not recurse.
                return obj != captured ? String.valueOf(obj) : "(this Collection)";
        }
        return Unit.INSTANCE;
    }
}
