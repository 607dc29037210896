// Stand-in for androidx.core's InputContentInfoCompat: impl is its platform-level implementation.
package ime;

public final class InputContentInfo {
    public final Object impl;

    public InputContentInfo(Object impl) {
        this.impl = impl;
    }
}
