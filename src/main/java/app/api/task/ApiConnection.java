package app.api.task;

import java.util.HashMap;
import java.util.Map;

/**
 * A connection to a remote API: its client and its listener registrations.
 */
public final class ApiConnection {
    public final h1.c_2 client;
    public final Map<Object, Object> listenerRegistrations = new HashMap<>();

    public ApiConnection(h1.c_2 client) {
        this.client = client;
    }
}
