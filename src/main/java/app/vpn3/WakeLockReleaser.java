/*
 * Releases the given wake lock through AutoVpnManager.releaseWakeLock and returns Unit; kind 0,
 * kind 1 and every other kind make the identical call. Being a Function0 of Unit, it matches the
 * callback type that CallbackRunnable accepts.
 */
package app.vpn3;

import android.os.PowerManager;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class WakeLockReleaser implements Function0<Unit> {
    public final int kind;
    public final PowerManager.WakeLock wakeLock;

    public WakeLockReleaser(PowerManager.WakeLock wakeLock, int kind) {
        this.kind = kind;
        this.wakeLock = wakeLock;
    }

    @Override
    public final Unit invoke() {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;
        PowerManager.WakeLock wakeLock = this.wakeLock;
        switch (kind) {
            case 0:
                AutoVpnManager.releaseWakeLock(wakeLock);
                return unit;
            case 1:
                AutoVpnManager.releaseWakeLock(wakeLock);
                return unit;
            default:
                AutoVpnManager.releaseWakeLock(wakeLock);
                return unit;
        }
    }
}
