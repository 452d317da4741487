package platform;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

/**
 * A pigeon API channel: a BasicMessageChannel of Objects with the API's codec. Setting a null
 * handler unregisters the channel.
 */
public final class PigeonChannel {
    public final BasicMessageChannel<Object> channel;

    public PigeonChannel(
            BinaryMessenger messenger, String name, MessageCodec<Object> codec, BinaryMessenger.TaskQueue taskQueue) {
        this.channel = new BasicMessageChannel<>(messenger, name, codec, taskQueue);
    }

    public void setMessageHandler(BasicMessageChannel.MessageHandler<Object> handler) {
        channel.setMessageHandler(handler);
    }
}
