/*
 * Hooks with inert defaults: close does nothing, protect reports false, and establish returns
 * null.
 */
package app.vpn;

import android.os.ParcelFileDescriptor;

public interface VpnCallback {
    default void close() {
    }

    default boolean protect(int socket) {
        return false;
    }

    default ParcelFileDescriptor establish() throws InterruptedException {
        return null;
    }
}
