package app.platform;

/**
 * The pigeon instance registry as the channels see it: whether a native instance is known to it.
 */
public interface InstanceRegistry {
   boolean contains(Object instance);
}
