// Stand-in for Flutter's StandardMessageCodec, which no registry here serves: the stand-in passes
// messages as objects, so it encodes nothing.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
