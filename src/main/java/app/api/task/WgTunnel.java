package app.api.task;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Tracks the task sources and pending results still open, each with its forceCompletion flag.
 */
public final class WgTunnel {
    public final Map<Object, Boolean> taskSources = Collections.synchronizedMap(new WeakHashMap<>());
    public final Map<Object, Boolean> pendingResults = Collections.synchronizedMap(new WeakHashMap<>());
}
