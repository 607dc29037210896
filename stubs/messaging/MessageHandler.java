// Stand-in for Flutter's BasicMessageChannel.MessageHandler as VpnMethodHandler implements it.
package messaging;

import reply.MessageReply;

public interface MessageHandler {
    void invokeAndReply(Object message, MessageReply reply);
}
