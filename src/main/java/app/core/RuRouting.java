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
            File versionFile = new File(destDir, "ixronex-geo.version");
            List list = geoFiles;
            boolean allPresent = true;
            // An empty list counts as all present; a missing versionFile has length 0, so it fails this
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
            // The marker is written only after every versionFile is copied, so an interrupted install
            // lacks a matching marker and is redone next time.
            boolean versionMatches = versionFile.exists() && FilesKt.readText(versionFile, Charsets.UTF_8).equals("roscomvpn-ip202611061046-site202610120948");
            if (allPresent && versionMatches) {
                return true;
            }
            destDir.mkdirs();
            Iterator assetIterator = list.iterator();
            while (true) {
                if (!assetIterator.hasNext()) {
                    FilesKt.writeText(versionFile, "roscomvpn-ip202611061046-site202610120948", Charsets.UTF_8);
                    Log.d("V2Ray/RuRouting", "geo files installed: roscomvpn-ip202611061046-site202610120948");
                    return true;
                }
                String assetName = (String) assetIterator.next();
                // Each asset is copied to a .tmp versionFile and then moved into place, so a partial copy
                // never carries the final name.
                File tmpFile = new File(destDir, assetName + ".tmp");
                InputStream input = context.getAssets().open("ixronex-geo/".concat(assetName));
                try {
                    final FileOutputStream fileOutputStream = new FileOutputStream(tmpFile);
                    try {
                        input.getClass();
                        ByteStreamsKt.copyTo(input, fileOutputStream, 8192);
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(fileOutputStream, th);
                        throw th;
                    }
                    fileOutputStream.close();
                } catch (Throwable th) {
                    CloseableKt.closeFinally(input, th);
                    throw th;
                }
                input.close();
                File targetFile = new File(destDir, assetName);
                // When rename fails, the versionFile is copied over the target and the temporary is then
                // deleted.
                if (!tmpFile.renameTo(targetFile)) {
                    FilesKt.copyTo(tmpFile, targetFile, true, 8192);
                    tmpFile.delete();
                }
            }
        } catch (Exception e) {
            Log.w("V2Ray/RuRouting", "geo files not ready, routing disabled: " + e.getMessage());
            return false;
        }
    }

    /**
     * The proxied rule comes first so those sites take outbound proxyOutboundTag even if they also match a
     * direct list.
     */
    public static List buildRoutingRules(String proxyOutboundTag) {
        return CollectionsKt.listOf(new Map[]{
                MapsKt.mapOf(new Pair("type", "field"), new Pair("outboundTag", proxyOutboundTag), new Pair("domain", proxiedDomains)),
                MapsKt.mapOf(new Pair("type", "field"), new Pair("outboundTag", "direct"), new Pair("domain", directDomains)),
                MapsKt.mapOf(new Pair("type", "field"), new Pair("outboundTag", "direct"), new Pair("ip", directIps))});
    }
}
