// Stands in for androidx.datastore.preferences.protobuf.ByteString (the protobuf-lite copy inside AndroidX DataStore):
// an immutable byte sequence; only the members the app calls.
package androidx.datastore.preferences.protobuf;

public final class ByteString {
    private final byte[] bytes;

    private ByteString(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteString copyFrom(byte[] bytes) {
        return new ByteString(bytes.clone());
    }

    public byte byteAt(int index) {
        return bytes[index];
    }

    public int size() {
        return bytes.length;
    }
}
