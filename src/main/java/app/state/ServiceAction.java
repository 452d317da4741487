package app.state;

/**
 * A stop reason as the controller's stop path carries it: every value is an app.model.ServiceEvent,
 * and its ordinal is what crosses the binder (IServiceCallback.onEvent).
 */
public interface ServiceAction {
    int ordinal();
}
