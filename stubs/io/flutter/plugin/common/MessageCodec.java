// Stand-in for Flutter's MessageCodec, which no registry here serves: the stand-in passes messages as
// objects, so a codec encodes nothing.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
