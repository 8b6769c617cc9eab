/*
 * Hands each call from the Flutter side to the most recently registered SheetPlayerHost. The
 * player and view getters read that host again on every access. The hosts list acts as a stack:
 * when the top host is unregistered, the one registered before it becomes current again. Some
 * settings, such as the enabled track, jianpu mode and display mode, go to both the player and the
 * view, so that sound and drawing agree.
 */
package sheetplayer

import android.graphics.Color
import com.galnero.xmlscore.view.IScoreView
import com.telnotra.rypeilian.ryActivity.SheetPlayerHost
import renrevel.library.sheetplayer.ESingMode
import renrevel.library.sheetplayer.ISheetPlayer
import renrevel.library.sheetplayer.SheetPlayerView
import java.io.File

/**
 * What the Flutter side asks of the score: each call reaches the player or the view of the current
 * SheetPlayerHost (the one created last and not yet released), and does nothing while there is none.
 */
object SheetPlayerManager {
    /**
     * Kept in registration order, with the current host last; a host appears at most once because
     * register removes it before adding it.
     */
    private val hosts = ArrayList<SheetPlayerHost>()

    fun register(host: SheetPlayerHost) {
        // Removing first moves a host that is already registered to the end; for example, [A, B]
        // followed by register(A) gives [B, A].
        hosts.remove(host)
        hosts.add(host)
    }

    fun unregister(host: SheetPlayerHost) {
        hosts.remove(host)
    }

    fun getPlayerHost(): SheetPlayerHost? = hosts.lastOrNull()

    /**
     * Read on every access, so methods that test the player and then act on it first copy it into
     * a local to stay on one player.
     */
    private val player: ISheetPlayer? get() = getPlayerHost()?.getSheetPlayer()

    private val view: SheetPlayerView? get() = getPlayerHost()?.view

    fun setCursorAndNoteColors(cursorColor: String, noteColor: String) {
        view?.setCursorColor(cursorColor)
        // Only the note colour is parsed here, with black as the fallback; the cursor colour goes
        // to the view as text.
        view?.setForegroundColor(ColorUtils.parseColor(noteColor, Color.BLACK))
    }

    /**
     * tracks: the track numbers to show (numbers or numeric strings); null shows every track.
     */
    fun showTracks(jianpuMode: Int, tracks: List<Any?>?) {
        // Each entry is turned into a string, read as a double and then truncated: 3, "3" and
        // "3.0" all give 3, while null entries and text such as "a" are dropped. An empty list
        // gives an empty array, which is not the same as null.
        val ids = tracks?.mapNotNull { it?.toString()?.toDoubleOrNull()?.toInt() }
        view?.showPart(jianpuMode, ids?.toIntArray())
    }

    fun setForegroundColor(hex: String) {
        view?.setForegroundColor(ColorUtils.parseColor(hex, Color.BLACK))
    }

    fun setBackgroundColorHex(hex: String) {
        view?.setBackgroundColor(ColorUtils.parseColor(hex, Color.WHITE))
    }

    /**
     * filePath: the score file; singPath: its lyric (sung) file, empty when there is none.
     */
    fun loadScore(filePath: String, singPath: String) {
        // An empty singPath becomes a null file, so the score loads without a sung file.
        player?.load(File(filePath), if (singPath.isEmpty()) null else File(singPath))
    }

    fun unmute() {
        player?.setMute(false)
    }

    fun setChannelVolume(channel: Int, volume: Float) {
        player?.setChannelVolume(channel, volume)
    }

    fun setAccompanimentChannelVolume(channel: Int, volume: Float) {
        player?.setAccompanimentChannelVolume(channel, volume)
    }

    fun setAccompanimentTypeVolume(type: String, volume: Float) {
        player?.setAccompanimentTypeVolume(type, volume)
    }

    fun setLyricVolume(volume: Float) {
        player?.setLyricVolume(volume)
    }

    fun setEnabledTrack(track: Int) {
        player?.setEnabledTrack(track)
        view?.setEnabledTrack(track)
    }

    fun setAccompanimentOffset(milliseconds: Int) {
        player?.setAccompanimentOffsetTime(milliseconds)
    }

    /**
     * "1" sings along (the lyric with the accompaniment); anything else stops the lyric.
     */
    fun toggleLyric(state: String) {
        // Only the exact text "1" starts the lyric; "true" or " 1" stop it.
        if (state == "1") player?.playLyric(0, true) else player?.stopLyric()
    }

    fun changeTonality(id: String) {
        player?.changeTonality(id)
    }

    fun playIfPaused() {
        val player = player ?: return
        if (!player.isPlaying()) player.start()
    }

    fun pauseIfPlaying() {
        val player = player ?: return
        if (player.isPlaying()) player.pause()
    }

    fun togglePlayPause() {
        val player = player ?: return
        // The choice depends on the state read just before, so two quick calls return the player
        // to where it started.
        if (player.isPlaying()) player.pause() else player.start()
    }

    fun restartPlayback() {
        val player = player ?: return
        // The player is reset and then started, both on the one player read above, even when it
        // was paused.
        player.resetPlay()
        player.start()
    }

    fun pause() {
        player?.pause()
    }

    fun toggleLoopAB() {
        val view = view ?: return
        // Only switching off reaches the player, through loopABCancel; switching on changes the
        // view alone.
        if (view.isLoopABOn()) {
            view.loopABOff()
            player?.loopABCancel()
        } else {
            view.loopABOn()
        }
    }

    /**
     * mode: "0" default, "1" top, "2" middle (IScoreView.OnePageScrollMode in its order).
     */
    fun setOnePageScrollMode(mode: String) {
        // Text that is not a number falls back to index 0, and an index outside the entries, such
        // as "7" or "-1", gives Default.
        val scrollMode = IScoreView.OnePageScrollMode.entries.getOrNull(mode.toIntOrNull() ?: 0)
            ?: IScoreView.OnePageScrollMode.Default
        view?.setOnePageScrollMode(scrollMode)
    }

    fun setMetronomeEnabled(enabled: Boolean) {
        player?.setMetronomeOn(enabled)
    }

    fun setJianpuMode(mode: Int) {
        player?.setJianpuMode(mode)
        view?.setJianpuMode(mode)
    }

    fun setTempo(tempo: Int) {
        player?.setTempo(tempo)
    }

    fun changeWxpOctaveShift(shift: Int) {
        view?.changeWxpDisplayOctaveShift(shift)
    }

    fun changeWxpTonality(id: String) {
        // The view's current score octave is passed back unchanged, or 0 when the view has no
        // score data yet.
        view?.changeWxpDisplayTonality(id, null, view?.scoreView?.scoreData?.octave ?: 0)
    }

    /**
     * state: "0" one line, "1" the multi-line page, "2" pages side by side.
     */
    fun applyDisplayMode(state: String) {
        // Only "0" and "2" are special; any other text, "1" included, picks OnePage.
        val mode = when (state) {
            "0" -> IScoreView.DisplayMode.OneLine
            "2" -> IScoreView.DisplayMode.HPages
            else -> IScoreView.DisplayMode.OnePage
        }
        // The player is told only whether the mode is one line, so HPages and OnePage look the
        // same to it.
        player?.setSingleLineMode(mode == IScoreView.DisplayMode.OneLine)
        view?.setDisplayMode(mode)
    }

    /**
     * state: ESingMode's order ("0" normal, "1" sing score, "2" sing song).
     */
    fun setJianpuSingMode(state: String) {
        // Falls back the same way as the scroll mode: text that is not a number reads as 0, and an
        // index out of range gives Normal.
        view?.setJianpuSingMode(ESingMode.entries.getOrNull(state.toIntOrNull() ?: 0) ?: ESingMode.Normal)
    }

    /**
     * Sets the keys' octave shift (-1, 0 or 1) and returns the shift the player now has.
     */
    fun changeOctave(value: Int): Int {
        // Without a host this returns 0, the same as an unchanged octave. Otherwise the value is
        // read back from the player after the change, so it is the shift the player kept, not
        // necessarily the value passed in.
        val player = player ?: return 0
        player.ChangeOctave(value)
        return player.GetChangedOctave()
    }

    fun setPreviewRepeatColor(hex: String) {
        // Unreadable text falls back to gray, not to the black or white used by the other colour
        // setters.
        view?.setPreviewRepeatColor(ColorUtils.parseColor(hex, Color.GRAY))
    }

    fun setCursorColor(hex: String) {
        view?.setCursorColor(hex)
    }

    fun setShowSingRhythm(state: String) {
        view?.setShowSingRhythm(state == "1")
    }

    fun setScorePadding(left: Int, top: Int, right: Int, bottom: Int) {
        view?.setScorePadding(left, top, right, bottom)
    }

    fun zoomScore(ratio: Float) {
        view?.zoomScore(ratio)
    }
}
