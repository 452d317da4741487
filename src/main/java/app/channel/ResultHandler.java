/*
 * Callback whose kind picks how an event from the service reaches Flutter. Kind 0 handles a
 * ServiceStatus change, and any other kind handles a StatusEvent for the alert stream. Both
 * deliver through an EventDispatcher and return Unit.
 */
package app.channel;

import android.app.Activity;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import app.model.ServiceStatus;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ResultHandler implements Function1<Object, Object> {
    public final int kind;
    public final V2rayBoxPlugin host;

    public ResultHandler(V2rayBoxPlugin host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final Object invoke(Object payload) {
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
                GlobalScope scope = GlobalScope.INSTANCE;
                // On Started, one coroutine on the IO dispatcher is launched for each of the state
                // and log streams that has a listener, kind 0 for state and kind 1 for log. A
                // stream opened later is not covered here.
                if (event == ServiceStatus.Started && host.stateSink != null) {
                    BuildersKt.launch(
                            scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, new ServiceActionCoroutine(host, null, 0));
                }
                if (event == ServiceStatus.Started && host.logSink != null) {
                    BuildersKt.launch(
                            scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, new ServiceActionCoroutine(host, null, 1));
                }
                return Unit.INSTANCE;
            }
            default: { // dispatches runtime status events
                StatusEvent statusEvent = (StatusEvent) payload;
                // A null event is ignored, and without an activity the alert is dropped rather
                // than run inline as status events are.
                if (statusEvent != null) {
                    Activity act = host.activity;
                    if (act != null) {
                        act.runOnUiThread(new EventDispatcher(2, host, statusEvent));
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
