package app.platform;

import values.ReplyEnvelope;

/**
 * Callback that receives the outcome of a pigeon_newInstance call (NativeCallHandler.reply).
 */
public interface Responder {
   void send(ReplyEnvelope envelope);
}
