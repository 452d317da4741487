package app.channel;


import java.util.Collections;

import app.core.MessageKind;
import app.core.ProxyController;
import app.model.ServiceStatus;
import io.flutter.plugin.common.EventChannel;

/**
 * onListen stores the sink on the host for other classes to emit on. onCancel clears it, and
 * emitters then drop their events.
 */
public final class StreamHandler implements EventChannel.StreamHandler {
    public final int kind; // selects the stream
    public final V2rayBoxPlugin host;

    public StreamHandler(V2rayBoxPlugin host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink sink) {
        switch (this.kind) {
            case 0: { // status stream open, current status is sent at once
                // The sink is stored before the current status is sent, so the status reaches this
                // listener.
                host.statusSink = sink;
                ServiceStatus status = (ServiceStatus) host.statusSupplier.invoke();
                // A null status from the supplier is sent as a null name.
                sink.success(Collections.singletonMap("status", status != null ? status.name() : null));
                // A service started from another engine or in another mode reports its status once bound.
                host.connectService();
                return;
            }
            case 1: { // alert stream open
                host.alertSink = sink;
                return;
            }
            case 2: { // state stream open
                host.stateSink = sink;
                ProxyController controller = new ProxyController(MessageKind.Status, host);
                // The controller is kept on the host so that onCancel can disconnect it. One that
                // a service start left running is stopped first.
                ProxyController previous = host.statusController;
                if (previous != null) {
                    previous.disconnect();
                }
                host.statusController = controller;
                controller.connect();
                return;
            }
            case 3: { // ping stream open
                host.pingSink = sink;
                return;
            }
            default: { // log stream open
                host.logSink = sink;
                ProxyController controller = new ProxyController(MessageKind.Log, host);
                host.logController = controller;
                controller.connect();
                return;
            }
        }
    }

    @Override
    public final void onCancel(Object arguments) {
        switch (this.kind) {
            case 0: { // status stream cancel
                host.statusSink = null;
                return;
            }
            case 1: { // alert stream cancel
                host.alertSink = null;
                return;
            }
            case 2: { // state stream cancel cleanup
                host.stateSink = null;
                ProxyController statusController = host.statusController;
                if (statusController != null) {
                    statusController.disconnect();
                }
                // Cleared after disconnecting, so a repeated cancel does nothing.
                host.statusController = null;
                return;
            }
            case 3: { // ping stream cancel
                host.pingSink = null;
                host.logMessage("ping stream cancelled");
                return;
            }
            default: { // log stream cancel cleanup
                host.logSink = null;
                ProxyController logController = host.logController;
                if (logController != null) {
                    logController.disconnect();
                }
                // Cleared after disconnecting, so a repeated cancel does nothing.
                host.logController = null;
                return;
            }
        }
    }
}
