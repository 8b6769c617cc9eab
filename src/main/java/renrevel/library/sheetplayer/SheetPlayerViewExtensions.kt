/*
 * Exposes an empty SheetPlayerView extension to Java callers under the class name
 * SheetPlayerViewInterfaceKt.
 */
@file:JvmName("SheetPlayerViewInterfaceKt")

package renrevel.library.sheetplayer

fun SheetPlayerView.addExtension() {
}
