/*
 * Relays tunnel state changes from a config callback to a TunnelService. onEvent casts its
 * argument to TunnelState, hands it to the service's onTunnelStateChanged, and returns Kotlin's
 * Unit.
 */
package app.vpn;

import android.util.Log;

import callback.ConfigCallback;
import kotlin.Unit;
import app.backend.TunnelState;

public final class StateChangeForwarder implements ConfigCallback {
    // Cases 3 and 4 also log each state change before forwarding it.
    public final int type;
    /**
     * Receives every forwarded state; its logTag also tags the log lines of cases 3 and 4.
     */
    public final TunnelService service;

    public StateChangeForwarder(TunnelService tunnelService, int i) {
        this.type = i;
        this.service = tunnelService;
    }

    @Override
    public final Object onEvent(Object obj) {
        // Each branch casts obj to TunnelState, so any other argument throws ClassCastException
        // before the service is reached. A type outside 0–4 takes the default branch, which
        // forwards without logging.
        switch (this.type) {
            case 0:
                TunnelState tunnelState = (TunnelState) obj;
                this.service.onTunnelStateChanged(tunnelState);
                break;
            case 1:
                TunnelState tunnelState2 = (TunnelState) obj;
                this.service.onTunnelStateChanged(tunnelState2);
                break;
            case 2:
                TunnelState tunnelState3 = (TunnelState) obj;
                this.service.onTunnelStateChanged(tunnelState3);
                break;
            case 3:
                TunnelState tunnelState4 = (TunnelState) obj;
                TunnelService tunnelService = this.service;
                Log.i(tunnelService.logTag, "onStateChange - " + tunnelState4);
                tunnelService.onTunnelStateChanged(tunnelState4);
                break;
            case 4:
                TunnelState tunnelState5 = (TunnelState) obj;
                TunnelService tunnelService2 = this.service;
                Log.i(tunnelService2.logTag, "onStateChange - " + tunnelState5);
                tunnelService2.onTunnelStateChanged(tunnelState5);
                break;
            default:
                TunnelState tunnelState6 = (TunnelState) obj;
                this.service.onTunnelStateChanged(tunnelState6);
                break;
        }
        // Unit.INSTANCE is returned for every type, as the callback's Kotlin-style empty result.
        return Unit.INSTANCE;
    }
}
