/*
 * Tracks the binding to the backend service for a VpnForegroundService: a lost connection clears
 * its backendBound flag, a null binding is only logged, and a successful connection does nothing
 * here.
 */
package app.vpn;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import ralrolix.group.wireguard_flutter.VpnForegroundService;

public final class VpnServiceConnection implements ServiceConnection {
    public final VpnForegroundService service;

    public VpnServiceConnection(VpnForegroundService service) {
        this.service = service;
    }

    @Override // android.content.ServiceConnection
    public final void onNullBinding(ComponentName componentName) {
        Log.d("NVPN", "Bound to AbstractBackend.VpnService (onNullBinding)");
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName componentName) {
        // Nothing in this class sets the flag back to true.
        service.backendBound = false;
    }
}
