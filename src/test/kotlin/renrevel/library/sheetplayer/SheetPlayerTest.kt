package renrevel.library.sheetplayer

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * The score player over the native stand-ins. The engine's licence check refuses, so a load ends
 * in Error; past it, the tests fire the engine's callbacks as the engine would.
 */
@RunWith(RobolectricTestRunner::class)
class SheetPlayerTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(what, done())
    }

    /** The callback object that the player registered with the engine under this field name. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> engineCallback(player: SheetPlayer, field: String): T =
        SheetPlayer::class.java.getDeclaredField(field).apply { isAccessible = true }.get(player) as T

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private class States : IStateCallback {
        val states = ArrayList<EPlayState>()
        val errors = ArrayList<EPlayerErrorCode>()
        override fun onState(state: EPlayState) { states.add(state) }
        override fun onStateWithLyric(state: EPlayState) {}
        override fun onError(errorCode: EPlayerErrorCode, msg: String) { errors.add(errorCode) }
    }

    @Test
    fun refusedEngineEndsEveryLoadInError() {
        val player = ISheetPlayer.create(ctx)
        val states = States()
        player.addStateCallback(states)
        assertEquals(Product.NONE, Security.getCurrentProductId(ctx))

        val score = File(ctx.cacheDir, "score.ccmz").apply { writeText("score") }
        player.load(score, null, null)
        waitFor("load ends") { EPlayState.Error in states.states }
        assertEquals(listOf(EPlayState.Loading, EPlayState.Error), states.states)
        assertEquals(EPlayState.Error, player.getState())
        assertFalse(player.isReady())
        player.destroy()
    }

    @Test
    fun failedDownloadReportsErrorAndCachesNothing() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { it.sendResponseHeaders(404, 9); it.responseBody.use { b -> b.write("not found".toByteArray()) } }
        server.start()
        try {
            val player = ISheetPlayer.create(ctx)
            val states = States()
            player.addStateCallback(states)
            val url = "http://localhost:${server.address.port}/missing.ccmz"
            player.load(url)
            waitFor("download fails") { states.errors.isNotEmpty() }
            assertEquals(listOf(EPlayerErrorCode.DownloadCcmzError), states.errors)
            assertFalse(File(ctx.filesDir, "ccmz/" + url.md5()).exists())
            player.destroy()
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun stateAndCursorFromTheEngineReachTheListeners() {
        val player = ISheetPlayer.create(ctx) as SheetPlayer
        val states = States()
        val cursor = ArrayList<String>()
        val cursorListener = object : ICursorCallback {
            override fun onCursor(measure: Int, index: Int, progress: Double) { cursor.add("$measure $index $progress") }
            override fun onScroll(x: Int, y: Int, duration: Int) {}
            override fun onScrollByMeasure(fromMeasure: Int, toMeasure: Int, x: Int, y: Int, duration: Int) {}
            override fun onScrollFromTo(fromX: Int, fromY: Int, fromPage: Int, toX: Int, toY: Int, toPage: Int, duration: Int, measure: Int, index: Int) {}
            override fun onScrollTo(x: Int, y: Int, page: Int, duration: Int, measure: Int, index: Int) {}
        }
        player.addStateCallback(states)
        player.setCursorCallback(cursorListener)
        engineCallback<SheetPlayer.INativePlayer.NativeStateCallback>(player, "nativeStateCallback").onState(null, EPlayState.Playing.ordinal, 0)
        engineCallback<SheetPlayer.INativePlayer.NativeCursorCallback>(player, "nativeCursorCallback").onCursor(null, 3, 1, 0.5)
        idle()
        assertEquals(listOf(EPlayState.Playing), states.states)
        assertEquals(listOf("3 1 0.5"), cursor)
        player.destroy()
    }

    @Test
    fun countDownReachesTheSetAndTheAddedListeners() {
        val player = ISheetPlayer.create(ctx) as SheetPlayer
        val beats = ArrayList<String>()
        val set = ICountDownCallback { remaining, total -> beats.add("set $remaining/$total") }
        val added = ICountDownCallback { remaining, total -> beats.add("added $remaining/$total") }
        player.setCountDownCallback(set)
        player.addCountDownCallback(added)
        engineCallback<SheetPlayer.INativePlayer.NativeCountDownCallback>(player, "nativeCountDownCallback").onCountDown(null, 2, 4)
        idle()
        assertEquals(listOf("added 2/4", "set 2/4"), beats)
        player.destroy()
    }

    @Test
    fun tempoAndNotifyEventsReachTheirListeners() {
        val player = ISheetPlayer.create(ctx) as SheetPlayer
        val seen = ArrayList<String>()
        val tempo = ITempoChangeCallback { seen.add("tempo $it") }
        val events = object : INotifyEventCallback {
            override fun onNotifyEvent(type: ENotifyEventType) { seen.add("event $type") }
            override fun onNotifyMetronome(beat: Int) { seen.add("metronome $beat") }
        }
        player.setTempoChangeCallback(tempo)
        player.setNotifyEventCallback(events)
        engineCallback<SheetPlayer.INativePlayer.NativeTempoChangeCallback>(player, "nativeTempoChangeCallback").onTempoChange(null, 88)
        val notify = engineCallback<SheetPlayer.INativePlayer.NativeNotifyEventCallback>(player, "nativeNotifyEventCallback")
        notify.onNotifyEvent(null, 1)
        notify.onNotifyEvent(null, 103)
        idle()
        assertEquals(listOf("tempo 88", "event AccompanimentPreludeShow", "metronome 103"), seen)
        player.destroy()
    }

    @Test
    fun noteFromTheEngineCarriesItsTrack() {
        val player = ISheetPlayer.create(ctx) as SheetPlayer
        val notes = ArrayList<String>()
        val listener = INoteCallback { on, pitch, track, _ -> notes.add("$on $pitch $track") }
        player.addNoteCallback(listener)
        engineCallback<SheetPlayer.INativePlayer.NativeNoteCallback>(player, "nativeNoteCallback").onNote(null, true, 60, 90, 2, 5, 0, 0)
        idle()
        assertEquals(listOf("true 60 2"), notes)
        player.destroy()
    }

    @Test
    fun phraseFromTheEngineReachesTheListenerWithoutNulls() {
        val player = ISheetPlayer.create(ctx) as SheetPlayer
        val phrases = ArrayList<String>()
        val listener = IPhraseCallback { index, sm, si, em, ei, count, text, data -> phrases.add("$index $sm $si $em $ei $count $text [$data]") }
        player.setPhraseCallback(listener)
        engineCallback<SheetPlayer.INativePlayer.NativePhraseCallback>(player, "nativePhraseCallback").onPhrase(null, 1, 2, 0, 4, 3, 50, "C", null)
        idle()
        assertEquals(listOf("1 2 0 4 3 50 C []"), phrases)
        player.destroy()
    }

    @Test
    fun clearingTheTrialEndListenerKeepsTheTrackListener() {
        val player = ISheetPlayer.create(ctx) as SheetPlayer
        val seen = ArrayList<String>()
        val trialEnd = IPlayerTrialEndCallback { seen.add("trial end $it") }
        val tracks = object : ITrackCallback {
            override fun onChannelChange(channel: Int) {}
            override fun onTrackChange(track: Int) { seen.add("track $track") }
        }
        player.setTrialEndCallback(trialEnd)
        player.setTrackCallback(tracks)
        val engine = engineCallback<SheetPlayer.INativePlayer.NativeTrialEndCallback>(player, "nativeTrialEndCallback")
        engine.onTrialEnd(null, 8)
        idle()
        player.setTrialEndCallback(null)
        engine.onTrialEnd(null, 9)
        idle()
        player.setEnabledTrack(1)
        assertEquals(listOf("trial end 8", "track 1"), seen)
        player.destroy()
    }

    @Test
    fun loopABReachesTheSingleLineViewInItsOrder() {
        val player = ISheetPlayer.create(ctx)
        val calls = ArrayList<String>()
        val view = Proxy.newProxyInstance(ISheetView::class.java.classLoader, arrayOf(ISheetView::class.java)) { _, method, args ->
            calls.add(method.name + (args?.toList() ?: ""))
            if (method.returnType == Boolean::class.javaPrimitiveType) false else null
        } as ISheetView
        player.setWaterfallSingleLineView(view)
        calls.clear()
        player.loopABMeasureAndIndex(2, 5, 1, 3)
        assertEquals(listOf("loopABMeasureAndIndex[2, 1, 5, 3]"), calls)
        player.destroy()
    }

    @Test
    fun settingsReachTheEngineAndReadBack() {
        val player = ISheetPlayer.create(ctx)
        player.setTempo(90)
        player.setTransposition(3)
        assertTrue(player.ChangeOctave(1))
        assertFalse(player.ChangeOctave(2))
        player.setVolume(0.5f)
        player.setTrackVolume(1, 0.25f)
        player.setChannelVolume(2, 0.75f)
        player.setChannelMute(2, true)
        player.setAccompanimentVolume(0.4f)
        player.setMetronomeOn(true)
        player.setMetronomeVolume(0.3f)
        player.setMute(true)
        assertEquals(90, player.getTempo())
        assertEquals(3, player.getTransposition())
        assertEquals(1, player.GetChangedOctave())
        assertEquals(0.5f, player.getVolume())
        assertEquals(0.25f, player.getTrackVolume(1))
        assertEquals(0.75f, player.getChannelVolume(2))
        assertTrue(player.isChannelMute(2))
        assertFalse(player.isChannelMute(3))
        assertEquals(0.4f, player.getAccompanimentVolume())
        assertTrue(player.isMetronomeOn())
        assertEquals(0.3f, player.getMetronomeVolume())
        assertTrue(player.isMute())
        player.destroy()
    }

    @Test
    fun midiKeyboardVolumeIsKeptWithinZeroToOne() {
        SheetPlayerManager.setMidiVolume(ctx, 1.5f)
        assertEquals(1f, SheetPlayerManager.getMidiVolume(ctx))
        SheetPlayerManager.setMidiVolume(ctx, 0.2f)
        assertEquals(0.2f, SheetPlayerManager.getMidiVolume(ctx))
        assertEquals(1f, SheetPlayerManager.getAudioVolume(ctx))
    }
}
