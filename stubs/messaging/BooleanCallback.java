// Stand-in for a library callback that takes one boolean (VpnMethodHandler.onResult hands it on).
package messaging;

public interface BooleanCallback {
    void onValue(boolean value);
}
