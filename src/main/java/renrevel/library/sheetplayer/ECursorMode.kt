/*
 * Cursor display modes; from returns the constant at that ordinal.
 */
package renrevel.library.sheetplayer

enum class ECursorMode (val value: Int) {
    Default(0),
    Scroll(1),
    CoverLine(2);

    companion object {
        internal fun from(type: Int): ECursorMode = ECursorMode.values()[type]
    }
}
