package app.core;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.channel.EventDispatcher;
import app.channel.V2rayBoxPlugin;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.DelayKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.Job;

/**
 * Feeds one event stream of the plugin while a listener is attached. Status kind: once a second
 * the app's traffic (this uid, which the cores run under) as speeds and totals since the start,
 * to the state stream. Log kind: the log lines buffered before the listener came, once, to the
 * log stream (new lines come over the service binder).
 */
public final class ProxyController implements TrafficListener {
    // The controller started last; cleared when it stops or the core is switched.
    public static volatile ProxyController current;

    public final MessageKind kind;
    public final V2rayBoxPlugin host;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public volatile Job job;
    private List<String> backlog = Collections.emptyList();
    private long startTx = -1;
    private long startRx = -1;
    private long lastTx;
    private long lastRx;

    public ProxyController(MessageKind kind, V2rayBoxPlugin host) {
        this.kind = kind;
        this.host = host;
    }

    public final void start() {
        current = this;
        if (this.kind == MessageKind.Log) {
            takeBacklog();
        }
        this.job = BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT, new Step(this, false, null));
    }

    public final void connect() {
        start();
    }

    public final void stop() {
        BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT, new Step(this, true, null));
    }

    public final void disconnect() {
        stop();
    }

    @Override
    public final void onTrafficStats(long uploadSpeed, long downloadSpeed, long uploadTotal, long downloadTotal) {
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("uploadSpeed", uploadSpeed);
        stats.put("downloadSpeed", downloadSpeed);
        stats.put("uploadTotal", uploadTotal);
        stats.put("downloadTotal", downloadTotal);
        this.mainHandler.post(new EventDispatcher(0, this.host, stats));
    }

    // Samples the traffic counters; the first sample only sets the start point.
    private void sample() {
        int uid = Process.myUid();
        long tx = Math.max(0, TrafficStats.getUidTxBytes(uid));
        long rx = Math.max(0, TrafficStats.getUidRxBytes(uid));
        if (this.startTx < 0) {
            this.startTx = tx;
            this.startRx = rx;
            this.lastTx = tx;
            this.lastRx = rx;
        }
        onTrafficStats(tx - this.lastTx, rx - this.lastRx, tx - this.startTx, rx - this.startRx);
        this.lastTx = tx;
        this.lastRx = rx;
    }

    // The lines buffered before the current log listener came; each listener gets them once (the
    // controller is started again on every service start), later lines reach it as they come.
    private void takeBacklog() {
        synchronized (this.host.logLock) {
            Object sink = this.host.logSink;
            if (sink != null && sink != this.host.logBacklogSink) {
                this.host.logBacklogSink = sink;
                this.backlog = new ArrayList<>(this.host.logs);
            }
        }
    }

    private void replayLogs() {
        for (String line : this.backlog) {
            this.mainHandler.post(new EventDispatcher(1, this.host, line));
        }
    }

    /**
     * Status kind: sample, wait a second, repeat until the job is cancelled; savedInt counts the
     * samples. Log kind: send the backlog and end.
     */
    public static Object runStart(ProxyController controller, Continuation completion) {
        StartContinuation c;
        if (completion instanceof StartContinuation && (((StartContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            c = (StartContinuation) completion;
            c.label -= Integer.MIN_VALUE;
        } else {
            c = new StartContinuation(controller, completion);
        }
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (c.label) {
            case 0:
                ResultKt.throwOnFailure(c.result);
                if (controller.kind == MessageKind.Log) {
                    controller.replayLogs();
                    return Unit.INSTANCE;
                }
                c.savedInt = 0;
                break;
            case 1:
                ResultKt.throwOnFailure(c.result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        while (true) {
            controller.sample();
            c.savedInt++;
            c.label = 1;
            if (DelayKt.delay(1000L, c) == suspended) {
                return suspended;
            }
        }
    }

    /** Cancels the running job, waits for it to end and clears current. */
    public static Object runStop(ProxyController controller, Continuation completion) {
        StopContinuation c;
        if (completion instanceof StopContinuation && (((StopContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            c = (StopContinuation) completion;
            c.label -= Integer.MIN_VALUE;
        } else {
            c = new StopContinuation(controller, completion);
        }
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (c.label) {
            case 0:
                ResultKt.throwOnFailure(c.result);
                Job running = controller.job;
                if (running != null) {
                    running.cancel(null);
                    c.label = 1;
                    if (running.join(c) == suspended) {
                        return suspended;
                    }
                }
                break;
            case 1:
                ResultKt.throwOnFailure(c.result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        if (current == controller) {
            current = null;
        }
        return Unit.INSTANCE;
    }

    /** Coroutine block that runs runStart, or runStop when stop is set. */
    private static final class Step extends SuspendLambda implements Function2<Object, Object, Object> {
        final ProxyController controller;
        final boolean stop;
        int label;

        Step(ProxyController controller, boolean stop, Continuation completion) {
            super(2, completion);
            this.controller = controller;
            this.stop = stop;
        }

        @Override
        public Continuation create(Object value, Continuation completion) {
            return new Step(this.controller, this.stop, completion);
        }

        @Override
        public Object invoke(Object scope, Object completion) {
            return ((Step) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
        }

        @Override
        public Object invokeSuspend(Object result) {
            Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
            switch (this.label) {
                case 0:
                    ResultKt.throwOnFailure(result);
                    this.label = 1;
                    Object done = this.stop ? runStop(this.controller, this) : runStart(this.controller, this);
                    if (done == suspended) {
                        return suspended;
                    }
                    break;
                case 1:
                    ResultKt.throwOnFailure(result);
                    break;
                default:
                    throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
            }
            return Unit.INSTANCE;
        }
    }
}
