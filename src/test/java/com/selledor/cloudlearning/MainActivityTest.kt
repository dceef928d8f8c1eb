/*
 * Checks MainActivity's push handling and page statistics under Robolectric, with the test playing
 * the Dart side through the engine's DartExecutor. Each test launches the activity through resume
 * with an optional payload extra. It then asks for the payload as Dart would, or delivers a later
 * intent with newIntent and reads what was sent to Dart.
 */
package com.selledor.cloudlearning

import android.content.Intent
import com.umeng.analytics.MobclickAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

// No test destroys the activity: MainActivity.onDestroy ends the process.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Must equal the name PushChannel builds from this package, or sendFromDart finds no handler
     * and every ask returns null.
     */
    private val channel = "com.selledor.cloudlearning/push"

    private fun launch(payload: String?): ActivityController<MainActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        if (payload != null) intent.putExtra("payload", payload)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * Yields whatever the registered handler replied, or null when it sent no reply.
     */
    private fun MainActivity.dartAsks(): Any? =
        flutterEngine.dartExecutor.sendFromDart(channel, "getPushPayload")

    @Test
    fun launchPayloadIsHandedToDartOnce() {
        val activity = launch("lesson-7").get()
        assertEquals("lesson-7", activity.dartAsks())
        assertNull(activity.dartAsks())
    }

    @Test
    fun launchWithoutPayloadAnswersNull() {
        assertNull(launch(null).get().dartAsks())
        // An empty payload is expected to count as no payload.
        assertNull(launch("").get().dartAsks())
    }

    @Test
    fun pushWhileRunningTellsDartAndReplacesPayload() {
        val controller = launch(null)
        val activity = controller.get()
        controller.newIntent(Intent().putExtra("payload", "news-1"))
        assertEquals(listOf("onReceivePush"), activity.flutterEngine.dartExecutor.receivedByDart(channel))
        assertEquals("news-1", activity.dartAsks())
    }

    @Test
    fun emptyPushSendsNothingAndKeepsPendingPayload() {
        val controller = launch("lesson-7")
        val activity = controller.get()
        controller.newIntent(Intent().putExtra("payload", ""))
        // receivedByDart gives an empty list when nothing was sent on the channel.
        assertEquals(emptyList<Any>(), activity.flutterEngine.dartExecutor.receivedByDart(channel))
        assertEquals("lesson-7", activity.dartAsks())
    }

    @Test
    fun resumeOpensAndPauseClosesPageSession() {
        val controller = launch(null)
        // setup runs the activity through onResume, which records it as MobclickAgent's open page
        // until onPause clears it.
        assertSame(controller.get(), MobclickAgent.getOpenPage())
        controller.pause()
        assertNull(MobclickAgent.getOpenPage())
    }
}
