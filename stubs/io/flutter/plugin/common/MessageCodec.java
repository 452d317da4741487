// Stands in for io.flutter.plugin.common.MessageCodec (Flutter embedding): turns messages into bytes and back. As in
// Flutter, encodeMessage leaves the buffer's position at the end of the encoded bytes.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface MessageCodec<T> {
    ByteBuffer encodeMessage(T message);

    T decodeMessage(ByteBuffer message);
}
