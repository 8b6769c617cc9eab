/*
 * Tests SheetPlayer's state reporting, download errors, listener forwarding and settings. Loads
 * end in Error because the licence check returns Product.NONE. The other tests reach past that by
 * reading the player's private native callback objects with the field helper and calling them with
 * a null first argument, as the engine would. Those callbacks post to the main looper, so each
 * call is followed by idle before the listeners are checked. waitFor covers the cases that finish
 * on other threads, and resetMidi runs after every test.
 */
package renrevel.library.sheetplayer

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import renrevel.library.field
import renrevel.library.resetMidi
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * The score player over the native stand-ins. The engine's licence check refuses, so a load ends
 * in Error; past it, the tests fire the engine's callbacks as the engine would.
 */
@RunWith(RobolectricTestRunner::class)
class SheetPlayerTest {
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * Polls for up to 10 s, running main-looper tasks every 5 ms, and fails with the message what
     * if done is still false.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(what, done())
    }

    @After
    fun tearDown() = resetMidi()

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
        // Exactly Loading and then Error: the refused load reports no other state.
        assertEquals(listOf(EPlayState.Loading, EPlayState.Error), states.states)
        assertEquals(EPlayState.Error, player.getState())
        assertFalse(player.isReady())
        player.destroy()
    }

    @Test
    fun failedDownloadReportsErrorAndCachesNothing() {
        // Port 0 takes a free port on loopback. The handler answers every path with 404 and the
        // 9-byte body.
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
            // The cache file is named by the URL's md5 under filesDir/ccmz, so a failed download
            // must leave no file there.
            assertFalse(File(ctx.filesDir, "ccmz/" + url.md5()).exists())
            player.destroy()
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun countDownReachesTheSetAndTheAddedListeners() {
        val player = ISheetPlayer.create(ctx) as SheetPlayer
        val beats = ArrayList<String>()
        val set = ICountDownCallback { remaining, total -> beats.add("set $remaining/$total") }
        val added = ICountDownCallback { remaining, total -> beats.add("added $remaining/$total") }
        player.setCountDownCallback(set)
        player.addCountDownCallback(added)
        player.field<SheetPlayer.INativePlayer.NativeCountDownCallback>("nativeCountDownCallback").onCountDown(null, 2, 4)
        idle()
        // The added listener is called before the set one.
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
        player.field<SheetPlayer.INativePlayer.NativeTempoChangeCallback>("nativeTempoChangeCallback").onTempoChange(null, 88)
        val notify = player.field<SheetPlayer.INativePlayer.NativeNotifyEventCallback>("nativeNotifyEventCallback")
        notify.onNotifyEvent(null, 1)
        // Type 1 comes out as a named event, while 103 arrives as a metronome beat carrying the
        // same number.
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
        // Of the engine's arguments, the on flag, pitch 60 and track 2 reach the listener.
        player.field<SheetPlayer.INativePlayer.NativeNoteCallback>("nativeNoteCallback").onNote(null, true, 60, 90, 2, 5, 0, 0)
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
        player.field<SheetPlayer.INativePlayer.NativePhraseCallback>("nativePhraseCallback").onPhrase(null, 1, 2, 0, 4, 3, 50, "C", null)
        idle()
        // The null data argument reaches the listener as an empty string, not as null.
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
        val engine = player.field<SheetPlayer.INativePlayer.NativeTrialEndCallback>("nativeTrialEndCallback")
        engine.onTrialEnd(null, 8)
        idle()
        // Clearing only the trial-end listener keeps the second trial end (9) from arriving. The
        // track listener still hears setEnabledTrack.
        player.setTrialEndCallback(null)
        engine.onTrialEnd(null, 9)
        idle()
        player.setEnabledTrack(1)
        assertEquals(listOf("trial end 8", "track 1"), seen)
        player.destroy()
    }

    @Test
    fun settingsReachTheEngineAndReadBack() {
        val player = ISheetPlayer.create(ctx)
        player.setTempo(90)
        player.setTransposition(3)
        assertTrue(player.ChangeOctave(1))
        // A further change to octave 2 is refused and leaves the changed octave at 1.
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
        // 1.5 is clamped to 1 and a value inside the range is kept. The audio volume stays at its
        // default of 1.
        SheetPlayerManager.setMidiVolume(ctx, 1.5f)
        assertEquals(1f, SheetPlayerManager.getMidiVolume(ctx))
        SheetPlayerManager.setMidiVolume(ctx, 0.2f)
        assertEquals(0.2f, SheetPlayerManager.getMidiVolume(ctx))
        assertEquals(1f, SheetPlayerManager.getAudioVolume(ctx))
    }
}
