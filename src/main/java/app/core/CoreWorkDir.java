/*
 * Provides the core's working directory under no-backup storage and clears files left by an older
 * layout in the app's external files directory. getCoreDir creates the directory on every call.
 * removeLegacyExternalFiles deletes a fixed list of names plus any ping_*.json files there, then
 * logs how many were removed.
 */
package app.core;

import android.app.Service;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

public abstract class CoreWorkDir {

    /**
     * Plain file names resolved against the external files directory; none of them is a path.
     */
    public static final List legacyFiles = CollectionsKt.listOf(new String[]{
            "active_config.json", "singbox_config.json", "cache.db", "geoip.dat", "geosite.dat", "ixronex-geo.version", "geoip.dat.tmp", "geosite.dat.tmp"});

    public static File getCoreDir(final Context context) {
        // getClass() serves as a null check, so a null context throws NullPointerException here.
        context.getClass();
        File file = new File(context.getNoBackupFilesDir(), "core");
        // The mkdirs result is ignored, so an existing directory is simply reused.
        file.mkdirs();
        return file;
    }

    public static void removeLegacyExternalFiles(Service service) {
        File externalFilesDir = service.getExternalFilesDir(null);
        if (externalFilesDir == null) {
            return;
        }
        // The size is only a capacity hint for the list of candidate paths.
        ArrayList legacyPaths = new ArrayList(CollectionsKt.collectionSizeOrDefault(legacyFiles, 10));
        for (String name : (Iterable<String>) legacyFiles) {
            legacyPaths.add(new File(externalFilesDir, name));
        }
        // listFiles gives null on an I/O error or a non-directory, which falls back to an empty list
        // instead of failing.
        File[] files = externalFilesDir.listFiles(new PingJsonFilter());
        List pingFiles = files != null ? ArraysKt.toList(files) : CollectionsKt.emptyList();
        List candidates = CollectionsKt.plus(legacyPaths, pingFiles);
        int size = candidates.size();
        int removedCount = 0;
        int index = 0;
        while (index < size) {
            File file = (File) candidates.get(index);
            index++;
            // isFile skips directories and missing names, so only real files are deleted; a failed
            // delete is not counted and raises no error.
            if (file.isFile() && file.delete()) {
                removedCount++;
            }
        }
        if (removedCount > 0) {
            Log.i("V2Ray/CoreWorkDir", "removed " + removedCount + " legacy core files from external storage");
        }
    }
}
