package app.activity;

/**
 * A host whose options menu can be rebuilt.
 */
public interface OptionsMenuHost {
    void invalidateOptionsMenu();
}
