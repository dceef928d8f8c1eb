package com.selledor.cloudlearning

import android.app.Activity
import io.flutter.embedding.android.FlutterActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app as a home screen does, with Robolectric as the Android host, and plays its Dart side.
 * Left out of the default test run; the README gives the command:
 * -Dpayload=… is the launch's push payload, -Dpush=… a later push to the running app.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        // The !! fails the run when the manifest declares no launcher activity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        System.getProperty("payload")?.let { intent.putExtra("payload", it) }
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(activityClass, intent).setup()
        val dart = (controller.get() as FlutterActivity).flutterEngine.dartExecutor
        val channel = "${context.packageName}/push"
        println("getPushPayload -> ${dart.sendFromDart(channel, "getPushPayload")}")
        val push = System.getProperty("push") ?: return
        // The running activity gets the same intent with its payload replaced, as with a later
        // push.
        controller.newIntent(intent.putExtra("payload", push))
        println("Dart received: ${dart.receivedByDart(channel)}")
        println("getPushPayload -> ${dart.sendFromDart(channel, "getPushPayload")}")
    }
}
