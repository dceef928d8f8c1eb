// Stand-in for Flutter's BinaryMessenger, which no registry here serves: messages pass between the
// platform side and the Dart side as objects, not as encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, Object message);

    void setMessageHandler(String channel, BasicMessageChannel.MessageHandler<?> handler);
}
