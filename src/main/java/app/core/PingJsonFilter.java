/*
 * Accepts files whose names start with "ping_" and end with ".json", matched case-sensitively.
 * CoreWorkDir uses it to find leftover ping files.
 */
package app.core;

import java.io.File;
import java.io.FileFilter;

import kotlin.text.StringsKt;

public final class PingJsonFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        String name = file.getName();
        // getClass() is a null check on the name.
        name.getClass();
        if (StringsKt.startsWith(name, "ping_", false)) {
            if (StringsKt.endsWith(name, ".json", false)) {
                return true;
            }
        }
        return false;
    }
}
