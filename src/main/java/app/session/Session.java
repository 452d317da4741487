package app.session;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * One established run of the service: the TUN interface (null in proxy mode), the config it runs
 * and the core that runs it. Closing it closes the interface.
 */
public final class Session {
    public final ParcelFileDescriptor tun;
    public final String configPath;
    public final boolean singbox;

    public Session(ParcelFileDescriptor tun, String configPath, boolean singbox) {
        this.tun = tun;
        this.configPath = configPath;
        this.singbox = singbox;
    }

    public void close() throws IOException {
        if (tun != null) {
            tun.close();
        }
    }
}
