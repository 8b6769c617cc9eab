/*
 * Binds native library "powerplayer" to SheetPlayer.INativePlayer through JNA, calling Native.load
 * on every invoke.
 */
package renrevel.library.sheetplayer

import com.sun.jna.Native

internal object INativePlayerLoader : () -> SheetPlayer.INativePlayer {
    override fun invoke(): SheetPlayer.INativePlayer = Native.load("powerplayer", SheetPlayer.INativePlayer::class.java)
}
