package app.fragment;

import androidx.savedstate.SavedStateRegistryController;

/**
 * Owns the controller that restores saved state.
 */
public final class StateSaver {
    public final SavedStateRegistryController savedStateController = new SavedStateRegistryController();
}
