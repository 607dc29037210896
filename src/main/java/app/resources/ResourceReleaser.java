package app.resources;

/**
 * Something that frees what it holds when released.
 */
public interface ResourceReleaser {
    void release();
}
