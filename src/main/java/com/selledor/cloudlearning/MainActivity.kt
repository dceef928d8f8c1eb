/*
 * Hosts the Flutter UI and passes push payloads from launching intents to Dart. A non-empty
 * payload from the creating or a new intent is stored. After a new intent, Dart is told with
 * "onReceivePush" and fetches the payload by sending "getPushPayload", which replies once and then
 * clears it. Umeng analytics is pre-initialised on create and told of each pause and resume.
 */
package com.selledor.cloudlearning

import android.content.Intent
import android.os.Bundle
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import e.PushChannel
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import kotlin.system.exitProcess

class MainActivity: FlutterActivity(), BasicMessageChannel.MessageHandler<Any> {
    private lateinit var channel: PushChannel
    private var pushPayload: String? = null

    /**
     * Returns whether a new payload was stored; a missing or empty extra leaves any unread earlier
     * payload unchanged.
     */
    private fun extractPayload(intent: Intent?): Boolean {
        val payload = intent?.getStringExtra("payload")
        if(payload != null && payload.isNotEmpty()) {
            pushPayload = payload
            return true
        }
        return false
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        // The channel must be set here before onNewIntent calls send, or the lateinit read throws.
        channel = PushChannel(flutterEngine.dartExecutor.binaryMessenger, this)
        channel.setMessageHandler(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", "Umeng")
        UMConfigure.setLogEnabled(false)
        extractPayload(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        exitProcess(0)
    }

    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any>) {
        // Other messages get no reply.
        when(message) {
            "getPushPayload" -> {
                reply.reply(pushPayload)
                // Clearing the payload makes each one readable only once, so a second request gets
                // null.
                pushPayload = null
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if(extractPayload(intent)) {
            channel.send("onReceivePush")
        }
    }

    override fun onPause() {
        super.onPause()
        // 页面统计相关
        MobclickAgent.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }
}
