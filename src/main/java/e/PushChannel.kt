package e

import android.content.Context
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec

/**
 * The message channel over which push payloads reach Dart, named after the app's package.
 */
class PushChannel(messenger: BinaryMessenger, context: Context) {
    /**
     * Dart must open the channel by this same name, the package name plus /push; the tests spell
     * it out for this app.
     */
    private val channel = BasicMessageChannel<Any>(messenger, "${context.packageName}/push", StandardMessageCodec.INSTANCE)

    fun setMessageHandler(handler: BasicMessageChannel.MessageHandler<Any>?) {
        channel.setMessageHandler(handler)
    }

    fun send(message: Any) {
        channel.send(message)
    }
}
