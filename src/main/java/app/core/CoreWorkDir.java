package app.core;

import android.app.Service;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class CoreWorkDir {

    public static final List legacyFiles = q2.i_2.Y(new String[]{
            "active_config.json", "singbox_config.json", "cache.db", "geoip.dat", "geosite.dat", "ixronex-geo.version", "geoip.dat.tmp", "geosite.dat.tmp"});

    public static File getCoreDir(final Context context) {
        context.getClass();
        // The no-backup directory keeps core files out of device backups; mkdirs runs on every
        // call and its result is ignored.
        File file = new File(context.getNoBackupFilesDir(), "core");
        file.mkdirs();
        return file;
    }

    public static void removeLegacyExternalFiles(Service service) {
        File extInternalFilesDir = service.getExternalFilesDir(null);
        // Without external storage there is nothing to clean up.
        if (extInternalFilesDir == null) {
            return;
        }
        ArrayList arrayList = new ArrayList(q2.j_2.Z(legacyFiles));
        for (String name : (Iterable<String>) legacyFiles) {
            arrayList.add(new File(extInternalFilesDir, name));
        }
        // listFiles gives null on an I/O error or a non-directory, which falls back to q2.p_2.f
        // instead of failing.
        File[] files = extInternalFilesDir.listFiles(new PingJsonFilter());
        List pingFiles = files != null ? q2.g_2.W(files) : q2.p_2.f;
        ArrayList candidates = q2.h_2.f0(arrayList, pingFiles);
        int size = candidates.size();
        int removedCount = 0;
        int index = 0;
        while (index < size) {
            File file = (File) candidates.get(index);
            index++;
            // Directories and missing entries are skipped; a failed delete is not counted and does
            // not stop the loop.
            if (file.isFile() && file.delete()) {
                removedCount++;
            }
        }
        if (removedCount > 0) {
            Log.i("V2Ray/CoreWorkDir", "removed " + removedCount + " legacy core files from external storage");
        }
    }
}
