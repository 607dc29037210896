// Stand-in for Flutter's EventChannel. The Dart side sends MethodCall "listen" or "cancel" on the channel; events go
// back to it with send(): a one-element list for an event, [code, message, details] for an error, null for the end.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

public final class EventChannel {
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        // The sink of the current listen; a sink from an earlier listen delivers nothing.
        AtomicReference<EventSink> active = new AtomicReference<>();
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if ("listen".equals(call.method)) {
                if (active.getAndSet(null) != null) {
                    handler.onCancel(null);
                }
                EventSink sink = new EventSink() {
                    @Override
                    public void success(Object event) {
                        if (active.get() == this) messenger.send(name, Collections.singletonList(event), null);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        if (active.get() == this) messenger.send(name, Arrays.asList(errorCode, errorMessage, errorDetails), null);
                    }

                    @Override
                    public void endOfStream() {
                        if (active.get() == this) messenger.send(name, null, null);
                    }
                };
                active.set(sink);
                handler.onListen(call.arguments, sink);
                reply.reply(Collections.singletonList(null));
            } else if ("cancel".equals(call.method)) {
                if (active.getAndSet(null) != null) {
                    handler.onCancel(call.arguments);
                }
                reply.reply(Collections.singletonList(null));
            } else {
                reply.reply(null);
            }
        });
    }
}
