package values;

/**
 * Failed outcome inside a ReplyEnvelope, carrying the error.
 */
public final class ErrorPayload {
   public final Throwable exception;

   public ErrorPayload(Throwable exception) {
      this.exception = exception;
   }
}
