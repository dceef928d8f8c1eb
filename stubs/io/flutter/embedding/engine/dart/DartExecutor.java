// Stand-in for Flutter's DartExecutor, which no registry here serves. No Dart VM runs: a test or the
// launcher plays the Dart side, sending messages on a channel with sendFromDart and reading what the
// platform side sent with receivedByDart. Messages pass as objects; nothing is encoded.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BasicMessageChannel.MessageHandler<Object>> handlers = new HashMap<>();
    private final Map<String, List<Object>> received = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, Object message) {
        received.computeIfAbsent(channel, name -> new ArrayList<>()).add(message);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setMessageHandler(String channel, BasicMessageChannel.MessageHandler<?> handler) {
        handlers.put(channel, (BasicMessageChannel.MessageHandler<Object>) handler);
    }

    /** Sends a message from the Dart side; returns the platform side's reply, or null when none came. */
    public Object sendFromDart(String channel, Object message) {
        Object[] reply = new Object[1];
        BasicMessageChannel.MessageHandler<Object> handler = handlers.get(channel);
        if (handler != null) {
            // Only a reply given before onMessage returns is seen, unlike Flutter, where a later
            // reply still reaches Dart.
            handler.onMessage(message, value -> reply[0] = value);
        }
        return reply[0];
    }

    /** The messages that the platform side has sent to Dart on a channel, oldest first. */
    public List<Object> receivedByDart(String channel) {
        return received.getOrDefault(channel, Collections.emptyList());
    }
}
