package app.core;

import e0.q_2;

import java.security.SecureRandom;
import java.util.ArrayList;

public abstract class VlessConfigEditor {

    public static final SecureRandom secureRandom = new SecureRandom();

    /**
     * volatile makes a new account or target visible to other threads without locking; the two
     * fields are written independently.
     */
    public static volatile q_2 currentAccount;

    public static volatile VlessTarget currentTarget;

    /** Points every local VLESS server entry of the config at the given port and user id. */
    public static String applyVlessOverride(String str, VlessTarget target) {
        h1.j_2 json = a.a_2.F(str).b();
        h1.f_2 outbounds = json.g("outbounds");
        if (outbounds != null) {
            ArrayList arrayList = outbounds.f;
            int size = arrayList.size();
            int i = 0;
            while (i < size) {
                Object obj = arrayList.get(i);
                i++;
                h1.j_2 outbound = ((h1.g_2) obj).b();
                // Only outbounds whose protocol is exactly vless are changed; all others are left
                // as they are.
                if (z2.g_2.a(getStringField(outbound, "protocol"), "vless")) {
                    h1.j_2 settings = outbound.h("settings");
                    if (settings != null) {
                        h1.f_2 vnext = settings.g("vnext");
                        if (vnext != null) {
                            ArrayList arrayList2 = vnext.f;
                            int size2 = arrayList2.size();
                            int j = 0;
                            while (j < size2) {
                                Object obj2 = arrayList2.get(j);
                                j++;
                                h1.j_2 server = ((h1.g_2) obj2).b();
                                j1.o srcMap = server.f;
                                if (z2.g_2.a(getStringField(server, "address"), "127.0.0.1")) {
                                    srcMap.put("port", new h1.k_2(Integer.valueOf(target.port)));
                                    h1.f_2 users = new h1.f_2();
                                    h1.j_2 user = new h1.j_2();
                                    String str2 = target.id;
                                    user.e("id", str2);
                                    user.e("encryption", "none");
                                    users.e(user);
                                    srcMap.put("users", users);
                                }
                            }
                        }
                    }
                }
            }
        }
        String string = json.toString();
        string.getClass();
        return string;
    }

    public static boolean isLocalSocksInbound(h1.j_2 jsonObject, String str) {
        Integer port = null;
        h1.g_2 element = jsonObject.f(str);
        h1.k_2 primitive = element instanceof h1.k_2 ? (h1.k_2) element : null;
        if (primitive != null) {
            String value = primitive.d();
            if (value != null) {
                port = e3.o.a0(value);
            }
        }
        return port != null && port.intValue() == 10808 && z2.g_2.a(getStringField(jsonObject, "listen"), "127.0.0.1");
    }

    public static q_2 newRandomAccount() {
        // The name is gv plus a token from 8 random bytes; the secret comes from 24 random bytes.
        return new q_2(1, "gv" + randomToken(8), randomToken(24));
    }

    public static String randomToken(int length) {
        // length counts random bytes, not characters of the returned text, whose length depends on
        // how each byte is formatted.
        byte[] bArr = new byte[length];
        secureRandom.nextBytes(bArr);
        return q2.g_2.V(bArr, "", new app.vpn.VpnCallbackFunction(2), 30);
    }

    public static String getStringField(h1.j_2 jsonObject, String str) {
        // Returns null when the field is absent or is not a primitive, such as an object or array.
        h1.g_2 element = jsonObject.f(str);
        h1.k_2 primitive = element instanceof h1.k_2 ? (h1.k_2) element : null;
        if (primitive != null) {
            return primitive.d();
        }
        return null;
    }
}
