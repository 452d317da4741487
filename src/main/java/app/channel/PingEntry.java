package app.channel;

import java.util.Map;

/**
 * One link of a ping batch with its xray outbound, parsed from the link.
 */
public final class PingEntry {
    public final String link;
    public final Map<String, Object> options;

    public PingEntry(String link, Map<String, Object> options) {
        this.link = link;
        this.options = options;
    }
}
