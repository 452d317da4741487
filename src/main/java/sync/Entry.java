package sync;

/** A waiter node of a JsonMap future (type of BridgeUtils.putNext / putThread arguments). */
public final class Entry {
}
