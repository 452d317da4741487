package app.vpn;

import android.app.Service;

import androidx.lifecycle.MutableLiveData;

import app.model.ServiceStatus;

/**
 * The service controller as its broadcast receiver (ServiceReceiver kind 0), its shutdown task and
 * its log and protect listener (StatusListener) use it. VpnController is the implementation.
 */
public abstract class BoxService {
    public final Service service;
    public final VpnCallback platform;
    public final MutableLiveData<ServiceStatus> status = new MutableLiveData<>(ServiceStatus.Stopped);
    public final ServiceLogger logger = new ServiceLogger(this);

    protected BoxService(Service service, VpnCallback platform) {
        this.service = service;
        this.platform = platform;
    }

    public abstract void stop();

    public abstract void shutdown(boolean stopService, boolean wait);

    public abstract void writeLog(String line, boolean forward);
}
