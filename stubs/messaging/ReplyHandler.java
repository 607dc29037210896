// Stand-in for Flutter's BasicMessageChannel.Reply as VpnMethodHandler implements it for key events.
package messaging;

public interface ReplyHandler {
    void onKeyEventReply(Object reply);
}
