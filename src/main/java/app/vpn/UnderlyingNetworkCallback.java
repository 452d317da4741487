/*
 * Network callback with two modes picked by type. Type 0 targets a VPNService: it sets the
 * reported network as the only underlying network and clears it on loss, swallowing any failure of
 * that call. Any other type targets a NetworkMonitor. Availability and capability changes are
 * turned into a list of capability types and posted to the monitor's handler as an EventDispatcher
 * with code 6. A loss posts a RetryTask with code 6 after 500 ms.
 */
package app.vpn;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.channel.EventDispatcher;
import app.network.NetworkMonitor;
import app.task.RetryTask;
import com.example.v2ray_box.bg.VPNService;

import java.util.ArrayList;

public final class UnderlyingNetworkCallback extends ConnectivityManager.NetworkCallback {
    /**
     * 0 selects the VPN service path; any other value selects the monitor path.
     */
    public final int type;
    /**
     * A VPNService for type 0 and a NetworkMonitor otherwise; it is cast at each use.
     */
    public final Object target;

    public UnderlyingNetworkCallback(int type, Object target) {
        super();
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onAvailable(Network network) {
        switch (this.type) {
            case 0: {
                network.getClass();
                VPNService vpnService = (VPNService)this.target;
                try {
                    // A one-element array makes the given network the only underlying network.
                    Network[] networkArray = new Network[1];
                    networkArray[0] = network;
                    vpnService.setUnderlyingNetworks(networkArray);
                    // break leaves the switch; without it control would fall into the monitor
                    // branch and fail the NetworkMonitor cast.
                    break;
                }
                catch (Throwable throwable) {
                    // Errors from setUnderlyingNetworks are dropped, and break still keeps the
                    // monitor code from running.
                    break;
                }
            }
            default: {
                NetworkMonitor networkMonitor = (NetworkMonitor)this.target;
                // Capabilities are queried here because onAvailable does not deliver them; the
                // query returns null for a network the system no longer knows.
                NetworkCapabilities capabilities = networkMonitor.services.connectivityManager
                        .getNetworkCapabilities(network);
                ArrayList list = NetworkMonitor.capabilityTypes(capabilities);
                EventDispatcher eventDispatcher = new EventDispatcher(6, networkMonitor, list);
                networkMonitor.handler.post(eventDispatcher);
            }
        }
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        switch (this.type) {
            case 0: {
                network.getClass();
                networkCapabilities.getClass();
                VPNService vpnService = (VPNService)this.target;
                try {
                    Network[] networkArray = new Network[1];
                    networkArray[0] = network;
                    vpnService.setUnderlyingNetworks(networkArray);
                    return;
                }
                catch (Throwable throwable) {
                    return;
                }
            }
            default: {
                NetworkMonitor networkMonitor = (NetworkMonitor)this.target;
                // Only services is null-checked; the capabilities passed in are used directly,
                // with no query.
                networkMonitor.services.getClass();
                ArrayList list = NetworkMonitor.capabilityTypes(networkCapabilities);
                EventDispatcher eventDispatcher = new EventDispatcher(6, networkMonitor, list);
                networkMonitor.handler.post(eventDispatcher);
                return;
            }
        }
    }

    @Override
    public final void onLost(Network network) {
        switch (this.type) {
            case 0: {
                network.getClass();
                VPNService vpnService = (VPNService)this.target;
                try {
                    // null means no specific underlying network, so the system falls back to the
                    // default network.
                    vpnService.setUnderlyingNetworks(null);
                    break;
                }
                catch (Throwable throwable) {
                    break;
                }
            }
            default: {
                NetworkMonitor networkMonitor = (NetworkMonitor)this.target;
                RetryTask retryTask = new RetryTask(6, networkMonitor);
                // The retry is delayed by 500 ms instead of running at once.
                networkMonitor.handler.postDelayed(retryTask, 500L);
            }
        }
    }
}
