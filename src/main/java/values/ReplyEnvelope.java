package values;

/**
 * Outcome of a channel call handed to a Responder: kotlin.Unit on success or an ErrorPayload on
 * failure (the Result a pigeon callback receives).
 */
public final class ReplyEnvelope {
   public final Object value;

   public ReplyEnvelope(Object value) {
      this.value = value;
   }
}
