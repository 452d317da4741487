package sync;

/**
 * The future whose listener and waiter stacks BridgeUtils' abstract compare-and-set hooks
 * (acceptsRule, containsEntry, removeMatching) update. Nothing in the app implements the hooks.
 */
public abstract class JsonMap {
}
