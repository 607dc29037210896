package app.vpn3;

import android.os.PowerManager;

/**
 * Releases the wake lock when invoked and returns the unit value.
 */
public final class WakeLockReleaser implements S2.a_2 {
    public final int kind;
    public final PowerManager.WakeLock wakeLock;

    public WakeLockReleaser(PowerManager.WakeLock wakeLock, int kind) {
        this.kind = kind;
        this.wakeLock = wakeLock;
    }

    @Override
    public final Object a() {
        int kind = this.kind;
        G2.n_2 unit = G2.n_2.a;
        PowerManager.WakeLock wakeLock = this.wakeLock;
        // Every kind takes the same action; kind only selects the branch.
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
