// Stands in for androidx.datastore.preferences.protobuf.InvalidProtocolBufferException (protobuf-lite in AndroidX
// DataStore): thrown when protocol message bytes cannot be decoded.
package androidx.datastore.preferences.protobuf;

import java.io.IOException;

public class InvalidProtocolBufferException extends IOException {
}
