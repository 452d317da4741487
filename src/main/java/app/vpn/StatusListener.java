package app.vpn;

/**
 * kind 0 writes the line to the owner's log. Every other kind calls protect, so owner.platform
 * must be a VpnCallback.
 */
public final class StatusListener implements y2.l_2 {
    public final BoxService owner;
    public final int kind;

    public StatusListener(BoxService service, int kind) {
        this.kind = kind;
        this.owner = service;
    }

    @Override
    public final Object e(Object obj) {
        switch (this.kind) {
            case 0:
                String str = (String) obj;
                str.getClass();
                this.owner.writeLog(str, true);
                return p2.g_2.a;
            case 1:
                return ((VpnCallback) this.owner.platform).protect((Integer) obj);
            default:
                return ((VpnCallback) this.owner.platform).protect((Integer) obj);
        }
    }
}
