/*
 * Binds native library "ai" to SheetPlayer.INativeAi through JNA, calling Native.load on every
 * invoke.
 */
package renrevel.library.sheetplayer

import com.sun.jna.Native

internal object INativeAiLoader : () -> SheetPlayer.INativeAi {
    override fun invoke(): SheetPlayer.INativeAi = Native.load("ai", SheetPlayer.INativeAi::class.java)
}
