package app.core;

import config.ConfigBuilder;
import config.ConfigFormat;

/** Chooses the core that runs a link or config. */
public final class CoreConfigs {
    private CoreConfigs() {}

    /**
     * "singbox" when the chosen core is sing-box, the text is a sing-box JSON config, or it is a
     * share link the xray builder does not take (hysteria2, tuic, shadowsocks with a plugin...)
     * but sing-box does; otherwise "xray".
     */
    public static String resolve(String core, String link) {
        if ("singbox".equals(core) || ConfigFormat.isSingboxJson(link)) {
            return "singbox";
        }
        if (ConfigBuilder.parse(link) == null && ConfigFormat.isSingboxLink(link)) {
            return "singbox";
        }
        return "xray";
    }
}
