package app.activity;

import java.util.ArrayDeque;

/**
 * Holds work posted until the lifecycle allows it; runPending runs it in posting order.
 */
public final class LifecycleCompat {
    public final ArrayDeque<Runnable> pending = new ArrayDeque<>();

    public static void runPending(LifecycleCompat compat) {
        Runnable runnable;
        while ((runnable = compat.pending.poll()) != null) {
            runnable.run();
        }
    }
}
