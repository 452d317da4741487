package webview;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.StandardMessageCodec;

/**
 * The WebView API's codec: the standard values, and instances that both sides know (made by or
 * for the Dart side) as their identifier under type 128, read back as the instance itself.
 */
public final class InstanceCodec extends StandardMessageCodec {
    /** The instance registry of the API: identifiers to instances and back. */
    public interface Instances {
        /** The identifier of this very instance, or null when it is not registered. */
        Long identifierOf(Object instance);

        /** The instance registered under identifier, or null. */
        Object instanceAt(long identifier);
    }

    private static final byte INSTANCE = (byte) 128;

    private final Instances instances;

    public InstanceCodec(Instances instances) {
        this.instances = instances;
    }

    @Override
    protected void writeValue(ByteArrayOutputStream stream, Object value) {
        if (value == null || value instanceof Boolean || value instanceof Number || value instanceof String
                || value instanceof byte[] || value instanceof int[] || value instanceof long[]
                || value instanceof double[] || value instanceof float[] || value instanceof List
                || value instanceof Map) {
            super.writeValue(stream, value);
            return;
        }
        Long identifier = instances.identifierOf(value);
        if (identifier == null) {
            super.writeValue(stream, value);
            return;
        }
        stream.write(INSTANCE);
        super.writeValue(stream, identifier);
    }

    @Override
    protected Object readValueOfType(byte type, ByteBuffer buffer) {
        if (type == INSTANCE) {
            Object identifier = readValue(buffer);
            return instances.instanceAt(((Number) identifier).longValue());
        }
        return super.readValueOfType(type, buffer);
    }
}
