package app.activity;

/**
 * Holds one runnable until it has run.
 */
public final class PendingRunnableHolder {
    public Runnable pending;
}
