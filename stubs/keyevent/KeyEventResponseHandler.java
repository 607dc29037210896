// Stand-in for Flutter's KeyEventChannel.EventResponseHandler: onHandled tells whether the framework handled a key.
package keyevent;

public interface KeyEventResponseHandler {
    void onHandled(boolean handled);
}
