/*
 * Exercises the native sheet-player bridge end to end under Robolectric. Before each test the
 * app's SDKs are started, the messenger is kept in dart and a FlutterBoostActivity main page is
 * built. Each test then sends method calls on event_channel_method and inspects one of four
 * things: the reply, the messages the native side sent back (sent), the open
 * NativeSheetPlayerActivity's views, or the player behind SheetPlayerManager's current host. Most
 * tests call openSheet first so the manager has a host for the calls to act on. closeSheets
 * destroys any sheet a test left open, so no host carries over into the next test.
 */
package com.telnotra.rypeilian.ryActivity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.config.AppChannelStore
import com.idlefish.flutterboost.containers.FlutterBoostActivity
import com.telnotra.rypeilian.app.AppApplication
import com.umeng.analytics.MobclickAgent
import io.flutter.plugin.common.BinaryMessenger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import com.galnero.xmlscore.drawscore.DrawScoreLine
import com.galnero.xmlscore.music.MusScoreTest
import com.galnero.xmlscore.view.IScoreView
import org.json.JSONObject
import renrevel.library.sheetplayer.ISheetPlayer
import renrevel.library.sheetplayer.SheetPlayerView
import sheetplayer.SheetPlayerManager
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

/**
 * The Flutter bridge as the Dart side calls it: the app's SDKs are started (as after consent), the
 * Flutter main page is on top, and each call goes through the engine's channels.
 */
@RunWith(RobolectricTestRunner::class)
class SheetPlayerBridgeTest {
    /**
     * Read on each use; the cast lets the setup call initSdks.
     */
    private val app get() = RuntimeEnvironment.getApplication() as AppApplication
    private lateinit var dart: BinaryMessenger
    private lateinit var mainPage: Activity
    /**
     * Every sheet controller openSheet built, kept so closeSheets can destroy the ones a test left
     * running.
     */
    private val opened = ArrayList<ActivityController<NativeSheetPlayerActivity>>()

    @Before
    fun startTheApp() {
        app.initSdks(null)
        dart = dc.b_2.f().d().l()
        // The url extra names the Flutter page. openSheet later takes the activity this page
        // started from its shadow.
        mainPage = Robolectric.buildActivity(FlutterBoostActivity::class.java, Intent().putExtra("url", "MainPage")).setup().get()
    }

    @After
    fun closeSheets() {
        // Sheets a test already destroyed, as in the close test, are filtered out so each
        // controller is destroyed once.
        opened.filter { !it.get().isDestroyed }.forEach { it.destroy() }
    }

    /**
     * Runs everything queued on the main looper; posted main-thread work only happens after this
     * call.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Wraps the arguments as {data: {...}}, the shape the handlers read; with no data the call
     * carries null arguments. The returned reply's toString is its kind followed by its value,
     * e.g. "success null".
     */
    private fun call(method: String, data: Map<String, Any?>? = null) =
        dart.invokeFromDart("event_channel_method", method, data?.let { hashMapOf<String, Any?>("data" to HashMap(it)) })

    /**
     * The arguments of every message the native side sent to Dart under that method name, in the
     * order they were sent.
     */
    private fun sent(method: String) = dart.sent.filter { it.method == method }.map { it.arguments }

    /**
     * The call makes the main page start NativeSheetPlayerActivity. Robolectric only records that
     * start, so the recorded Intent is fed into a real activity controller. Idling afterwards lets
     * the sheet's posted setup finish before a test touches it.
     */
    private fun openSheet(data: Map<String, Any?> = mapOf("contentJson" to "{}")): NativeSheetPlayerActivity {
        call("openNativeSheetPlayer", data)
        val controller = Robolectric.buildActivity(NativeSheetPlayerActivity::class.java, shadowOf(mainPage).nextStartedActivity).setup()
        opened.add(controller)
        idle()
        return controller.get()
    }

    /**
     * The content frame's first child is the sheet's root FrameLayout. The tests index its
     * children: 0 is the background image and 2 is the Flutter panel.
     */
    private val NativeSheetPlayerActivity.sheetContainer
        get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as FrameLayout

    /** The current host's player, recorded: each call by name and arguments; isPlaying answers [playing]. */
    private class RecordedPlayer(host: SheetPlayerHost) {
        /**
         * One entry per call: the method name, plus its arguments joined as (a,b) when there are
         * any, e.g. setChannelVolume(3,0.5).
         */
        val calls = ArrayList<String>()
        /**
         * This is the answer to isPlaying in place of the real player's state, so a test decides
         * which branch the play and pause handlers take.
         */
        var playing = false

        init {
            // The field is private, so reflection opens it; the real player is kept so calls can
            // be forwarded to it.
            val field = SheetPlayerHost::class.java.getDeclaredField("player").apply { isAccessible = true }
            val real = field.get(host) as ISheetPlayer
            // The proxy implements only ISheetPlayer, so the set succeeds only if the field's
            // declared type accepts that interface.
            field.set(host, Proxy.newProxyInstance(ISheetPlayer::class.java.classLoader, arrayOf(ISheetPlayer::class.java)) { _, method, args ->
                if (method.name == "isPlaying") return@newProxyInstance playing
                calls.add(method.name + (args?.joinToString(",", "(", ")") ?: ""))
                // Every other call still reaches the real player, so its state changes as usual;
                // the settings test reads the tempo back this way.
                method.invoke(real, *(args ?: emptyArray()))
            })
        }
    }

    @Test
    fun openShowsTheScoreUnderTheFlutterPanelAndCloseSendsClosedOnce() {
        val sheet = openSheet(mapOf("contentJson" to "{\"id\":7}"))
        assertEquals("course", sheet.intent.getStringExtra("from"))
        val host = SheetPlayerManager.getPlayerHost()!!
        // The host's score view is attached directly to the sheet's root frame, below the panel at
        // index 2.
        assertSame(sheet.sheetContainer, host.view.parent)
        val panel = sheet.sheetContainer.getChildAt(2) as ViewGroup
        assertEquals("Flutter page: NativeSheetPlayerControlPage", (panel.getChildAt(0) as TextView).text)
        // A panel view with no background lets the score beneath show through.
        assertNull(panel.getChildAt(0).background)
        assertTrue((sheet.sheetContainer.getChildAt(0) as ImageView).drawable is BitmapDrawable)

        // Closing only finishes the sheet. nativeSheetPlayerClosed is counted after the explicit
        // destroy and must appear exactly once, so finish followed by destroy does not report
        // twice.
        call("closeNativeSheetPlayer")
        assertTrue(sheet.isFinishing)
        opened.single().destroy()
        assertEquals(1, sent("nativeSheetPlayerClosed").size)
        // Destroying the sheet also clears the manager's host.
        assertNull(SheetPlayerManager.getPlayerHost())
    }

    @Test
    fun loadFileReachesThePlayerAndTheRefusedEngineEndsInError() {
        openSheet()
        // The file holds plain text, not a score, so the load cannot succeed and the states below
        // end the attempt.
        val score = File(app.cacheDir, "score.ccmz").apply { writeText("score") }
        call("SheetPlayerLoadFile", mapOf("filePath" to score.path, "singPath" to ""))
        // The load finishes off the main thread. The loop therefore alternates idling the main
        // looper and sleeping until two onState messages arrive or ten seconds pass.
        val end = System.currentTimeMillis() + 10_000
        while (sent("onState").size < 2 && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(5)
        }
        // Exactly two states, "2" then "1", as strings; any extra or missing message fails the
        // test.
        assertEquals(listOf("2", "1"), sent("onState").map { (it as Map<*, *>)["state"] })
    }

    @Test
    fun transportCallsFollowThePlayersState() {
        openSheet()
        val player = RecordedPlayer(SheetPlayerManager.getPlayerHost()!!)
        // The reply is success with a null value.
        assertEquals("success null", call("SheetPlayerStartPlay").toString())
        // Traced against the record below: with playing false, play gives start, pause gives
        // nothing and the toggle gives start. With playing true, play gives nothing and pause and
        // the toggle both give pause. The restart and exitOpernRoom calls account for the last
        // three entries.
        call("SheetPlayerStartPause")
        call("SheetPlayerStartOrPause")
        player.playing = true
        call("SheetPlayerStartPlay")
        call("SheetPlayerStartPause")
        call("SheetPlayerStartOrPause")
        call("SheetPlayerStartRestart")
        call("exitOpernRoom")
        assertEquals(listOf("start", "start", "pause", "pause", "resetPlay", "start", "pause"), player.calls)
    }

    @Test
    fun settingsReachThePlayer() {
        openSheet()
        val player = RecordedPlayer(SheetPlayerManager.getPlayerHost()!!)
        call("SheetPlayerSetTempo", mapOf("tempo" to "90"))
        // State "1" gives setMetronomeOn(true) but "true" gives false, so only "1" counts as on.
        call("SheetPlayerSetMetronomeOn", mapOf("state" to "1"))
        call("SheetPlayerSetMetronomeOn", mapOf("state" to "true"))
        call("SheetPlayerOnChangeTonality", mapOf("id" to "G"))
        // The reply {value=1} comes with a GetChangedOctave call straight after ChangeOctave in
        // the record.
        assertEquals("success {value=1}", call("ChangeOctave", mapOf("value" to "1")).toString())
        // openMidiVolume reaches the player as setMute(false).
        call("openMidiVolume")
        call("setChannelVolume", mapOf("channel" to "3", "volume" to "0.5"))
        call("setAccompanimentChannelVolume", mapOf("channel" to "2", "volume" to "0.25"))
        call("setAccompanimentTypeVolume", mapOf("type" to "drums", "volume" to "0.75"))
        call("setLyricVolume", mapOf("volume" to "0.4"))
        call("setEnabledTracks", mapOf("track" to "1"))
        // An Int offset passes through as 120, while the non-numeric string "x" becomes 0 instead
        // of failing the call.
        call("setAccompanimentOffsetTime", mapOf("milliseconds" to 120))
        call("setAccompanimentOffsetTime", mapOf("milliseconds" to "x"))
        // State 1 starts the lyric with playLyric(0,true); state 0 calls stopLyric.
        call("SheetPlayerOnSingOpern", mapOf("state" to "1"))
        call("SheetPlayerOnSingOpern", mapOf("state" to "0"))
        assertEquals(
            listOf(
                "setTempo(90)", "setMetronomeOn(true)", "setMetronomeOn(false)", "changeTonality(G)",
                "ChangeOctave(1)", "GetChangedOctave", "setMute(false)", "setChannelVolume(3,0.5)",
                "setAccompanimentChannelVolume(2,0.25)", "setAccompanimentTypeVolume(drums,0.75)",
                "setLyricVolume(0.4)", "setEnabledTrack(1)", "setAccompanimentOffsetTime(120)",
                "setAccompanimentOffsetTime(0)", "playLyric(0,true)", "stopLyric"
            ),
            player.calls
        )
        // The tempo set through the proxy is read back from the real player as the Int 90.
        assertEquals(90, SheetPlayerManager.getPlayerHost()!!.getSheetPlayer()!!.getTempo())
    }

    @Test
    fun malformedArgumentsFailTheCallAsEachHandlerReadsThem() {
        openSheet()
        // showPart parses jianpuMode as an integer, and the parse exception's message comes back
        // as the error's message.
        assertEquals("error error: For input string: \"x\"", call("showPart", mapOf("jianpuMode" to "x")).toString())
        // The same channel and volume sent as numbers rather than strings fail the call.
        assertEquals("error", call("setChannelVolume", mapOf("channel" to 3, "volume" to 0.5)).kind)
        // The tempo call with no data at all is an error.
        assertEquals("error", call("SheetPlayerSetTempo").kind)
        // Neither of these two calls is answered with an error; their replies keep a null kind.
        assertNull(call("SheetPlayerLoadSingFile").kind)
        assertNull(call("noSuchMethod").kind)
    }

    /** The open sheet's view with a score in it, as the player hands it over past the licence check. */
    private fun scoreOnScreen(): SheetPlayerView {
        openSheet()
        val view = SheetPlayerManager.getPlayerHost()!!.view
        // The resource's JSON is loaded straight into the view, not through the Dart load call.
        // Idling lets rendering finish, and that sends the single onRenderFinish the display test
        // counts.
        view.loadScore(javaClass.getResource("/score/grand.json")!!.readText(), "en", null)
        idle()
        return view
    }

    @Test
    fun displayCallsReachTheScoreView() {
        val score = scoreOnScreen().scoreView
        assertEquals(1, sent("onRenderFinish").size)
        call("SheetPlayerSetJianpuMode", mapOf("jianpuMode" to "1"))
        call("showMutiLinePopup", mapOf("state" to "0"))
        call("setShengyueChangpuMode", mapOf("state" to "2"))
        call("setShowSingRhythm", mapOf("state" to "1"))
        call("setCursorTraceMarin", mapOf("mode" to "2"))
        // The cursor colour goes to cursorColor and the note colour to fgColor. Colours given as
        // #RRGGBB get full alpha, e.g. #00FF00 becomes 0xFF00FF00.
        call("asyncSheetPlayerInited", mapOf("cursorColor" to "#00FF00", "noteColor" to "#333333"))
        call("setBackgroundColor", mapOf("color" to "#EEEEEE"))
        call("setPreviewRepeatColor", mapOf("color" to "#808080"))
        // left as an Int and top as a numeric string both apply, and the non-numeric right does
        // not stop them.
        call("setScorePadding", mapOf("left" to 8, "top" to "16", "right" to "x"))
        call("zoomScore", mapOf("ratio" to "1.5"))
        // The string codes map to modes: jianpuMode 1 to JianPu, showMutiLinePopup 0 to OneLine,
        // setShengyueChangpuMode 2 to SingSong, setShowSingRhythm 1 to true and
        // setCursorTraceMarin 2 to Middle.
        assertEquals(
            listOf<Any?>(IScoreView.ScoreMode.JianPu, IScoreView.DisplayMode.OneLine, IScoreView.JianpuSingMode.SingSong,
                true, IScoreView.OnePageScrollMode.Middle, 0xFF00FF00.toInt(), 0xFF333333.toInt(), 0xFFEEEEEE.toInt(),
                0xFF808080.toInt(), listOf(8, 16), 1.5),
            listOf(score.scoreMode, score.displayMode, score.jianpuSingMode, score.isShowSingRhythm, score.onePageScrollMode,
                score.cursorColor, score.fgColor, score.bgColor, score.previewRepeatColor,
                listOf(score.padLeft, score.padTop), score.scoreScale)
        )
        call("setForegroundColor", mapOf("color" to "#123456"))
        assertEquals(0xFF123456.toInt(), score.fgColor)
        // tracks ["1"] shows only index 0, so track numbers from Dart count from 1. A showPart
        // call without tracks clears the filter back to null.
        call("showPart", mapOf("jianpuMode" to "0", "tracks" to listOf("1")))
        assertEquals(listOf(0), score.score!!.prop.showTrackIndexes)
        call("showPart", mapOf("jianpuMode" to "0"))
        assertNull(score.score!!.prop.showTrackIndexes)
    }

    @Test
    fun theCursorShowsTonalityKeepsTheOctaveAndClearedMarksLeaveNothing() {
        val view = scoreOnScreen()
        val score = view.scoreView
        // The cursor is placed in measure 2, but it is only shown and laid out once the main
        // looper runs.
        view.onCursor(2, 0, 0.0)
        idle()
        assertEquals(listOf(View.VISIBLE, 2), listOf(score.cursorView.visibility, score.cursorMeasureIdx))
        assertTrue(score.cursorView.height > 0)
        view.setCursorVisibility(false)
        assertTrue(score.isCursorHide)

        // The shift of 1 and tonality D end up in scoreData as fifths 2 and octave 1; D major has
        // two sharps.
        call("changeWxpDisplayOctaveShift", mapOf("value" to "1"))
        call("SheetPlayerChangeWxpDisplayTonality", mapOf("id" to "D"))
        assertEquals(listOf(2, 1), score.scoreData!!.let { listOf(it.fifths, it.octave) })

        // The check accepts the meas_rect entry being either absent or empty after cleanHighlight.
        score.highlightMeasures(0..1, IScoreView.HighLightStyle.HeadTail(Color.RED, Color.YELLOW))
        score.cleanHighlight()
        assertTrue(score.score!!.prop.drawItemKeywords["meas_rect"].isNullOrEmpty())
        // Setting results and then null must clear them, not keep the last ones set.
        view.setNoteResults("""{"messy":[{"start":[0,0],"end":[1,0],"show_messy_desc":1}]}""")
        view.setNoteResults(null)
        assertNull(score.score!!.noteResults)
    }

    @Test
    fun pagesSideBySideTurnAndATapOnPageTwoPlacesItsNote() {
        openSheet()
        val view = SheetPlayerManager.getPlayerHost()!!.view
        // the grand staff's two lines eight times over: two pages
        val json = JSONObject(MusScoreTest.GRAND)
        val measures = json.getJSONArray("parts").getJSONObject(0).getJSONArray("measures")
        val lines = json.getJSONArray("lines")
        // Each copy appends the first four measures and the two lines again. Copy n's lines cover
        // measures 4n to 4n+2 and 4n+2 to 4n+4, e.g. copy 1 spans 4 to 6 and 6 to 8, so the ranges
        // stay consecutive with m2 exclusive.
        for (copy in 1 until 8) {
            for (i in 0 until 4) measures.put(JSONObject(measures.getJSONObject(i).toString()))
            for (i in 0 until 2) lines.put(JSONObject(lines.getJSONObject(i).toString()).put("m1", 4 * copy + 2 * i).put("m2", 4 * copy + 2 * i + 2))
        }
        view.loadScore(json.toString(), "en", null)
        call("showMutiLinePopup", mapOf("state" to "2"))
        // Idling lets the new layout finish before drawPages is read.
        idle()
        val placed = ArrayList<String>()
        view.setChordPlacedToCallback { measure, note -> placed.add("$measure $note") }
        val score = view.scoreView
        val layout = score.score!!
        val page = layout.drawPages[1]
        score.turnToPage(1)
        idle()

        val line = page.drawLines.filterIsInstance<DrawScoreLine>().first()
        // This takes page two's first score line, then the first measure on it with at least two
        // notes, so noteOffset[1], its second note, exists to tap.
        val measure = (line.musLine.m1 until line.musLine.m2).map { layout.prop.measureInfos[it] }.first { it.noteOffset.size > 1 }
        val zoom = layout.prop.zoom
        // Layout units times zoom give pixels. The horizontal scroll left by turning the page is
        // subtracted, so x is in view coordinates.
        val x = ((page.pos.x + measure.x + measure.linex + measure.noteOffset[1]) * zoom - score.horScrollView.scrollX).toFloat()
        // The vertical middle of that line, scaled the same way; no vertical scroll is subtracted.
        val y = ((page.pos.y + line.pos.y + line.pos.h / 2) * zoom).toFloat()
        assertTrue("$x on screen", x >= 0 && x < view.width)
        call("dispatchNativeSheetTouch", mapOf("action" to "down", "x" to x, "y" to y))
        call("dispatchNativeSheetTouch", mapOf("action" to "up", "x" to x, "y" to y))
        // The callback gives the measure's mm and note index 1, the second note, once for the down
        // and up pair.
        assertEquals(listOf("${measure.mm} 1"), placed)
    }

    @Test
    fun zoomAndLoopOnTheScoreGoBackToDart() {
        val view = scoreOnScreen()
        view.didChangeZoom(1.25)
        // The ratio goes to Dart as a string, not a number.
        assertEquals(listOf(mapOf("ratio" to "1.25")), sent("didChangeZoom"))
        call("SheetPlayerLooAB")
        assertTrue(view.isLoopABOn())
        call("SheetPlayerLooAB")
        // Each toggle sends onStateChange: the first turns the loop on and sends "1", the second
        // sends "0".
        assertEquals(listOf("1", "0"), sent("onStateChange").map { (it as Map<*, *>)["state"] })
    }

    @Test
    fun touchFromDartTapsTheScoreAndItsClickGoesBackToDart() {
        scoreOnScreen()
        // Each touch also advances the main looper by 100 ms, so any delayed handling of that
        // touch runs before the next one.
        val touch = { action: String, x: Any, y: Any ->
            call("dispatchNativeSheetTouch", mapOf("action" to action, "x" to x, "y" to y))
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        }
        // Coordinates may be numbers or numeric strings. An up with the non-numeric y "x" and the
        // unknown action "tap" bring no click.
        touch("down", 5, "5.5")
        touch("up", "5", "x")
        touch("tap", "5", "5")
        assertEquals(0, sent("sheetPlayerViewClicked").size)
        // Only a well-formed up after the down sends the click back to Dart.
        touch("up", "5", "5.5")
        assertEquals(1, sent("sheetPlayerViewClicked").size)
    }

    @Test
    fun backgroundColourAndImageFromDart() {
        val sheet = openSheet()
        val background = sheet.sheetContainer.getChildAt(0) as ImageView
        // The colour is read as #RRGGBBAA: the trailing FF is alpha, giving 0xFF112233.
        call("setBackgroundColor", mapOf("color" to "#112233FF"))
        assertEquals(0xFF112233.toInt(), (background.background as ColorDrawable).color)
        // An unparseable colour falls back to white.
        call("setBackgroundColor", mapOf("color" to "blue-ish"))
        assertEquals(Color.WHITE, (background.background as ColorDrawable).color)

        val image = background.drawable
        // The unknown name must not fail the call. The identity check then shows the known asset
        // name put a new bitmap in place of the first one.
        call("setBackgroundImage", mapOf("image" to "none.png"))
        call("setBackgroundImage", mapOf("image" to "opern_default_color_2.png"))
        assertTrue(background.drawable is BitmapDrawable && background.drawable !== image)
    }

    @Test
    fun pickedImageIsCopiedForDartAndACancelOrASecondPickAnswers() {
        // With no sheet open, the call answers success null at once.
        assertEquals("success null", call("pickNativeBackgroundImage").toString())
        val sheet = openSheet()
        val first = call("pickNativeBackgroundImage")
        // With a sheet open, the reply waits for the picker's result, so it has no kind yet. A
        // second pick meanwhile is refused straight away.
        assertNull(first.kind)
        assertEquals("error already_active: image picker is already active", call("pickNativeBackgroundImage").toString())
        val request = shadowOf(sheet).nextStartedActivityForResult
        // The picker is the platform's ACTION_PICK_IMAGES intent.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.intent.action)
        // The picked file is copied into the cache under background_upload with a background_
        // prefix and a .jpg ending. The pending reply then carries that path, and the bytes must
        // match.
        val image = Uri.fromFile(File(sheet.filesDir, "picked").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        shadowOf(sheet).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(image))
        val path = (first.value as? Map<*, *>)?.get("path") as? String ?: error(first.toString())
        assertTrue(path, path.startsWith(File(sheet.cacheDir, "background_upload/background_").path) && path.endsWith(".jpg"))
        assertEquals(listOf<Byte>(1, 2, 3), File(path).readBytes().toList())

        val cancelled = call("pickNativeBackgroundImage")
        // A cancelled pick completes the pending reply with success null rather than an error.
        shadowOf(sheet).receiveResult(shadowOf(sheet).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("success null", cancelled.toString())
    }

    @Test
    fun getParamsStoresTheUserAndRepliesTheAppInfoAndLogoutClearsTheAccount() {
        val reply = dart.invokeFromDart("event_channel_method", "flutter-get-params",
            hashMapOf("userInfo" to hashMapOf("username" to "ann", "user_id" to "42")))
        val info = reply.value as Map<*, *>
        // The reply reports app info, taking the channel from AppChannelStore and the eqid from
        // EqidProvider.
        assertEquals(listOf("1.1.11", "android", AppChannelStore.channel, identity.EqidProvider.eqid(), "yuebao"),
            listOf(info["version"], info["platform"], info["channel"], info["eqid"], info["service_type"]))
        // A separate AppConfigMap message goes to Dart exactly once, carrying its own version and
        // service type.
        assertEquals(listOf("100001011", "cc_practice"), (sent("AppConfigMap").single() as Map<*, *>).let { listOf(it["version"], it["service_type"]) })
        val account = AppChannelStore.accountPrefs
        assertEquals("ann", account.getString("username", null))
        assertEquals("null", account.getString("nickname", null))

        // Logout blanks the username to an empty string but leaves the config prefs alone, so the
        // channel written just before survives.
        AppChannelStore.configPrefs.edit().putString("channel", "store").commit()
        assertEquals("success true", call("account_logout").toString())
        assertEquals("", account.getString("username", null))
        assertEquals("store", AppChannelStore.channel)
    }

    @Test
    fun puluCallsReplyAndATrackWithoutEventIdIsRejected() {
        assertEquals("error INVALID_ARGUMENT: pulu_track requires data.eventId", call("pulu_track", mapOf("parameters" to mapOf("a" to 1))).toString())
        // A track with eventId and no parameters succeeds, so eventId is the only required field.
        assertEquals("success", call("pulu_track", mapOf("eventId" to "open")).kind)
        assertEquals("success true", call("pulu_login", mapOf("userId" to "7")).toString())
        assertEquals("success true", call("pulu_logout").toString())
    }

    @Test
    fun umengEventsFromDartAreRecorded() {
        MobclickAgent.events.clear()
        // mob_event_channel_method is a second channel, and its calls leave the reply without a
        // kind.
        val reply = dart.invokeFromDart("mob_event_channel_method", "page_open", hashMapOf<String, Any?>("page" to "home"))
        dart.invokeFromDart("mob_event_channel_method", "tap", null)
        assertNull(reply.kind)
        // Each Dart event is preceded by one android_test_11 event. A null argument map leaves
        // just the event name.
        assertEquals(listOf("android_test_11", "page_open {page=home}", "android_test_11", "tap"),
            MobclickAgent.events.map { it.joinToString(" ") })
    }

    @Test
    fun batteryStreamReportsOnlyAnUnknownChargingStatus() {
        // Listening on listener_native_message subscribes to battery broadcasts, and sink keeps
        // the last event or error.
        val sink = dart.listenFromDart("listener_native_message", null)
        val battery = { status: Int -> app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)); idle() }
        // A charging status sends nothing. Only the unknown status is reported, as an error on the
        // stream.
        battery(BatteryManager.BATTERY_STATUS_CHARGING)
        assertNull(sink.kind)
        battery(BatteryManager.BATTERY_STATUS_UNKNOWN)
        assertEquals("error UNAVAILABLE: Charging status unavailable", sink.toString())
        // kind is reset by hand so any later event would show; none arrives after the cancel.
        dart.cancelFromDart("listener_native_message", null)
        sink.kind = null
        battery(BatteryManager.BATTERY_STATUS_UNKNOWN)
        assertNull(sink.kind)
    }

    @Test
    fun theNativeRouteTestOpensMainActivityForAResult() {
        dc.b_2.f().pushNativeRoute(dc.r.a_2().i("test").g())
        // Pushing that route starts MainActivity for a result from the main page.
        assertEquals(MainActivity::class.java.name, shadowOf(mainPage).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun aScoreViewEmbeddedInAFlutterPageIsTheManagersUntilDisposed() {
        // The platform-view factory registered under this view type.
        val factory = dc.b_2.f().d().r().V().factories["com.yyxk/sheetplayer_android"]!!
        // Creating a view gives SheetPlayerManager a host without any sheet activity, so bridge
        // calls such as the tempo reach it.
        val platformView = factory.create(mainPage, 1, null)
        assertSame(platformView.view, SheetPlayerManager.getPlayerHost()!!.view)
        call("SheetPlayerSetTempo", mapOf("tempo" to "72"))
        assertEquals(72, SheetPlayerManager.getPlayerHost()!!.getSheetPlayer()!!.getTempo())
        // Disposing the platform view clears the manager's host.
        platformView.dispose()
        assertNull(SheetPlayerManager.getPlayerHost())
    }
}
