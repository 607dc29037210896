package app.customview;

/**
 * A drag helper's settling state: continueSettling reports whether settling goes on.
 */
public final class ViewDragState {
    public boolean settling;

    public boolean continueSettling() {
        return settling;
    }
}
