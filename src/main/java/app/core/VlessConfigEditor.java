package app.core;

import app.model.SocksAccount;
import app.vpn.VpnCallbackFunction;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

public abstract class VlessConfigEditor {

    public static final SecureRandom secureRandom = new SecureRandom();

    public static volatile SocksAccount currentAccount;

    public static volatile VlessTarget currentTarget;

    /** Points every local VLESS server entry of the config at the given port and user id. */
    public static String applyVlessOverride(String configJson, VlessTarget target) {
        // Throws if the text is not JSON or its top level is not an object.
        JsonObject json = JsonParser.parseString(configJson).getAsJsonObject();
        JsonArray outbounds = json.getAsJsonArray("outbounds");
        if (outbounds != null) {
            // asList is a view backed by the array, so changes made to elements reach the parsed
            // tree.
            List<JsonElement> outboundList = outbounds.asList();
            int size = outboundList.size();
            int i = 0;
            while (i < size) {
                Object outboundElement = outboundList.get(i);
                i++;
                // Throws if an outbound is not a JSON object.
                JsonObject outbound = ((JsonElement) outboundElement).getAsJsonObject();
                if (Intrinsics.areEqual(getStringField(outbound, "protocol"), "vless")) {
                    JsonObject settings = outbound.getAsJsonObject("settings");
                    if (settings != null) {
                        JsonArray vnext = settings.getAsJsonArray("vnext");
                        if (vnext != null) {
                            List<JsonElement> serverList = vnext.asList();
                            int size2 = serverList.size();
                            int j = 0;
                            while (j < size2) {
                                Object serverElement = serverList.get(j);
                                j++;
                                JsonObject server = ((JsonElement) serverElement).getAsJsonObject();
                                // asMap is a live view of server, so each put below edits the JSON
                                // that is serialised at the end.
                                Map<String, JsonElement> srcMap = server.asMap();
                                // Only servers whose address is exactly this loopback string
                                // change; every other server keeps its port and users.
                                if (Intrinsics.areEqual(getStringField(server, "address"), "127.0.0.1")) {
                                    srcMap.put("port", new JsonPrimitive(Integer.valueOf(target.port)));
                                    // Any existing users array is replaced by one user carrying
                                    // the target id and encryption "none".
                                    JsonArray users = new JsonArray();
                                    JsonObject user = new JsonObject();
                                    String str2 = target.id;
                                    user.addProperty("id", str2);
                                    user.addProperty("encryption", "none");
                                    users.add(user);
                                    srcMap.put("users", users);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Output is compact JSON, so the input's original formatting is lost.
        return json.toString();
    }

    public static boolean isLocalSocksInbound(JsonObject jsonObject, String key) {
        Integer port = null;
        JsonElement element = jsonObject.get(key);
        // The primitive is read as text, so the number 10808 and the string "10808" both parse,
        // while "10808a" gives null and fails.
        JsonPrimitive primitive = element instanceof JsonPrimitive ? (JsonPrimitive) element : null;
        if (primitive != null) {
            String value = primitive.getAsString();
            if (value != null) {
                port = StringsKt.toIntOrNull(value);
            }
        }
        // The port and the listen address must both match; a missing listen field gives null and
        // fails.
        return port != null && port.intValue() == 10808 && Intrinsics.areEqual(getStringField(jsonObject, "listen"), "127.0.0.1");
    }

    public static SocksAccount newRandomAccount() {
        // The name is "gv" followed by 8 random bytes rendered as text, and the password is 24
        // such bytes.
        return new SocksAccount("gv" + randomToken(8), randomToken(24));
    }

    public static String randomToken(int length) {
        byte[] bytes = new byte[length];
        secureRandom.nextBytes(bytes);
        // VpnCallbackFunction(2) turns each byte into text, and the pieces are joined with no
        // separator, prefix or suffix; a limit of -1 means no truncation, so "..." never appears.
        return ArraysKt.joinToString(bytes, "", "", "", -1, "...", new VpnCallbackFunction(2));
    }

    /**
     * Returns null when the key is missing or holds an object, an array or JSON null; a number
     * comes back as its text.
     */
    public static String getStringField(JsonObject jsonObject, String key) {
        JsonElement element = jsonObject.get(key);
        JsonPrimitive primitive = element instanceof JsonPrimitive ? (JsonPrimitive) element : null;
        if (primitive != null) {
            return primitive.getAsString();
        }
        return null;
    }
}
