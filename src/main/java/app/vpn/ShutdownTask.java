/*
 * Runnable that stops its BoxService when run; kind is stored, but both branches call stop(), so
 * every kind behaves the same.
 */
package app.vpn;

public final class ShutdownTask implements Runnable {
    public final BoxService owner;
    public final int kind;

    public ShutdownTask(BoxService service, int kind) {
        this.kind = kind;
        this.owner = service;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        BoxService service = this.owner;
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
