/*
 * Callback that receives current upload and download speeds along with the running totals.
 */
package app.core;

public interface TrafficListener {
    void onTrafficStats(long uploadSpeed, long downloadSpeed, long uploadTotal, long downloadTotal);
}
