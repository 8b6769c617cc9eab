/*
 * Exercises SdkBridge's event tracking and sign-in against PuluSdkManager2, whose TrackTool
 * records sent events as strings and whose LoginTool records each login's partner id and answers
 * with the ILoginResult the test sets. The SDK is started once per sandbox. Each test then forces
 * its init state with initValue.setData, calls the bridge, and polls with await, because the
 * bridge does its work on other threads and the main looper. tearDown logs out and restores the
 * first init result, so every test begins alike.
 */
package pulu.provider

import android.os.Looper
import app.sdk.PuluSdkManager2
import com.zalnelor.sdk.PuluSdkManager
import com.zalnelor.sdk.bean.IInitResult
import com.zalnelor.sdk.bean.ILoginResult
import com.zalnelor.sdk.bean.InitStatus
import com.zalnelor.sdk.bean.ListenableValue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Pulu analytics and sign-in through SdkBridge, with the SDK's stand-in core (PuluSdkManager2). */
@RunWith(RobolectricTestRunner::class)
class SdkBridgeTest {
    private val sdk = PuluSdkManager.getInstance()
    /**
     * Cast to the PuluSdkManager2 types so that the recorded events and calls can be read; any
     * other SDK core would fail this cast.
     */
    private val tracked = (sdk.trackTool as PuluSdkManager2.TrackTool).tracked
    private val loginTool = sdk.loginTool as PuluSdkManager2.LoginTool
    /**
     * In seconds, the unit that the login answers' expiry times use.
     */
    private val now = System.currentTimeMillis() / 1000

    // Behind the product-id check: a valid init result of the test's own.
    private val validInit = InitStatus.InitSucs(object : IInitResult {
        override fun getDeviceType() = "piano"
        override fun getBid() = 0L
        override fun getBName() = ""
        override fun getPid() = 0L
        override fun getExpireTime() = 0L
        override fun getPName() = ""
        override fun isPidValid() = true
        override fun getRequestToken() = "token"
    })

    /** The login tool's answer. The bridge reads its expiry inside its lock, so once [handled] is set
     * any later call into the bridge waits until this result is taken in. */
    private inner class Answer(private val expireTime: Long) : ILoginResult {
        // Volatile because the bridge sets these on its own thread while await reads them on the
        // test thread.
        @Volatile var handled = false
        @Volatile var trackedBefore = emptyList<String>()
        override fun getToken() = "token"
        override fun getUserId() = 7L
        override fun getBenefitType() = 1
        override fun isNew() = false
        override fun getMemberExpireTime() = 0L
        override fun getExpireTime(): Long {
            // The snapshot is written before handled, so once await sees handled it also sees what
            // had been tracked before the bridge took in this result.
            trackedBefore = tracked.toList()
            handled = true
            return expireTime
        }
    }

    @Before
    fun setUp() {
        // The first start in this sandbox: the SDK answers SdkBridge.init through the stand-in.
        if (sdk.initValue.data is InitStatus.UnInit) {
            var answered = false
            val probe = ListenableValue.IValueListener<InitStatus> { _, value -> answered = value is InitStatus.InitSucs }
            sdk.initValue.addListener(probe)
            SdkBridge.init(RuntimeEnvironment.getApplication())
            await { answered }
            sdk.initValue.removeListener(probe)
        }
        // Kept in the companion because JUnit builds a new instance for each test; tearDown
        // restores this value to undo the state a test forced.
        if (standIn == null) standIn = sdk.initValue.data
    }

    @After
    fun tearDown() {
        SdkBridge.logout()
        sdk.initValue.setData(standIn)
        loginTool.answer = null
        loginTool.calls.clear()
        tracked.clear()
    }

    @Test
    fun theStandInRefusesTheProductIdSoNothingIsSent() {
        // With the SDK's own init result, the event is refused and the login never reaches the
        // login tool.
        assertFalse(SdkBridge.trackEvent("open", emptyMap()))
        SdkBridge.login("alice", "alice")
        assertTrue(tracked.isEmpty())
        assertTrue(loginTool.calls.isEmpty())
    }

    @Test
    fun eventsQueuedUntilTheSdkIsReadyFlushInOrderKeepingTheNewest100() {
        // While the SDK is initialising, events are accepted and held rather than sent.
        sdk.initValue.setData(InitStatus.Initing.instance)
        // The 101 events e0 to e100 overflow a queue of 100, so e0 is dropped and e1 to e100
        // arrive in order; each entry is the event name followed by its map's toString.
        repeat(101) { assertTrue(SdkBridge.trackEvent("e$it", mapOf("n" to it))) }
        assertTrue(tracked.isEmpty())
        sdk.initValue.setData(validInit)
        await { tracked.size == 100 }
        assertEquals((1..100).map { "e$it{n=$it}" }, tracked)
    }

    @Test
    fun loginKeepsItsSessionOutsideTheSafetyWindowOnlyAndLogoutClearsIt() {
        sdk.initValue.setData(validInit)
        // The first login keeps a session valid for an hour, so the next login for the same user
        // makes no call; after logout the user is sent again.
        login("alice", Answer(now + 3600))
        SdkBridge.login("alice", "alice")
        assertEquals(1, loginTool.calls.size)
        SdkBridge.logout()
        login("alice", Answer(now + 3600))
        // 30 s left is inside the 60-s safety window: that session is not kept.
        login("bob", Answer(now + 30))
        login("bob", Answer(now + 3600))
        assertEquals(listOf("alice", "alice", "bob", "bob"), loginTool.calls)
    }

    @Test
    fun aFailedLoginLeavesEventsQueuedUntilALoginSucceeds() {
        sdk.initValue.setData(validInit)
        // No answer is set, so this login fails after reaching the tool once.
        SdkBridge.login("carol", "carol")
        await { loginTool.calls.size == 1 }
        assertTrue(SdkBridge.trackEvent("practice", mapOf("page" to "home")))
        val answer = login("carol", Answer(now + 3600))
        // Nothing had been sent when the successful result was read, so the queued event waited
        // for the login.
        assertEquals(emptyList<String>(), answer.trackedBefore)
        await { tracked == listOf("practice{page=home}") }
    }

    /**
     * Sets the tool's answer, starts a login and returns once the bridge has read the answer's
     * expiry.
     */
    private fun login(partnerUserId: String, answer: Answer): Answer {
        loginTool.answer = answer
        SdkBridge.login(partnerUserId, partnerUserId)
        await { answer.handled }
        return answer
    }

    private fun await(condition: () -> Boolean) {
        // Polls for up to five seconds, running main-looper tasks each round; on timeout it throws
        // IllegalStateException with "timed out".
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    private companion object {
        var standIn: InitStatus? = null
    }
}
