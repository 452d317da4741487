package app.platform;

/**
 * Error of a pigeon channel call: code, message and details, sent back to Dart as a three-element
 * list (NativeCallHandler.onMessage) or built from such a list (NativeCallHandler.reply).
 */
public final class ChannelError extends RuntimeException {
   public final String code;
   public final String message;
   public final Object details;

   public ChannelError(String code, String message, Object details) {
      super(message);
      this.code = code;
      this.message = message;
      this.details = details;
   }
}
