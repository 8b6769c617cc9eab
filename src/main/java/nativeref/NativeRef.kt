/*
 * Gives the module a short alias for JNA's IntByReference, plus two factories. They return the
 * player library's native player and AI loaders as their SheetPlayer interfaces.
 */
package nativeref

import com.sun.jna.ptr.IntByReference
import renrevel.library.sheetplayer.INativeAiLoader
import renrevel.library.sheetplayer.INativePlayerLoader
import renrevel.library.sheetplayer.SheetPlayer

/**
 * The native handles of the player library: an int that native code writes through a pointer,
 * and the loaders of the "powerplayer" and "ai" libraries.
 */
typealias IntReference = IntByReference

internal fun createNativePlayer(): SheetPlayer.INativePlayer = INativePlayerLoader()

internal fun createNativeAi(): SheetPlayer.INativeAi = INativeAiLoader()
