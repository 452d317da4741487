package sync;

/** A listener node of a JsonMap future (type of BridgeUtils.acceptsRule's argument). */
public final class RuleInput {
}
