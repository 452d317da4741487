package app.vpn;

import android.util.Log;

import app.channel.IServiceCallback;
import app.core.SingboxProcessState;
import app.model.ServiceStatus;

/**
 * kind selects what e() does, and target's type must match that kind.
 */
public final class CallbackAdapter implements y2.l_2 {
    public final Object target;
    public final int kind;

    public CallbackAdapter(int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public final Object e(Object obj) {
        int kind = this.kind;
        Object captured = this.target;
        switch (kind) {
            case 0:
                String str = (String) captured;
                IServiceCallback callback = (IServiceCallback) obj;
                callback.getClass();
                callback.onLogLine(str);
                return p2.g_2.a;
            case 1:
                ServiceStub stub = (ServiceStub) captured;
                ServiceStatus status = (ServiceStatus) obj;
                // Every status change is sent to the registered callbacks through stub.launch,
                // wrapped as a kind-2 adapter.
                stub.launch(new CallbackAdapter(2, status));
                return p2.g_2.a;
            case 2:
                ServiceStatus newStatus = (ServiceStatus) captured;
                IServiceCallback statusCallback = (IServiceCallback) obj;
                statusCallback.getClass();
                statusCallback.onStatusChanged(newStatus.ordinal());
                break;
            case 3:
                z2.m_2 counter = (z2.m_2) captured;
                String line = (String) obj;
                line.getClass();
                Log.i("SingboxCore", line);
                int count = counter.f + 1;
                counter.f = count;
                // The first 60 lines are always forwarded, later ones only when they look important
                if (count <= 60 || e3.h_2.f0(line, "ERROR", false) || e3.h_2.f0(line, "WARN", false) || e3.h_2.f0(line, "FATAL", false) || e3.h_2.f0(line, "hysteria", true)) {
                    e3.f_2 filter = SingboxProcessState.logFilter;
                    filter.getClass();
                    // Lines matched by SingboxProcessState.logFilter are dropped, even if they
                    // passed the count check.
                    if (!filter.f.matcher(line).find()) {
                        // Listener exceptions are swallowed, so they never propagate out of e().
                        try {
                            StatusListener listener = SingboxProcessState.logListener;
                            if (listener != null) {
                                listener.e(line);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                return p2.g_2.a;
            case 4:
                y2.l_2 resultCallback = (y2.l_2) captured;
                Object value = ((p2.d) obj).f;
                resultCallback.e(new n2.k0_2(value));
                return p2.g_2.a;
            default:
                // When obj is the captured collection itself, it prints as "(this Collection)"
                // instead of recursing.
                return obj != captured ? String.valueOf(obj) : "(this Collection)";
        }
        return p2.g_2.a;
    }
}
