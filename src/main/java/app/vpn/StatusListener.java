/*
 * Function1 adapters bound to a BoxService. Kind 0 writes a process line into the service log
 * through writeLog with true as the second argument. Every other kind hands an Integer socket to
 * platform.protect and returns its result.
 */
package app.vpn;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class StatusListener implements Function1 {
    public final BoxService owner;
    public final int kind;

    public StatusListener(BoxService service, int kind) {
        this.kind = kind;
        this.owner = service;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                String line = (String) obj;
                line.getClass();
                this.owner.writeLog(line, true);
                return Unit.INSTANCE;
            case 1:
                return this.owner.platform.protect((Integer) obj);
            default:
                return this.owner.platform.protect((Integer) obj);
        }
    }
}
