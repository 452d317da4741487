package app.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

/**
 * What the display watcher works with: the messenger and registry of an InstanceHost, the context
 * whose displays it watches, and the registry as the ListenerApi that takes Dart-made instances.
 */
public final class ContextHolder extends InstanceHost {
   public final Context context;
   public final ListenerApi listenerApi;

   public ContextHolder(Object messenger, Context context, ListenerApi listenerApi) {
      super(messenger, listenerApi);
      this.context = context;
      this.listenerApi = listenerApi;
   }

   /** Instances known to both sides travel as their identifiers. */
   @Override
   public MessageCodec<Object> codec() {
      return new webview.InstanceCodec(this.listenerApi);
   }

   public MessageCodec<Object> getCodec() {
      return codec();
   }
}
