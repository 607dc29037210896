package app.vpn;

import app.functions.ConfigCallback;
import app.tunnel.TunnelContract;

/**
 * Pairs a fixed name with a callback that can be replaced.
 */
public final class NamedSessionHolder implements TunnelContract {
    public ConfigCallback callback;
    public final String name;

    public NamedSessionHolder(String str, ConfigCallback configCallback) {
        this.name = str;
        this.callback = configCallback;
    }
}
