package app.vpn;

import app.backend.TunnelState;
import app.tunnel.TunnelContract;
import kotlin.jvm.functions.Function1;

/**
 * Pairs a fixed name with a callback that can be replaced.
 */
public final class NamedSessionHolder implements TunnelContract {
    public Function1<Object, ?> callback;
    public final String name;

    public NamedSessionHolder(String str, Function1<Object, ?> configCallback) {
        this.name = str;
        this.callback = configCallback;
    }

    @Override
    public String getName() {
        return name;
    }

    // The backend reports each state change here; it goes on to the current callback, if any.
    @Override
    public void onStateChange(TunnelState newState) {
        Function1<Object, ?> current = callback;
        if (current != null) {
            current.invoke(newState);
        }
    }
}
