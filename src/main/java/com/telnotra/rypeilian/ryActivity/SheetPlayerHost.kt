/*
 * The constructor creates a player and its view, links them both ways, makes this object the
 * listener for state, loop, load, click and zoom callbacks, and only then registers it with
 * SheetPlayerManager. Each callback is forwarded unchanged to NativeEventSender. release undoes
 * the registration and destroys the player.
 */
package com.telnotra.rypeilian.ryActivity

import android.content.Context
import com.telnotra.rypeilian.ryActivity.SheetPlayerBridge.NativeEventSender
import renrevel.library.sheetplayer.ELoopState
import renrevel.library.sheetplayer.EPlayState
import renrevel.library.sheetplayer.ILoadCallback
import renrevel.library.sheetplayer.ILoopCallback
import renrevel.library.sheetplayer.ISheetPlayer
import renrevel.library.sheetplayer.ISheetViewClickCallback
import renrevel.library.sheetplayer.ISheetViewStateCallback
import renrevel.library.sheetplayer.IStateCallback
import renrevel.library.sheetplayer.SheetPlayer
import renrevel.library.sheetplayer.SheetPlayerView
import sheetplayer.SheetPlayerManager

/**
 * One score on screen: a player and its SheetPlayerView, joined. While it lives, SheetPlayerManager
 * reaches it, and what the player and the view report goes to the Flutter side.
 */
class SheetPlayerHost(context: Context) : IStateCallback, ILoopCallback, ILoadCallback,
    ISheetViewClickCallback, ISheetViewStateCallback {

    /**
     * The field is nullable because release sets it to null, after which getSheetPlayer returns
     * null.
     */
    private var player: ISheetPlayer? = ISheetPlayer.create(context)

    val view = SheetPlayerView(context)

    init {
        // The constructor throws here if create returns null.
        val player = player!!
        player.setSheetPlayerView(view)
        // The cast requires create to return a SheetPlayer, not just any ISheetPlayer.
        view.attachPlayer(player as SheetPlayer)
        // The player and the view keep their listeners weakly; this host holds them.
        player.addStateCallback(this)
        view.setLoopCallback(this)
        view.setLoadCallback(this)
        view.setISheetViewClickCallback(this)
        view.setSheetViewStateCallback(this)
        // Registration comes last, so the manager only ever sees a host that is fully wired.
        SheetPlayerManager.register(this)
    }

    fun getSheetPlayer(): ISheetPlayer? = player

    override fun onState(state: EPlayState) = NativeEventSender.sendPlayState(state)

    override fun onStateWithLyric(state: EPlayState) = NativeEventSender.sendLyricState(state)

    override fun onStateChange(state: ELoopState) = NativeEventSender.sendLoopState(state)

    override fun onRenderFinish() = NativeEventSender.sendRenderFinish()

    override fun sheetPlayerViewClicked() = NativeEventSender.sendSheetPlayerViewClicked()

    override fun didChangeZoom(zoom: Float) = NativeEventSender.sendZoomChanged(zoom)

    /**
     * The host is unregistered before the player is destroyed. A second call only unregisters
     * again, because the player is already null.
     */
    fun release() {
        SheetPlayerManager.unregister(this)
        player?.destroy()
        player = null
    }
}
