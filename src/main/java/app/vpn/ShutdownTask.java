package app.vpn;

/**
 * Both kinds call service.stop(), so kind does not change what run() does.
 */
public final class ShutdownTask implements Runnable {
    public final VpnController owner;
    public final int kind;

    public ShutdownTask(VpnController service, int kind) {
        this.kind = kind;
        this.owner = service;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        VpnController service = this.owner;
        switch (kind) {
            case 0:
                service.stop();
                return;
            default:
                service.stop();
                return;
        }
    }
}
