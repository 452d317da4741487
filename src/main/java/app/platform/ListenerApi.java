package app.platform;

import java.util.HashMap;

/**
 * Instances created on the Dart side, kept under the identifier Dart gave them.
 */
public final class ListenerApi implements InstanceRegistry, webview.InstanceCodec.Instances {
   private final HashMap<Long, Object> instances = new HashMap<>();

   /**
    * Adds an instance under a new identifier. An identifier already in use is refused.
    */
   public synchronized void register(Object instance, long identifier) {
      if (this.instances.containsKey(identifier)) {
         throw new IllegalArgumentException("Identifier has already been added: " + identifier);
      }
      this.instances.put(identifier, instance);
   }

   /**
    * Whether this very instance (not merely an equal one) was registered.
    */
   @Override
   public synchronized boolean contains(Object instance) {
      for (Object known : this.instances.values()) {
         if (known == instance) {
            return true;
         }
      }
      return false;
   }

   @Override
   public synchronized Long identifierOf(Object instance) {
      for (java.util.Map.Entry<Long, Object> entry : this.instances.entrySet()) {
         if (entry.getValue() == instance) {
            return entry.getKey();
         }
      }
      return null;
   }

   @Override
   public synchronized Object instanceAt(long identifier) {
      return this.instances.get(identifier);
   }
}
