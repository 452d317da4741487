package app.core;

import java.io.File;
import java.io.FileFilter;

public final class PingJsonFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        String name = file.getName();
        name.getClass();
        // Both the ping_ prefix and the .json suffix must match; a directory with such a name is
        // accepted too.
        if (e3.p_2.e0(name, "ping_", false)) {
            String name2 = file.getName();
            name2.getClass();
            if (e3.p_2.c0(name2, ".json", false)) {
                return true;
            }
        }
        return false;
    }
}
