package files;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/** Writes text files (UTF-8), as Kotlin's File.writeText does. */
public final class FileUtil {
    private FileUtil() {}

    public static void write(File file, String text) {
        FilesKt.writeText(file, text, Charsets.UTF_8);
    }
}
