package config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Which core's config a link or JSON text becomes: "singbox" or "xray". */
public final class ConfigFormat {
    private ConfigFormat() {}

    /** "singbox" when the engine (the resolved core) is sing-box or the text is sing-box JSON. */
    public static String detect(String engine, String text) {
        return "singbox".equals(engine) || isSingboxJson(text) ? "singbox" : "xray";
    }

    /**
     * A JSON object whose inbounds or outbounds name their kind with "type" (sing-box) rather
     * than "protocol" (xray).
     */
    public static boolean isSingboxJson(String text) {
        if (text == null || !text.trim().startsWith("{")) {
            return false;
        }
        JsonObject config;
        try {
            JsonElement element = JsonParser.parseString(text);
            if (!element.isJsonObject()) {
                return false;
            }
            config = element.getAsJsonObject();
        } catch (RuntimeException e) {
            return false;
        }
        for (String key : new String[]{"outbounds", "inbounds"}) {
            JsonElement list = config.get(key);
            if (list == null || !list.isJsonArray()) {
                continue;
            }
            for (JsonElement entry : list.getAsJsonArray()) {
                if (entry.isJsonObject() && entry.getAsJsonObject().has("type")
                        && !entry.getAsJsonObject().has("protocol")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A share link the sing-box builder can turn into an outbound. */
    public static boolean isSingboxLink(String text) {
        return text != null && SingboxConfig.outbound(text) != null;
    }
}
