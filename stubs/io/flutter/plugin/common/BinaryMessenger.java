// Stand-in for Flutter's BinaryMessenger (the engine's channel transport). There is no Dart VM here, so messages
// travel in-process as Java objects (a MethodCall, a reply envelope) instead of codec-encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    interface BinaryReply {
        void reply(Object reply);
    }

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    /** Sends a message from the platform side to the Dart side of the channel. */
    void send(String channel, Object message, BinaryReply callback);

    /** Sets (or, with null, clears) the platform-side handler of the channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
