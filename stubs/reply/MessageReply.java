// Stand-in for Flutter's BasicMessageChannel.Reply as Pigeon's handlers use it: success sends the reply list.
package reply;

public interface MessageReply {
    void success(Object reply);
}
