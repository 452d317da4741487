package app.channel;

import app.model.ServiceEvent;

/**
 * An alert from the service: why it stopped (may be null) and its message.
 */
public final class StatusEvent {
    public final ServiceEvent alert;
    public final String message;

    public StatusEvent(ServiceEvent alert, String message) {
        this.alert = alert;
        this.message = message;
    }
}
