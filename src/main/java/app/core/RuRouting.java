package app.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import q2.s_2;

public abstract class RuRouting {

    public static final List geoFiles = q2.i_2.Y(new String[]{"geoip.dat", "geosite.dat"});

    /**
     * These sites go through the proxy outbound even though the other lists route traffic direct.
     */
    public static final List proxiedDomains = q2.i_2.Y(new String[]{"geosite:youtube", "geosite:telegram", "geosite:google-play", "geosite:github"});

    public static final List directDomains = q2.i_2.Y(new String[]{"geosite:private", "geosite:category-ru", "geosite:whitelist"});

    public static final List directIps = q2.i_2.Y(new String[]{"geoip:private", "geoip:direct"});

    /** Copies the bundled geo files into destDir unless they are already present in the expected version. */
    public static boolean installRuGeoFiles(Context context, File destDir) {
        context.getClass();
        // Direct routing is on when the preference is unset; when off, nothing is installed and
        // false is returned.
        if (!app.channel.FlutterPrefs.get().getBoolean("flutter.box_ru_direct", true)) {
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
            boolean versionMatches = file.exists() && w2.b_2.k(file).equals("roscomvpn-ip202611061046-site202610120948");
            if (allPresent && versionMatches) {
                return true;
            }
            destDir.mkdirs();
            Iterator it2 = list.iterator();
            while (true) {
                if (!it2.hasNext()) {
                    w2.b_2.l(file, "roscomvpn-ip202611061046-site202610120948");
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
                        s2.f_2.a(inputStreamOpen, fileOutputStream);
                    } catch (Throwable th) {
                        s0.h_2.c(fileOutputStream, th);
                        throw th;
                    }
                    fileOutputStream.close();
                } catch (Throwable th) {
                    s0.h_2.c(inputStreamOpen, th);
                    throw th;
                }
                inputStreamOpen.close();
                File file3 = new File(destDir, str);
                // When rename fails, the file goes through w2.b_2.j and the temporary is then
                // deleted.
                if (!file2.renameTo(file3)) {
                    w2.b_2.j(file2, file3);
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
        return q2.i_2.Y(new Map[]{
                s_2.R(new p2.b_2("type", "field"), new p2.b_2("outboundTag", str), new p2.b_2("domain", proxiedDomains)),
                s_2.R(new p2.b_2("type", "field"), new p2.b_2("outboundTag", "direct"), new p2.b_2("domain", directDomains)),
                s_2.R(new p2.b_2("type", "field"), new p2.b_2("outboundTag", "direct"), new p2.b_2("ip", directIps))});
    }
}
