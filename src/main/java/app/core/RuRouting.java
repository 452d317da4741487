package app.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.channel.AppSettings;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public abstract class RuRouting {

    public static final List geoFiles = CollectionsKt.listOf(new String[]{"geoip.dat", "geosite.dat"});

    /**
     * These sites go through the proxy outbound even though the other lists route traffic direct.
     */
    public static final List proxiedDomains = CollectionsKt.listOf(new String[]{"geosite:youtube", "geosite:telegram", "geosite:google-play", "geosite:github"});

    public static final List directDomains = CollectionsKt.listOf(new String[]{"geosite:private", "geosite:category-ru", "geosite:whitelist"});

    public static final List directIps = CollectionsKt.listOf(new String[]{"geoip:private", "geoip:direct"});

    /** Copies the bundled geo files into destDir unless they are already present in the expected version. */
    public static boolean installRuGeoFiles(Context context, File destDir) {
        context.getClass();
        // Direct routing is on when the preference is unset; when off, nothing is installed and
        // false is returned.
        if (!AppSettings.getPreferences().getBoolean("flutter.box_ru_direct", true)) {
            return false;
        }
        try {
            File file = new File(destDir, "ixronex-geo.version");
            List list = geoFiles;
            boolean allPresent = true;
            // An empty list counts as all present; a missing file has length 0, so it fails this
            // check.
            if (list == null || !list.isEmpty()) {
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    if (new File(destDir, (String) it.next()).length() <= 0) {
                        allPresent = false;
                        break;
                    }
                }
            }
            // The marker is written only after every file is copied, so an interrupted install
            // lacks a matching marker and is redone next time.
            boolean versionMatches = file.exists() && FilesKt.readText(file, Charsets.UTF_8).equals("roscomvpn-ip202611061046-site202610120948");
            if (allPresent && versionMatches) {
                return true;
            }
            destDir.mkdirs();
            Iterator it2 = list.iterator();
            while (true) {
                if (!it2.hasNext()) {
                    FilesKt.writeText(file, "roscomvpn-ip202611061046-site202610120948", Charsets.UTF_8);
                    Log.d("V2Ray/RuRouting", "geo files installed: roscomvpn-ip202611061046-site202610120948");
                    return true;
                }
                String str = (String) it2.next();
                // Each asset is copied to a .tmp file and then moved into place, so a partial copy
                // never carries the final name.
                File file2 = new File(destDir, str + ".tmp");
                InputStream inputStreamOpen = context.getAssets().open("ixronex-geo/".concat(str));
                try {
                    final FileOutputStream fileOutputStream = new FileOutputStream(file2);
                    try {
                        inputStreamOpen.getClass();
                        ByteStreamsKt.copyTo(inputStreamOpen, fileOutputStream, 8192);
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(fileOutputStream, th);
                        throw th;
                    }
                    fileOutputStream.close();
                } catch (Throwable th) {
                    CloseableKt.closeFinally(inputStreamOpen, th);
                    throw th;
                }
                inputStreamOpen.close();
                File file3 = new File(destDir, str);
                // When rename fails, the file is copied over the target and the temporary is then
                // deleted.
                if (!file2.renameTo(file3)) {
                    FilesKt.copyTo(file2, file3, true, 8192);
                    file2.delete();
                }
            }
        } catch (Exception e) {
            Log.w("V2Ray/RuRouting", "geo files not ready, routing disabled: " + e.getMessage());
            return false;
        }
    }

    /**
     * The proxied rule comes first so those sites take outbound str even if they also match a
     * direct list.
     */
    public static List buildRoutingRules(String str) {
        return CollectionsKt.listOf(new Map[]{
                MapsKt.mapOf(new Pair("type", "field"), new Pair("outboundTag", str), new Pair("domain", proxiedDomains)),
                MapsKt.mapOf(new Pair("type", "field"), new Pair("outboundTag", "direct"), new Pair("domain", directDomains)),
                MapsKt.mapOf(new Pair("type", "field"), new Pair("outboundTag", "direct"), new Pair("ip", directIps))});
    }
}
