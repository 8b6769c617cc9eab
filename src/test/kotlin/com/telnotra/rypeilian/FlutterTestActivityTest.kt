/*
 * Drives FlutterTestActivity's event_channel_method channel as the Dart side would, through the
 * engine's binary messenger. openAiPage must reach the launcher's log, and an unknown method
 * answers notImplemented. buyVipAction turns its argument map into one WeChat payment request,
 * whose recorded answer is a user cancel.
 */
package com.telnotra.rypeilian

import com.tencent.mm.opensdk.openapi.IWXAPI
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The Flutter side calls the activity's event_channel_method channel. */
@RunWith(RobolectricTestRunner::class)
class FlutterTestActivityTest {
    /**
     * Each call builds and sets up a new activity and returns the messenger obtained through its
     * engine's l().
     */
    private fun dart(): BinaryMessenger =
        Robolectric.buildActivity(FlutterTestActivity::class.java).setup().get().flutterEngine.l()

    /**
     * Payment arguments; each value must reappear on the matching request field, with order_id
     * carried as extData.
     */
    private val order = mapOf(
        "appid" to "wx1", "partnerid" to "p1", "prepayid" to "pre1", "package" to "Sign=WXPay",
        "timestamp" to "1700000000", "noncestr" to "n1", "sign" to "s1", "order_id" to "o1"
    )

    @Test
    fun openAiPageReachesTheLauncher() {
        val dart = dart()
        assertEquals("success", dart.invokeFromDart("event_channel_method", "openAiPage", hashMapOf("play_json" to "{\"scoreId\":7}")).kind)
        assertTrue(ShadowLog.getLogsForTag("AiPageLauncher").any { it.msg.endsWith("{\"scoreId\":7}") })
        assertEquals("notImplemented", dart.invokeFromDart("event_channel_method", "openPage", null).kind)
    }

    @Test
    fun buyVipActionPaysThroughWeChatAndComesBackUnpaid() {
        // requests and answers live on IWXAPI itself and outlive a test, so they are cleared
        // first.
        IWXAPI.requests.clear()
        IWXAPI.answers.clear()
        val dart = dart()
        dart.invokeFromDart("event_channel_method", "buyVipAction", order)
        val req = IWXAPI.requests.single()
        assertEquals(listOf("wx1", "p1", "pre1", "Sign=WXPay", "1700000000", "n1", "s1", "o1"),
            listOf(req.appId, req.partnerId, req.prepayId, req.packageValue, req.timeStamp, req.nonceStr, req.sign, req.extData))
        assertEquals(listOf(IWXAPI.ERR_USER_CANCEL), IWXAPI.answers)

        // A missing key fails in the handler, before any payment is asked for.
        assertEquals("error", dart.invokeFromDart("event_channel_method", "buyVipAction", order - "sign").kind)
        // Still one request: the failing call added none.
        assertEquals(1, IWXAPI.requests.size)
    }
}
