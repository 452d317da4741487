package app.platform;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

/**
 * What a pigeon API sends with: the messenger and the instance registry. Its codec is the
 * standard one, which writes standard values only (no instance identifiers).
 */
public class InstanceHost {
   public final Object messenger;
   public final Object registry;

   public InstanceHost(Object messenger, Object registry) {
      this.messenger = messenger;
      this.registry = registry;
   }

   public MessageCodec<Object> codec() {
      return StandardMessageCodec.INSTANCE;
   }
}
