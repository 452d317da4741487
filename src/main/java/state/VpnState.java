package state;

import java.io.File;

/**
 * Process-wide state of the config writer: whether the xray working dir was set, and the cached
 * config directory.
 */
public final class VpnState {
    public static volatile boolean workingDirReady;

    public static volatile File configDir;

    private VpnState() {}
}
