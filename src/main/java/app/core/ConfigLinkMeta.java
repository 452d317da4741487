/*
 * Immutable value holder for a link's protocol, transport and Shadowsocks plugin, with value
 * equality and hashing so instances can be compared or used as map keys.
 */
package app.core;

import java.util.Objects;

public final class ConfigLinkMeta {
    public final String protocol;
    public final String shadowsocksPlugin;
    public final String transport;

    /**
     * Arguments come in protocol, transport, plugin order, which differs from the order the fields
     * are declared in.
     */
    public ConfigLinkMeta(String protocol, String transport, String shadowsocksPlugin) {
        this.protocol = protocol;
        this.transport = transport;
        this.shadowsocksPlugin = shadowsocksPlugin;
    }

    @Override
    public final boolean equals(
            final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ConfigLinkMeta)) {
            return false;
        }
        ConfigLinkMeta configLinkMeta = (ConfigLinkMeta) other;
        // protocol is compared directly and must be non-null, while transport and plugin may be
        // null, and two nulls count as equal.
        return this.protocol.equals(configLinkMeta.protocol)
                && Objects.equals(this.transport, configLinkMeta.transport)
                && Objects.equals(this.shadowsocksPlugin, configLinkMeta.shadowsocksPlugin);
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier scheme in which a null field adds 0; with protocol hash p and
        // both other fields null the result is (p*31 + 0)*31 + 0 = 961p, consistent with equals.
        int protocolHash = this.protocol.hashCode() * 31;
        String transportText = this.transport;
        int partialHash = (protocolHash + (transportText == null ? 0 : transportText.hashCode())) * 31;
        String pluginText = this.shadowsocksPlugin;
        return partialHash + (pluginText != null ? pluginText.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "ConfigLinkMeta(protocol=" + this.protocol + ", transport=" + this.transport
                + ", shadowsocksPlugin=" + this.shadowsocksPlugin + ")";
    }
}
