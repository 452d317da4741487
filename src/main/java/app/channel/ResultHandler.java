package app.channel;

import android.app.Activity;
import android.content.Context;

import app.async.GlobalTaskScope;
import app.async.TaskDispatchers;
import app.async.TaskLauncher;
import app.model.ServiceStatus;
import app.function.Action;
import app.util.VoidValue;

/**
 * Kind 0 expects a ServiceStatus payload and any other kind expects a StatusEvent. A payload of
 * the other type throws ClassCastException.
 */
public final class ResultHandler implements Action {
    public final int kind;
    public final V2rayBoxPlugin host;

    public ResultHandler(V2rayBoxPlugin outer, int k) {
        this.kind = k;
        this.host = outer;
    }

    @Override
    public final Object handle(Object payload) {
        switch (this.kind) {
            case 0: { // service status changed
                ServiceStatus event = (ServiceStatus) payload;
                Activity act = host.activity;
                // An engine without an activity (autostart's) gets the event on this main thread.
                if (act != null) {
                    act.runOnUiThread(new EventDispatcher(3, host, event));
                } else {
                    new EventDispatcher(3, host, event).run();
                }
                GlobalTaskScope scope = GlobalTaskScope.instance;
                // The background tasks start only on Started, and only for streams that have a
                // listener at this moment.
                if (event == ServiceStatus.Started && host.stateSink != null) {
                    TaskLauncher.launch(
                            scope, TaskDispatchers.io, new ServiceActionCoroutine(host, null, 0), 2);
                }
                if (event == ServiceStatus.Started && host.logSink != null) {
                    TaskLauncher.launch(
                            scope, TaskDispatchers.io, new ServiceActionCoroutine(host, null, 1), 2);
                }
                return VoidValue.instance;
            }
            default: { // dispatches runtime status events
                StatusEvent statusEvent = (StatusEvent) payload;
                // A null status event sends nothing.
                if (statusEvent != null) {
                    Activity act = host.activity;
                    if (act != null) {
                        act.runOnUiThread(new EventDispatcher(2, host, statusEvent));
                    }
                } else {
                    Context ctx = V2rayBoxPlugin.appContext;
                }
                return VoidValue.instance;
            }
        }
    }
}
