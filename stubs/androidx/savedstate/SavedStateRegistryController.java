// Stand-in for androidx.savedstate's SavedStateRegistryController: performRestore keeps the restored state.
package androidx.savedstate;

import android.os.Bundle;

public class SavedStateRegistryController {
    public Bundle restoredState;

    public void performRestore(Bundle savedState) {
        restoredState = savedState;
    }
}
