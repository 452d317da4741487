/*
 * Component callback that logs through the plugin when the app's UI is hidden; configuration
 * changes and low-memory calls are ignored.
 */
package app.channel;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

public final class MemoryTrimListener implements ComponentCallbacks2 {
    public final V2rayBoxPlugin owner;

    public MemoryTrimListener(V2rayBoxPlugin owner) {
        this.owner = owner;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public final void onLowMemory() {
    }

    @Override
    public final void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN and every higher level trigger the log, so several trim calls log
        // several times.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            V2rayBoxPlugin owner = this.owner;
            owner.logMessage("app moved to background");
        }
    }
}
